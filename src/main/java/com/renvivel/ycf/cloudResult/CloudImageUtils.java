/*
 * Downloads and caches the launcher app-wall animation, then loads its script. The single
 * ImageType constant asks the network manager for the item's metadata. It goes on only if the
 * server's lastModified is newer than the one stored in CloudPreference, and then downloads a zip
 * into a fresh folder named by the current time. When that finishes, the stored lastModified is
 * updated and the cache path in CacheConfig is pointed at the new folder. The previous folder is
 * then deleted in the background, and the script is loaded from the new folder through the
 * CallingThread.MAIN executor. isDownloaded and loadScript read the same cache path, so they see a
 * new download only after that switch.
 */
package com.renvivel.ycf.cloudResult;

import android.os.AsyncTask;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.ycf.cache.CacheConfig;
import com.renvivel.ycf.cloudResult.script.Script;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.future.ItemNamesRequest;
import com.renvivel.ycf.kernelctrl.networkmanager.future.ZipDownloadTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsResponse;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.guava.FutureChain;
import com.pf.common.utility.FileUtils2;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class CloudImageUtils {

    /**
     * Each constant names a cloud item by key and supplies its own check, script loading and
     * download steps.
     */
    public enum ImageType {
        LAUNCHER_APP_WALL("ycf_launcher_app_wall_animation_an") {
            @Override
            public boolean isDownloaded() {
                // Counts as downloaded as soon as the cache folder exists; the script file inside
                // is not checked here.
                // The cache holds no folder until the first download has been switched in.
                final String path = CacheConfig.appWallImageCache.getValue();
                return path != null && new File(path).exists();
            }

            @Override
            public Script loadScript() {
                // Returns whatever Script.load gives, which is null when the file is missing or
                // holds neither a frame nor a flip script.
                return
                        Script.load(CacheConfig.appWallImageCache.getValue() + File.separator + "gif_script.json");
            }

            @Override
            public ListenableFuture<Script> download() {
                // While the cached images are fresh (checked within the cache's max age) the
                // returned future is already cancelled and no request is sent.
                if (!CacheConfig.appWallImageCache.isExpired()) {
                    return Futures.immediateCancelledFuture();
                }

                // Asks for the metadata of this one key; the response feeds the step below.
                return FutureChain
                        .of(NetworkManager.getInstance().submit(new ItemNamesRequest(Lists.newArrayList(key))))
                        .transformAsync(new AsyncFunction<GetDownloadItemsResponse, File>() {

                            @Override
                            public ListenableFuture<File> apply(GetDownloadItemsResponse response) {
                                final GetDownloadItemsResponse.Response.Item item = response.getItem(key);
                                // A missing item, or one not newer than the last recorded
                                // download, cancels the chain, so the later steps do not run and
                                // the cache stays as it is. Example: stored 1000 and server 1000
                                // cancels, server 1001 goes on; with nothing stored the value is
                                // 0.
                                if (item == null || item.lastModified <= CloudPreference.getLastModified()) {
                                    return Futures.immediateCancelledFuture();
                                }

                                // Captured here because the callback that records it runs only
                                // after the download finishes.
                                final long lastModified = item.lastModified;
                                URI uri;
                                try {
                                    uri = new URI(item.url.toString());
                                } catch (URISyntaxException e) {
                                    // A bad URL fails the returned future instead of throwing out
                                    // of the function.
                                    return Futures.immediateFailedFuture(e);
                                }

                                // Each download goes to its own folder named by the current
                                // millisecond time, so it never writes into the folder the cache
                                // still points at.
                                return Futures.transform(
                                        NetworkManager.getInstance().submit(new ZipDownloadTask(key, uri, new File(
                                                DownloadFolderHelper.getDownloadFolder() + "/launcher_app_wall/"
                                                        + currentTimestamp() + "/")),
                                                NetworkManager.TaskPriority.HIGHEST_TASK_PRIORITY),

                                        new Function<File, File>() {
                                            @Override
                                            public File apply(File input) {
                                                // Recorded only after the zip task succeeds, so a
                                                // failed download is tried again on the next call.
                                                recordLastModified(input);
                                                return input;
                                            }

                                            private void recordLastModified(File input) {
                                                // log to shared preference after download done
                                                CloudPreference.setLastModified(lastModified);
                                            }
                                        }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
                            }

                        }).transform(new Function<File, Script>() {
                            @Override
                            public Script apply(File input) {
                                return switchCacheDirectory(input);
                            }

                            private Script switchCacheDirectory(File input) {

                                // Read before the switch so the old folder can still be found and
                                // deleted afterwards.
                                final String oldPath = CacheConfig.appWallImageCache.getValue();
                                // The path is switched first, so any later load reads the new
                                // folder while the old one is being removed.
                                CacheConfig.appWallImageCache.setValue(input.getAbsolutePath());

                                // remove old content
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The first download has no previous folder.
                                        File oldFile = oldPath != null ? new File(oldPath) : null;
                                        if (oldFile != null && oldFile.exists()) {
                                            FileUtils2.delete(oldFile);
                                        }
                                    }
                                });

                                // Loads from the path just set, that is, from the new folder.
                                return loadScript();
                            }
                        }, CallingThread.MAIN);
            }

            private String currentTimestamp() {
                return String.valueOf(System.currentTimeMillis());
            }
        };

        /**
         * Item name sent in the request and used to pick the item out of the response.
         */
        protected final String key;

        private ImageType(String key) {
            this.key = key;
        }

        public abstract boolean isDownloaded();

        public abstract Script loadScript();

        public abstract ListenableFuture<Script> download();
    }

}
