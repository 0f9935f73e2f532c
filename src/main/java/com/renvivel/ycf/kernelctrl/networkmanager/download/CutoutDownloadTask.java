/*
 * Downloads a cutout template archive and unpacks it once the download finishes. The constructor
 * hands the template's URI and cache file to DownloadUriTask together with an adapter callback.
 * That adapter forwards error, cancel and progress unchanged to the NetworkManager callback. On
 * success it passes the template's cache path and the downloaded file to ZipUtils.extractZip and
 * then reports the template. The task's timestamp is the template's.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.download;

import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.Timestamped;
import com.renvivel.ycf.widgetpool.panel.cutoutpanel.CutoutTemplateFactory.CutoutTemplate;

import java.io.File;
import java.io.IOException;

public class CutoutDownloadTask extends DownloadUriTask implements Timestamped {
  private CutoutTemplate template;

  /**
   * Builds the tag for a template id; for example, 42 gives "Task_Cutout_42".
   */
  public static String taskTag(long template) {
    return "Task_Cutout_" + Long.toString(template);
  }

  /**
   * tpl.getCacheFile() is evaluated before the super call, so any IOException it throws propagates
   * out of this constructor.
   */
  public CutoutDownloadTask(
      final NetworkManager nm,
      final CutoutTemplate tpl,
      final NetworkManager.CutoutTemplateDownloadCallback callback
  ) throws IOException {
    super(tpl.getUri(), tpl.getCacheFile(), new DownloadUriTask.DownloadCallback() {
      @Override
      public void onError(TaskError result) {
        notifyError(result );
      }

      @Override
      public void onCancel(Void result) {
        notifyCancel( result);
      }

      @Override
      public void onProgress(ImmutableFraction progress) {
        notifyProgress(progress);
      }

      @Override
      public void onResult(File downloadCache) {
        // onResult is reached only after extractZip returns. If extraction throws, completion is
        // not reported.
        File cacheFile = new File(tpl.getCachePath());

        ZipUtils.extractZip(cacheFile, downloadCache);

        callback.onResult( tpl );
      }

      public void notifyError(TaskError result) {
        callback.onError(result );
      }

      public void notifyCancel(Void result) {
        callback.onCancel(result);
      }

      public void notifyProgress(ImmutableFraction progress) {
        callback.onProgress(progress);
      }
    });
    // Assigned after super returns; getTimestamp depends on it.
    template = tpl;
  }

  @Override
  public long getTimestamp() {
    return template.getTimestamp();
  }
}
