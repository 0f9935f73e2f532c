/*
 * Gathers one download's settings through chained setters that each return this. build() then
 * hands the whole builder to a MultiPartTaskManager, which reads these package-private fields
 * directly.
 */
package com.pf.common.downloader;

import android.os.Process;

import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.objects.ObjectUtils;

import java.io.File;
import java.net.URI;

public final class DownloadBuilder
{
	final TaskThreadPool pool;

	final int partCount;

	SettableFuture<Void> completion;

	URI uri;

	File file;

	int fileSize;

	Object key;

	Priority priority = Priority.FOREGROUND;
	/**
	 * 256L * 1024 = 262144 bytes; the L suffix makes the product a long.
	 */
	long partSize = 256L * 1024;
	int threadPriority = Process.THREAD_PRIORITY_DEFAULT;

	DownloadBuilder(TaskThreadPool pool, int partCount)
	{
		// Zero or negative part counts throw; DownloadManager passes its own thread count, which
		// it checks the same way.
		if (partCount < 1)
			throw new IllegalArgumentException("partCount=" + partCount + " < 1");
		this.pool = pool;
		this.partCount = partCount;
	}

	public DownloadBuilder setSourceAndTarget(URI uri, File target)
	{
		this.uri = uri;
		this.file = target;
		return this;
	}

	public DownloadBuilder setFileSize(int fileSize)
	{
		// Zero is accepted; only negative sizes throw.
		if (fileSize < 0)
			throw new IllegalArgumentException("fileSize=" + fileSize + " < 0");
		this.fileSize = fileSize;
		return this;
	}

	public DownloadBuilder setKey(Object key)
	{
		this.key = key;
		return this;
	}

	public DownloadBuilder setPriority(Priority priority)
	{
		this.priority = ObjectUtils.requireNonNullWithMessage(priority, "priority == null");
		return this;
	}

	public MultiPartTaskManager build()
	{
		return new MultiPartTaskManager(this);
	}
}
