package com.pf.common.downloader;

import android.os.Process;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.net.URI;

/**
 * A download unit that is also its own result future. Listeners attach to the inner
 * SettableFuture. run() completes it with the target file or an exception, or leaves it pending
 * after a pause or stop so the task can run again.
 */
abstract class Task extends ForwardingListenableFuture<File> implements Runnable
{
	private final Object key;
	private final URI downloadUri;
	private final File downloadTarget;
	private final Priority priority;
	private final long createdNanos = System.nanoTime();
	private final SettableFuture<File> future = SettableFuture.create();
	private final Object lock = new Object();
	/**
	 * Set once at class load, before any task exists, so createdNanos - epochNanos is never
	 * negative.
	 */
	private static final long epochNanos = System.nanoTime();
	private int threadPriority;
	private volatile double progress;

	private volatile boolean paused, pauseHandled, stopped;

	abstract int getPartIndex();

	/**
	 * Check if the task needs to be stopped (cancelled).
	 * if yes, try to abort it immediately.
	 */
	final void checkAbort()
	{
		// Pause is checked first, so a paused task unwinds as paused and is re-queued, even if it
		// is also stopped or done.
		if (paused)
			throw new AbortByPausedException();
		else if (stopped)
			throw new AbortByStoppedException();
		else if (isDone())
			throw new AbortByDoneException();
	}

	/**
	 * Create a special exception to abort the task as finished.
	 */
	static RuntimeException abortFinished()
	{
		return new AbortByFinishedException();
	}

	/**
	 * This exception is thrown to abort the task as finished.
	 */
	private final static class AbortByFinishedException extends AbortException
	{
	}

	/**
	 * This exception is thrown if the task is already done (successfully finished or cancelled)
	 */
	private final static class AbortByDoneException extends AbortException
	{
	}

	/**
	 * This exception is thrown if the task is stopped
	 */
	private final static class AbortByStoppedException extends AbortException
	{
	}

	/**
	 * This exception is thrown if the task is paused
	 */
	private final static class AbortByPausedException extends AbortException
	{
	}

	/**
	 * The base class for all exceptions caused by cancelling or pausing a task.
	 */
	static class AbortException extends RuntimeException
	{
	}

	@Override
	protected final ListenableFuture<File> delegate()
	{
		return future;
	}

	final void setProgress(double progress)
	{
		this.progress = progress;
	}

	public final double getProgress()
	{
		return progress;
	}

	abstract void download(URI downloadUri, File downloadTarget);

	void prepare()
	{

	}

	Task(TaskBuilder taskBuilder)
	{
		this.key = taskBuilder.key;
		this.downloadUri = taskBuilder.downloadUri;
		this.downloadTarget = taskBuilder.downloadTarget;
		this.priority = taskBuilder.priority;
		this.threadPriority = taskBuilder.threadPriority;
	}

	@Override
	public final synchronized void run()
	{
		// Check if the task is already done before actually starting the download.
		synchronized (lock)
		{
			runTask();
		}
	}

	/**
	 * Called only while holding both this task's monitor and lock, so one task never downloads on
	 * two threads at once.
	 */
	private final void runTask()
	{
		if (isDone())
			return;

		// Pool threads are reused, so the finally block restores the old priority. Otherwise the
		// next task on this thread would inherit it.
		final int oldPriority = Process.getThreadPriority(Process.myTid());
		if (oldPriority != threadPriority)
		{
			Log.debug("Task", "Change thread priority to " + threadPriority);
			Process.setThreadPriority(threadPriority);
		}

		System.nanoTime();
		// Flags are cleared at the start of every run. A task re-queued after a pause therefore
		// starts fresh, and a pause() made before this point has no effect.
		resetFlags();
		try
		{
			prepare();
			download(downloadUri, downloadTarget);
			future.set(downloadTarget);
			return;
		} catch (AbortByDoneException e)
		{
			Log.debug("Task", "Task already done. key=" + key);
		} catch (AbortByPausedException e)
		{
			Log.debug("Task", "Task paused. key=" + key);
			// TaskThreadPool.afterExecute reads this flag to put the task back in the queue.
			pauseHandled = true;
		} catch (AbortByStoppedException e)
		{
			// A stopped task leaves its future pending and is not re-queued.
			Log.debug("Task", "Task stopped. key=" + key);
		} catch (AbortByFinishedException e)
		{
			Log.debug("Task", "Task finished. key=" + key);
			// The subclass reported the target as already complete, so this counts as success.
			future.set(downloadTarget);
		} catch (Throwable e)
		{
			Log.verbose("Task", "Task failed. key=" + key, e);
			future.setException(e);
		} finally
		{
			if (oldPriority != threadPriority)
			{
				Log.debug("Task", "Revert thread priority to " + oldPriority);
				Process.setThreadPriority(oldPriority);
			}
		}
	}

	final long getSortKey()
	{
		// Lower keys sort first, and within one priority older tasks come first. Example: with
		// prefix P, a task created 2,000 ns after class load gets P + 2000 and runs before one at
		// P + 3000.
		return (priority.prefix + (createdNanos - epochNanos));
	}

	final Priority getPriority()
	{
		return priority;
	}

	private void resetFlags()
	{
		paused = false;
		pauseHandled = false;
		stopped = false;
	}

	final void pause()
	{
		paused = true;
	}

	final boolean isPauseHandled()
	{
		return pauseHandled;
	}

	final Object getKey()
	{
		return key;
	}

	/**
	 * A null key becomes NULL_KEY, so keys can be compared by identity without null checks. All
	 * keyless tasks share that one group.
	 */
	static class TaskBuilder
	{
		// Special key used in place of null.
		private static final Object NULL_KEY = new Object();

		private final URI downloadUri;
		private final File downloadTarget;
		private Object key = NULL_KEY;
		private Priority priority = Priority.FOREGROUND;
		private int threadPriority = Process.THREAD_PRIORITY_DEFAULT;

		TaskBuilder(URI downloadUri, File downloadTarget)
		{
			this.downloadUri = ObjectUtils.requireNonNullWithMessage(downloadUri, "downloadUri == null");
			this.downloadTarget = ObjectUtils.requireNonNullWithMessage(downloadTarget, "downloadTarget == null");
		}

		final TaskBuilder setKey(Object key)
		{
			this.key = key == null ? NULL_KEY : key;
			return this;
		}

		final TaskBuilder setPriority(Priority priority)
		{
			this.priority = ObjectUtils.requireNonNullWithMessage(priority, "priority == null");
			return this;
		}

		public TaskBuilder setThreadPriority(int priority)
		{
			this.threadPriority = priority;
			return this;
		}
	}
}
