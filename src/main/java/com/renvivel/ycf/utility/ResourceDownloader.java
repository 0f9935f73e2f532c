/*
 * Downloads and unpacks model resources for a list of item keys. download sets the downloading
 * flag and, from a PromisedTask, queues a GetDownloadItemsTask for the keys. Its result turns each
 * key found in Globals.modelPaths into a DownloadItem, and processQueue then handles one item at a
 * time, each download callback calling it again. When the queue is empty the flag is cleared and
 * the DoneListener is told. While the flag is set, further download calls return without queuing
 * anything.
 */
package com.renvivel.ycf.utility;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadUriTask;
import com.renvivel.ycf.kernelctrl.networkmanager.download.ZipUtils;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ResourceDownloader
{
    public interface DoneListener
    {
        void onDone();
    }

    private class DownloadItem
    {
        public String url = null;
        public String directory  = null;
        public String zipPath = null;
    }

    private static ResourceDownloader instance;

    private ArrayList<DownloadItem> queue = new ArrayList<ResourceDownloader.DownloadItem>();
    private boolean downloading;
    private DoneListener listener;

    public static ResourceDownloader getInstance()
    {
        if (instance == null)
        {
            instance = new ResourceDownloader();
        }
        return instance;
    }

    public void setListener(DoneListener listener)
    {
        this.listener = listener;
    }

    public synchronized void download(List<String> itemKeys)
    {
        if (itemKeys == null || itemKeys.isEmpty() || downloading)
        {
            return;
        }

        downloading = true;
        // The caller's list is copied before the task starts, so later changes to it do not affect
        // this run.
        new PromisedTask<List<String>, Void, Void>()
        {
            @Override
            protected Void run(List<String> params)
            {
                if (params == null || params.isEmpty())
                {
                    downloading = false;
                    return null;
                }

                final List<String> KEYS = params;
                final String[] ITEMKEYS = params.toArray(new String[params.size()]);
                NetworkManager.getInstance().addTask(new GetDownloadItemsTask(ITEMKEYS, new GetDownloadItemsTask.DownloadItemsCallback()
                {
                    @Override
                    public void onResult(GetDownloadItemsResponse result)
                    {
                        // Keys missing from Globals.modelPaths are skipped. For a model path
                        // /a/b/model, the item unpacks into /a/b and downloads to /a/b/model.zip.
                        // If no key matches, processQueue finds the queue empty and reports done
                        // at once.
                        queue.clear();
                        for (String key : KEYS)
                        {
                            if (Globals.modelPaths.containsKey(key))
                            {
                                DownloadItem item = new DownloadItem();
                                item.url = result.getItemUrl(key);
                                final String MODEL_PATH = Globals.modelPaths.get(key);
                                item.directory = new File(MODEL_PATH).getParent();
                                item.zipPath = MODEL_PATH + ".zip";
                                queue.add(item);
                            }
                        }

                        processQueue();
                    }

                    @Override
                    public void onError(com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError error)
                    {
                        // Clearing the flag on error or cancel lets a later download call start
                        // again; the listener is not notified in these cases.
                        downloading = false;
                        if (error != null)
                        {
                            Log.e("BC_LOG", error.toString());
                        }
                    }

                    @Override
                    public void onCancel(Void result)
                    {
                        downloading = false;
                    }
                }));

                return null;
            }
        }.start(new ArrayList<String>(itemKeys));
    }

    /**
     * Takes items from the head one at a time; the next item starts only from a callback of the
     * previous download, so the downloads do not run side by side.
     */
    private void processQueue()
    {
        if ( queue.isEmpty())
        {
            downloading = false;
            if (listener != null)
            {
                listener.onDone();
            }
            return;
        }

        final DownloadItem ITEM = queue.get(0);
        queue.remove(0);
        // An item with any null field, such as one with no URL, is skipped and the next item
        // tried.
        if (ITEM.url == null || ITEM.directory == null|| ITEM.zipPath == null)
        {
            processQueue();
            return;
        }

        // A missing directory is created along with its parents. An existing one has its direct
        // entries deleted before the new zip is unpacked into it, so files from an earlier
        // download do not remain beside the new ones.
        File directory = new File(ITEM.directory);
        if (!directory.exists())
        {
            directory.mkdirs();
        }
        else if (directory.isDirectory())
        {
            File[] childs = directory.listFiles();
            if (childs != null)
            {
                for (File child : childs)
                    child.delete();
            }
        }

        final File ZIP_FILE = new File(ITEM.zipPath);
        DownloadUriTask task = new DownloadUriTask(URI.create(ITEM.url), ZIP_FILE, new DownloadUriTask.DownloadCallback()
        {
            @Override
            public void onResult(File result)
            {
                // Extracts, then deletes the zip; a null result skips extraction.
                if (result != null)
                {
                    ZipUtils.extractZip(new File( ITEM.directory), result);
                    result.delete();
                }
                processQueue();
            }

            // Error and cancel also advance the queue, so one failed item does not stop the rest.
            @Override
            public void onError(TaskError error)
            {
                processQueue();
            }

            @Override
            public void onCancel(Void result)
            {
                processQueue();
            }

            @Override
            public void onProgress(ImmutableFraction progress)
            {

            }
        });
        task.run();
    }
}
