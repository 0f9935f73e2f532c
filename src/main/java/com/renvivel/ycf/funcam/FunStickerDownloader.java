/*
 * Shared helpers for sticker downloads: one download manager, a single-thread executor for
 * unzipping after a download completes, and creation of target files under the download folder.
 * The enum has no constants and only holds static members.
 */
package com.renvivel.ycf.funcam;

import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadFolderHelper;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.downloader.DownloadBuilder;
import com.pf.common.downloader.DownloadManager;
import com.pf.common.downloader.Priority;
import com.pf.common.downloader.UnzipHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

enum FunStickerDownloader {
    ;

    /**
     * The holder class is initialized only on first use of getDownloader, so the manager and its
     * threads are created lazily.
     */
    private final static class DownloaderHolder {
        final static DownloadManager downloader;

        static {
            downloader = new DownloadManager(8, NamedThreadFactory.fixed("FunStickerDownloader"));
        }
    }

    private static final Executor executor;

    static {
        // A single thread runs the unzip work handed over by unzipAsync one job at a time, in
        // submission order.
        executor = Executors.newSingleThreadExecutor();
    }


    public static DownloadManager getDownloader() {
        return DownloaderHolder.downloader;
    }

    public static DownloadBuilder getDownloadManager() {
        return getDownloader().newBuilder();
    }

    public static void cancelTag(Object tag) {
        getDownloader().switchKey(tag);
    }

    public static void setPriority(Priority priority) {
        getDownloader().cancelByPriority(priority);
    }


    public static ListenableFuture<File> unzipAsync(ListenableFuture<File> future, File path) {
        return UnzipHelper.unzipAfter(future, path, executor);
    }

    /**
     * The path is base folder, guid, then url, and its canonical form must lie inside the base
     * folder, so a guid or url whose ".." segments lead outside throws IOException. An existing
     * file is kept, since createNewFile then does nothing.
     */
    public static File createDownloadFile(String guid, String url) throws IOException {
        String baseFolder = DownloadFolderHelper.getAltBaseFolder() + "/download/";
        String path = baseFolder + guid + '/' + url;
        File file = new File(path);
        String basePath = new File(baseFolder).getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Download path is outside of the download folder: " + path);
        }
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }
}
