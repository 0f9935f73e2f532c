/*
 * Downloads a zip package into a cache file named after the last segment of its URI, then extracts
 * it into a directory under the storage root. Unless NetworkManager keeps downloads, it then
 * deletes the archive. On a successful extraction, the optional DownloadListener is told before
 * the required DownloadCallback gets onSuccess with the extracted path.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.download;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class PackageDownloadTask extends DownloadUriTask
{

	/**
	 * Listener with empty handlers, for callers that need a DownloadListener but do not react to
	 * it.
	 */
	public static class NoOpDownloadListener implements DownloadPaths.DownloadListener
	{
		@Override
		public void onFileReady(File path, DownloadItem event)
		{
		}

		@Override
		public void onComplete(NetworkManager networkManager, DownloadItem task)
		{
		}
	}

	/**
	 * Extraction target. For category "fx", id 5 and name "pack" this gives "<storage
	 * root>/download/fx/5_pack".
	 */
	public static final String getDownloadPath(DownloadItem task)
	{
		return NetworkManager.getStorageRoot() + Globals.fileSeparator + "download" + Globals.fileSeparator + task.getCategory() + Globals.fileSeparator + task.getId() + "_" + task.getName();
	}

	final DownloadItem task;

	public interface DownloadCallback
	{
		void onComplete();
		void onProgress(ImmutableFraction progress);
		void onError(TaskError error);
		void onSuccess(String path);
	}

	/**
	 * Uses the same "download/<category>/<id>_<name>" layout as getDownloadPath, but under the
	 * cache root instead of the storage root.
	 */
	private static final StringBuilder downloadDirBuilder(DownloadItem task)
	{
		final StringBuilder dstBuilder = new StringBuilder().append(NetworkManager.getCacheRoot()).append(Globals.fileSeparator)
				.append("download").append(Globals.fileSeparator).append(task.getCategory())
				.append(Globals.fileSeparator).append(task.getId()).append("_").append(task.getName());

		return dstBuilder;
	}

	private static File createCacheFile(DownloadItem task) throws IOException
	{
		// For a URI path "/files/pack.zip", the cache file becomes "<cache
		// root>/download/fx/5_pack/pack.zip" in the example above.
		final File uriFile = new File(task.getUri().getPath());
		StringBuilder dstBuilder = downloadDirBuilder(task).append(Globals.fileSeparator).append(uriFile.getName());
		final String dst = dstBuilder.toString();


		File cacheFile = new File(dst);
		cacheFile.getParentFile().mkdirs();

		try
		{
			cacheFile.createNewFile();
			Log.info("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Cache file created: ", cacheFile.getAbsolutePath())));
		} catch (IOException e)
		{
			Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Failed to create cache file: ", cacheFile.getAbsolutePath())));
			throw e;
		}

		return cacheFile;

	}

	/**
	 * callback must be non-null, since every handler calls it without a check; downloadListener
	 * may be null.
	 */
	public PackageDownloadTask(final NetworkManager networkManager, final DownloadItem task, final DownloadPaths.DownloadListener downloadListener, final DownloadCallback callback) throws IOException
	{
		super(task.getUri(), createCacheFile(task), new DownloadUriTask.DownloadCallback(){
			@Override
			public void onError(TaskError error)
			{
				reportError(error);
			}

			@Override
			public void onCancel(Void v)
			{
				// A cancel is reported to the caller as onComplete.
				reportComplete(v);
			}

			@Override
			public void onProgress(ImmutableFraction progress)
			{
				reportProgress(progress);
			}

			@Override
			public void onResult(final File path)
			{
				File dst = new File(getDownloadPath(task));
				// A null return means extraction failed; the archive is still deleted first unless
				// downloads are kept.
				File returnString = ZipUtils.extractZip(dst, path);
				if (!NetworkManager.shouldKeepDownloadedFiles())
				{
					path.delete();
				}
				if (returnString == null)
				{
					TaskError error = new TaskError(null, new Exception("unzip failed"));
					callback.onError(error);
				} else
				{
					// The listener sees the extracted file before the callback's onSuccess is
					// called.
					if (downloadListener != null)
					{
						downloadListener.onFileReady(returnString, task);
						downloadListener.onComplete(networkManager, task);
					}
					callback.onSuccess(returnString.getAbsolutePath());
				}

			}

			public void reportError(TaskError error)
			{
				callback.onError(error);
			}

			public void reportComplete(Void v)
			{
				callback.onComplete();
			}

			public void reportProgress(ImmutableFraction progress)
			{
				callback.onProgress(progress);
			}


		});
		this.task = task;
	}

}
