package com.pf.common.downloader;

import com.pf.common.objects.ObjectUtils;

import java.util.concurrent.ThreadFactory;

/**
 * All builders share one pool of partCount threads. partCount is also the capacity of the keyed
 * queue.
 */
public final class DownloadManager
{
	private final TaskThreadPool pool;
	private final int partCount;

	/**
	 * A DownloadManager is a thread pool managing download task executions.
	 * @param partCount Number of download threads in thread pool.
	 */
	public DownloadManager(int partCount, ThreadFactory threadFactory)
	{
		if (partCount < 1)
			throw new IllegalArgumentException("partCount=" + partCount + " < 1");
		pool = TaskThreadPool.create(partCount, threadFactory);
		this.partCount = partCount;
	}

	/**
	 * Create the download builder.
	 */
	public DownloadBuilder newBuilder()
	{
		return new DownloadBuilder(pool, partCount);
	}

	/**
	 * Switch to different key group. All running downloads not of this key get paused.
	 * @param key key of {@link DownloadBuilder#setKey(Object)} which have the highest priority from now on.
	 */
	@SuppressWarnings("unused")
	public void switchKey(Object key)
	{
		// A null key is rejected here. Tasks without a key fall into the shared NULL_KEY group,
		// which this method cannot select.
		pool.switchKey(ObjectUtils.requireNonNullWithMessage(key, "key == null"));
	}

	/**
	 * Cancel all running download tasks and remove all queued download tasks of priority {@code p}.
	 * @param p The given priority of queued tasks want to be removed.
	 */
	@SuppressWarnings("unused")
	public void cancelByPriority(Priority p)
	{
		Priority priority = ObjectUtils.requireNonNullWithMessage(p, "priority == null");
		// Every running task is cancelled whatever its priority. Only queued tasks are filtered by
		// priority.
		pool.cancelByPriority(priority);
	}
}
