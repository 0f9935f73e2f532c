/*
 * Holds a deque of runnables and a short-lived active flag: activate sets the flag and posts a
 * main-thread reset 500 ms later. runLast pops the newest entry and runs it.
 */
package com.pf.common.utility;

import com.pf.common.PfCommon;

import java.util.ArrayDeque;
import java.util.Deque;

public final class RunnableQueue {

	private final Deque<QueueEntry> entries = new ArrayDeque<QueueEntry>();
	private static final long ACTIVE_MS = 500;
	/**
	 * Volatile because the reset runs on the main thread while isActive may be read elsewhere;
	 * each activate posts its own reset, so an earlier reset can end a later activation early.
	 */
	private volatile boolean active;

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * True for a short while after activate(), so a repeated action in that time can be ignored.
	 */
	public boolean isActive() {
		return active;
	}

	public void activate() {
		active = true;
		PfCommon.postToMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
				active = false;
			}
		}, ACTIVE_MS);
	}

	public void runLast() {
		// On an empty deque, removeLast throws NoSuchElementException.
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
