/*
 * Downloads a cacheable request's file into its cache path, reusing an existing file unless the
 * request forces a download. run writes to a sibling .tmp file through a UrlDownloadTask and
 * relays that downloader's progress to this task's listeners. On success it renames the temp file
 * to the cache path and completes resultFuture; any failure completes the future exceptionally
 * instead. cancel stops both this task and the downloader, which sits in a volatile field so a
 * cancel from another thread sees it.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.utility.PathUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.guava.FutureCallbacks;

import java.io.File;
import java.net.URI;

public class FileDownloadTask extends ProgressTask<File>
{
    private final URI uri;
    private final NetworkManager.CacheableRequest request;
    private volatile UrlDownloadTask downloader;

    public FileDownloadTask(final NetworkManager.CacheableRequest request)
    {
        this.uri = request.getUri();
        this.request = request;
    }

    @Override
    public void run()
    {
        setState(new DownloadingState(DownloadingState.State.Running, DownloadingState.ZERO));
        // Checked before any file work, so a task cancelled before it starts leaves the disk
        // untouched.
        if (resultFuture.isCancelled())
        {
            return;
        }
        
        try
        {
            final String path = request.getCachePath();
            final File tempFile = new File(path + ".tmp");

            final File file = new File(path);
            // An existing cache file completes the future at once unless isForceDownload is set,
            // e.g. a second request for the same path gets the file back without network access.
            if (file.exists() && !request.isForceDownload())
            {
                resultFuture.set(file);
                return;
            }

            // The parent folders and a no-media marker are created before the temp file, because
            // createNewFile needs the directory to exist.
            final File dir = tempFile.getParentFile();
            dir.mkdirs();
            PathUtils.createNoMediaFile(dir);

            tempFile.createNewFile();
            downloader = new UrlDownloadTask(uri, tempFile);
            // Catches a cancel that arrives after the downloader exists but before its listeners
            // are attached; later cancels reach the downloader through cancel.
            if (resultFuture.isCancelled())
            {
                return;
            }

            downloader.addListener(new ProgressListener()
            {
                @Override
                public void onProgress(double progress)
                {
                    for (ProgressListener listener : getListeners())
                    {
                        listener.onProgress(progress);
                    }
                }
            });

            FutureCallbacks.addCallback(downloader.future(), new FutureCallback<File>()
            {
                @Override
                public void onSuccess(final File result)
                {
                    final File file = new File(path);
                    tempFile.renameTo(file);
                    resultFuture.set(file);

                }

                @Override
                public void onFailure(Throwable throwable)
                {
                    resultFuture.setException(throwable);
                }
            }, CallingThread.ANY);

            downloader.run();
        }
        catch (Throwable th)
        {
            resultFuture.setException(th);
        }
    }

    @Override
    public void cancel()
    {
        super.cancel();
        if (downloader != null)
        {
            downloader.cancel();
        }
    }
}
