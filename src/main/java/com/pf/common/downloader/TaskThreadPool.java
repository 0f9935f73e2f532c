/*
 * Runs download tasks on a fixed-size ThreadPoolExecutor whose work queue is a PriorityTaskQueue
 * sized to the thread count, and records which tasks are currently running so key switches and
 * cancellation can reach them. Every hook that reads or changes activeTasks or the queue's key
 * state locks on the queue object, the same monitor PriorityTaskQueue's synchronized methods hold.
 * A task that was paused mid-run is added back to the queue in afterExecute, so a pause delays the
 * work instead of dropping it.
 */
package com.pf.common.downloader;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TaskThreadPool extends ThreadPoolExecutor
{
	private final PriorityTaskQueue queue;
	/**
	 * Matches tasks by reference, so a task is removed in afterExecute exactly when it was the one
	 * added in beforeExecute.
	 */
	private final Set<Runnable> activeTasks = Collections.newSetFromMap(new IdentityHashMap<Runnable, Boolean>());

	@Override
	public BlockingQueue getQueue()
	{
		return getTaskQueue();
	}

	static TaskThreadPool create(int threadCount, ThreadFactory threadFactory)
	{
		PriorityTaskQueue queue = new PriorityTaskQueue(threadCount);
		return new TaskThreadPool(threadCount, queue, threadFactory);
	}

	private TaskThreadPool(int threadCount, PriorityTaskQueue queue, ThreadFactory threadFactory)
	{
		// Core and maximum sizes are both threadCount, so the pool never grows past its core
		// threads and the zero keep-alive never retires a worker.
		super(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue, threadFactory);
		this.queue = queue;
	}

	/**
	 * Both newTaskFor overrides throw, so submit() cannot be used; work must arrive through
	 * execute() as Task instances, which afterExecute and the queue cast without checking.
	 */
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value)
	{
		throw new UnsupportedOperationException();
	}

	public PriorityTaskQueue getTaskQueue()
	{
		return queue;
	}

	@Override
	protected void beforeExecute(Thread thread, Runnable runnable)
	{
		synchronized (queue)
		{
			activeTasks.add(runnable);
		}

		super.beforeExecute(thread, runnable);
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable throwable)
	{
		super.afterExecute(runnable, throwable);

		synchronized (queue)
		{
			activeTasks.remove(runnable);

			// Put back those paused, to the queue.
			final Task task = (Task) runnable;
			// Only a run that caught a pause abort sets this flag; re-adding through add() also
			// wakes threads blocked in take or timed poll.
			if (task.isPauseHandled())
				queue.add(task);
		}
	}

	void resumeKey(Object key)
	{
		synchronized (queue)
		{
			queue.resume(key, activeTasks);
		}
	}

	void switchKey(Object key)
	{
		synchronized (queue)
		{
			queue.switchKey(key, activeTasks);
		}
	}

	void cancelByPriority(Priority priority)
	{
		// Cancel all active tasks, then remove queued tasks of the given priority.
		synchronized (queue)
		{
			// cancel(false) does not interrupt the worker thread; the running task sees the future
			// done at its next checkAbort and exits through its done abort.
			for (Runnable runnable : activeTasks)
				((Task)runnable).cancel(false);
			queue.cancelByPriority(priority);
		}
	}
}
