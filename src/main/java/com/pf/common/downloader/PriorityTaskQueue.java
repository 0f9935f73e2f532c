package com.pf.common.downloader;

import com.google.common.collect.Iterators;
import com.google.common.primitives.Longs;
import com.pf.common.objects.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Two-tier queue. Tasks of the active key sit in the bounded FIFO keyedQueue and are always taken
 * first. All others wait in priorityQueue ordered by sort key. Every method locks this object, the
 * same monitor TaskThreadPool uses for activeTasks.
 */
final class PriorityTaskQueue implements BlockingQueue<Runnable>
{
	// Queue, which has only the tasks of the active key.
	// It is bounded by the given capacity.
	private final BlockingQueue<Runnable> keyedQueue;

	// Queue, which has the remaining tasks ordered by sort key.
	// It is an unbounded priority queue.
	private final BlockingQueue<Runnable> priorityQueue;

	// Active key, represents the active group tasks.
	private Object activeKey;

	/**
	 * Manage the queuing of thread pool tasks.
	 * Tasks that belong to the active key are taken before all other tasks.
	 */
	PriorityTaskQueue(int capacity)
	{
		this.keyedQueue = new ArrayBlockingQueue<Runnable>(capacity);
		// Here capacity is only the initial size. This queue grows without bound.
		this.priorityQueue = new PriorityBlockingQueue<Runnable>(capacity, new Comparator<Runnable>()
		{
			public int compare(Runnable r1, Runnable r2)
			{
				// Lower numeric values get FIFO priority
				return Longs.compare(((Task) r1).getSortKey(), ((Task) r2).getSortKey());
			}
		});
	}

	/**
	 * If the active task is {@code key},
	 * move all {@code key} key tasks from {@code this::priorityQueue} to {@code this::keyedQueue}.
	 * @param key key group to move to top queue
	 * @param active active tasks running on thread pool
	 */
	synchronized void resume(Object key, Iterable<Runnable> active)
	{
		if (key == activeKey)
		{
			activeKey = null;
			switchKey(key, active);
		}
	}

	/**
	 * Switch to a key group. Move those key tasks in pending queue to top queue.
	 * Other key tasks remain in pending queue.
	 * @param key key group to move to top queue
	 * @param active active tasks running on thread pool
	 */
	synchronized void switchKey(Object key, Iterable<Runnable> active)
	{
		Object nullableKey = ObjectUtils.requireNonNullWithMessage(key, "key == null");
		// If current activeKey is already key group, don't need to call this.
		if (nullableKey != this.activeKey)
		{
			// Keys are matched by identity, not equals(), here and below.
			this.activeKey = nullableKey;
			// Move all from top queue to pending queue. Stealing those tasks on queue but not started yet.
			// We will have a new arrangement of which keys should be put into top queue.
			keyedQueue.drainTo(priorityQueue);

			// Move to top queue tasks of this key group. Keep tasks of other groups in pending queue.
			for (Iterator<Runnable> iterator = priorityQueue.iterator(); iterator.hasNext(); )
			{
				Task task = (Task) iterator.next();
				// keyedQueue holds at most capacity tasks. If more tasks of one key are queued
				// than that, the rest stay in priorityQueue.
				if (task.getKey() == nullableKey && keyedQueue.offer(task))
				{
					iterator.remove();
				}
			}

			// Those of other active tasks will be interrupted, and later put them back to pending queue.
			for (Runnable runnable : active)
			{
				Task task = (Task) runnable;
				if (task.getKey() != nullableKey)
					task.pause();
			}
		}
	}

	/**
	 * Remove all queued tasks with priority {@code priority}.
	 */
	synchronized void cancelByPriority(Priority priority)
	{
		Priority p = ObjectUtils.requireNonNullWithMessage(priority, "priority == null");
		removeByPriority(p, keyedQueue);
		removeByPriority(p, priorityQueue);
	}

	// remove all from the collection that matches the given priority
	private static synchronized void removeByPriority(Priority p, Iterable<Runnable> tasks)
	{
		Priority priority = ObjectUtils.requireNonNullWithMessage(p, "priority == null");
		Iterator<Runnable> iterator = tasks.iterator();
		while(iterator.hasNext())
			if (((Task)iterator.next()).getPriority() == priority)
				iterator.remove();
	}

	// If the element is successfully added, a signal will be sent to all waiting threads; else notifyAll is not called.
	@Override
	public synchronized boolean add(Runnable r)
	{
		// New tasks always enter priorityQueue, even when their key is active. They reach
		// keyedQueue only on a later switchKey.
		boolean success = priorityQueue.add(r);
		if (success)
			notifyAll();
		return success;
	}

	// If at least one element is successfully added, a signal will be sent to all waiting threads; else notifyAll is not called.
	@Override
	public synchronized boolean addAll(Collection<? extends Runnable> tasks)
	{
		boolean success = priorityQueue.addAll(tasks);

		if (success)
			notifyAll();
		return success;
	}

