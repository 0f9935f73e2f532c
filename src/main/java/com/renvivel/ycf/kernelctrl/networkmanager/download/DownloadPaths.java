/*
 * Holds the download path layout and a listener interface for downloaded items. getDownloadPath
 * builds base/download/category/id_name. For example, category "font", id 5 and name "a" give
 * "<base>/download/font/5_a". The protected constructor passes null URI, file and callback to
 * DownloadUriTask.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.download;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import java.io.File;

public class DownloadPaths extends DownloadUriTask {

  public static final String getDownloadPath(DownloadItem lookId) {
    return NetworkManager.getBaseFolderPath() +
        Globals.fileSeparator + "download" +
        Globals.fileSeparator + lookId.getCategory() +
        Globals.fileSeparator + lookId.getId() + "_" + lookId.getName();
  }

  protected DownloadPaths() {
    super(null, null, null);
  }

  /**
   * Separates completion of the item from the moment its file is ready.
   */
  public interface DownloadListener {
    void onComplete(NetworkManager nm, DownloadItem item);

    void onFileReady(File file, DownloadItem item);
  }

}
