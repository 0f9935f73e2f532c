package com.pf.common.utility;

import java.util.ArrayDeque;
import java.util.Deque;

public final class RunnableQueue {

	private final Deque<QueueEntry> entries = new ArrayDeque<QueueEntry>();

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public void runLast() {
		// Runs the most recently added entry; throws NoSuchElementException when the queue is
		// empty.
		entries.removeLast().runnable.run();
	}

	private static class QueueEntry {
		private int id;
		private Runnable runnable;

		@Override
		public String toString(){
			return "Entry [mId=" + id + ", mRunnable=" + runnable + "]";
		}
	}
}