	@Override
	public synchronized void clear()
	{
		keyedQueue.clear();
		priorityQueue.clear();
	}

	@Override
	public synchronized boolean offer(Runnable r)
	{
		boolean success = priorityQueue.offer(r);

		if (success)
			notifyAll();

		return success;
	}

	@Override
	public synchronized Runnable remove()
	{
		return keyedQueue.isEmpty() ? priorityQueue.remove() : keyedQueue.remove();
	}

	@Override
	public synchronized Runnable poll()
	{
		Runnable task = keyedQueue.poll();
		return task == null ? priorityQueue.poll() : task;
	}

	@Override
	public synchronized Runnable element()
	{
		return keyedQueue.isEmpty() ? priorityQueue.element() : keyedQueue.element();
	}

	@Override
	public synchronized Runnable peek()
	{
		Runnable task;
		try
		{
			task = element();
		} catch (NoSuchElementException e)
		{
			task = null;
		}

		return task;
	}

	@Override
	public synchronized void put(Runnable r) throws InterruptedException
	{
		priorityQueue.put(r);
		notifyAll();
	}

	// offer with timeout is the same as offer(), except it is possible to wait till some time, i.e. Timeout.
	// If the element is successfully added, a signal will be sent to all waiting threads; else notifyAll is not called.
	@Override
	public synchronized boolean offer(Runnable r, long timeout, TimeUnit unit) throws InterruptedException
	{
		boolean success = priorityQueue.offer(r, timeout, unit);

		if (success)
			notifyAll();

		return success;
	}

	@Override
	public synchronized Runnable take() throws InterruptedException
	{
		// wait() releases this monitor so adders can get in. The loop re-checks after each wakeup,
		// including spurious ones.
		while (isEmpty())
			wait(); // wait till it is notified by other threads that there is some element added to queue

		return poll();
	}

	// Waits up to the timeout for a task in either queue, releasing this monitor while waiting.
	@Override
	public synchronized Runnable poll(long timeout, TimeUnit unit) throws InterruptedException
	{
		long nanos = unit.toNanos(timeout);
		long deadline = System.nanoTime() + nanos;
		while (isEmpty())
		{
			if (nanos <= 0)
				return null;
			TimeUnit.NANOSECONDS.timedWait(this, nanos);
			nanos = deadline - System.nanoTime();
		}
		return poll();
	}

	// always return Integer.MAX_VALUE
	@Override
	public synchronized int remainingCapacity()
	{
		// Inserts go to the unbounded priorityQueue, so the queue never reports itself full. The
		// keyedQueue bound applies only inside switchKey.
		return Integer.MAX_VALUE;
	}

	@Override
	public synchronized boolean remove(Object o)
	{
		return keyedQueue.remove(o) || priorityQueue.remove(o);
	}

	@Override
	public synchronized boolean removeAll(Collection<?> collection)
	{
		// The non-short-circuit | makes both queues be processed. With ||, the second queue would
		// be skipped whenever the first one changed.
		return keyedQueue.removeAll(collection) | priorityQueue.removeAll(collection);
	}

	@Override
	public synchronized boolean retainAll(Collection<?> collection)
	{
		return keyedQueue.retainAll(collection) | priorityQueue.retainAll(collection);
	}

	@Override
	public synchronized int size()
	{
		return keyedQueue.size() + priorityQueue.size();
	}

	@Override
	public synchronized Object[] toArray()
	{
		return snapshot().toArray();
	}

	@Override
	public synchronized <T> T[] toArray(T[] a)
	{
		return snapshot().toArray(a);
	}

	/**
	 * Not synchronized itself. It is only called from synchronized methods. The priorityQueue part
	 * is not in sort order.
	 */
	private List<Runnable> snapshot()
	{
		List<Runnable> snapshot = new ArrayList<Runnable>();
		snapshot.addAll(keyedQueue);
		snapshot.addAll(priorityQueue);
		return snapshot;
	}

	@Override
	public synchronized boolean contains(Object o)
	{
		return keyedQueue.contains(o) || priorityQueue.contains(o);
	}

	@Override
	public synchronized boolean containsAll(Collection<?> collection)
	{
		return snapshot().containsAll(collection);
	}

	@Override
	public synchronized boolean isEmpty()
	{
		return keyedQueue.isEmpty() && priorityQueue.isEmpty();
	}

	@Override
	public synchronized Iterator<Runnable> iterator()
	{
		return Iterators.concat(keyedQueue.iterator(), priorityQueue.iterator());
	}

	@Override
	public synchronized int drainTo(Collection<? super Runnable> c)
	{
		return keyedQueue.drainTo(c) + priorityQueue.drainTo(c);
	}

	@Override
	public synchronized int drainTo(Collection<? super Runnable> c, int maxElements)
	{
		int drained = keyedQueue.drainTo(c, maxElements);
		// Example: with maxElements 5, if keyedQueue yields 2, priorityQueue gives at most 3.
		return drained + priorityQueue.drainTo(c, maxElements - drained);
	}
}
