/*
 * Downloads a frame by one of two routes, chosen by whether frameKey is in
 * FrameCtrl.ANDROID_FRAME_KEYS. Listed keys fetch a zip at the highest task priority, unzip it
 * into the downloaded-frame directory and report the extracted file's absolute path. Other keys
 * enqueue a cacheable FrameRequest that NetworkManager handles against its cache path. Both routes
 * report to the caller's FileDownloadCallback, and serialNumber is the URL in both. cancelDownload
 * uses the same key test to pick which kind of task to cancel.
 */
package com.renvivel.ycf.widgetpool.panel.framepanel;

import com.google.common.base.Function;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.future.UrlDownloadTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.widgetpool.frameview.FrameCtrl;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureChain;

import java.io.File;
import java.net.URI;

public final class FrameDownloader {

  /**
   * The key test here matches the one in cancelDownload, so a cancel is sent to the same kind of
   * task that was started.
   */
  public static void download(String frameId, String serialNumber, String frameKey, NetworkManager.FileDownloadCallback callback) {
    if (FrameCtrl.ANDROID_FRAME_KEYS.contains(frameKey)) {
      downloadAndUnzip(frameKey, serialNumber, callback);
    } else {
      downloadFile(frameId, serialNumber, callback);
    }
  }

  public static void cancelDownload(String frameKey, String requestId) {
    if (FrameCtrl.ANDROID_FRAME_KEYS.contains(frameKey)) {
      cancelUnzipTask(requestId);
    } else {
      cancelNetworkTask(requestId);
    }
  }

  private static void downloadFile(String frameId, String serialNumber, NetworkManager.FileDownloadCallback callback) {
    NetworkManager networkManager = NetworkManager.getInstance();
    if (serialNumber != null) {
      networkManager.enqueue(new FrameRequest(frameId, serialNumber), callback);
    } else {
      // A null URL never reaches NetworkManager; onError is called with a null status before
      // download returns.
      callback.onError(new TaskError(null, new NullPointerException("url is null!!!")));
    }
  }


  private static void cancelNetworkTask(String frameId) {
    NetworkManager.getInstance().cancel(frameId);
  }

  private static void downloadAndUnzip(String frameKey, String serialNumber, final NetworkManager.FileDownloadCallback callback) {

    if (serialNumber != null) {
      final NetworkManager networkManager = NetworkManager.getInstance();

      // The zip is saved as the alt base folder plus "/" plus frameKey + ".zip", and serialNumber
      // is also the task id. The unzip step runs only after the download future succeeds, and a
      // failure in either the download or the unzip ends in onFailure.
      FutureChain.of(networkManager.submit(serialNumber, new UrlDownloadTask(URI.create(serialNumber), new File(DownloadFolderHelper.getAltBaseFolder() + "/" + frameKey + ".zip")), NetworkManager.TaskPriority.HIGHEST_TASK_PRIORITY)).transform(new Function<File, File>() {
        @Override
        public File apply(File file) {
          return unzip(file);
        }

        public File unzip(File downloadFile) {
          final File dst = new File(FrameCtrl.DOWNLOADED_FRAME_DIR);
          return UnzipHelper.unzipToDirectory(dst, downloadFile);
        }
      }).addCallback(new AbstractFutureCallback<File>() {
        @Override
        public void onSuccess(File file) {
          onFileReady(file);
        }

        public void onFileReady(File outputFile) {
          callback.onResult(outputFile.getAbsolutePath());
        }

        @Override
        public void onFailure(Throwable t) {
          // Any Throwable from the chain is wrapped in an Exception and reported with status
          // ERROR.
          callback.onError(new TaskError(NetworkManager.ResponseStatus.ERROR, new Exception(t)));
        }
      });
    } else {
      callback.onError(new TaskError(null, new NullPointerException("url is null!!!")));
    }
  }

  private static void cancelUnzipTask(String frameKey) {
    NetworkManager.getInstance().cancelUnzip(frameKey);
  }

  private static class FrameRequest implements NetworkManager.CacheableRequest {
    private String frameId;
    private URI uri;

    public FrameRequest(String frameId, String url) {
      this.frameId = frameId;
      this.uri = URI.create(url);
    }

    public static String getDownloadDir() {
      String folder = FrameCtrl.DOWNLOADED_FRAME_DIR + FrameCtrl.BORDER_DIR;
      return folder + ("");
    }

    @Override
    public String getCachePath() {
      // Only the last path segment of frameId is kept, so a frameId of "a/b/c.png" gives the
      // download dir followed by "c.png". No separator is added between the two.
      File file = new File(frameId);
      String fileName = file.getName();
      String downloadDir = getDownloadDir();
      return downloadDir + fileName;
    }

    @Override
    public URI getUri() {
      return uri;
    }

    @Override
    public boolean isForceDownload() {
      return false;
    }
  }
}
