/*
 * Downloads a font in two steps. First it POSTs the font dependencies to the font server. Then it
 * downloads the file at the URI from that response through DownloadUriTask. The file goes to a
 * per-font cache, is copied into the fonts folder, and the cache copy is deleted unless
 * NetworkManager keeps downloads. run() checks cancellation before the request, while reading the
 * response and before the download. Each cancel or failure is reported to the callback once, then
 * run returns. Fonts already in FontCache are reported as done without any network access.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.download;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache.FontRequest;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetFontsResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.Timestamped;
import com.pf.common.android.DeveloperMode;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;

public class FontDownloadTask extends DownloadUriTask implements Timestamped {
  private FontRequest request;
  private NetworkManager.ItemDownloadCallback callback;

  public static String taskTag(long id) {
    return "Task_Font_" + Long.toString(id);
  }
  /**
   * Returns "" when there is no external files dir. If that dir exists on disk, the folder is
   * <external>/fonts. Otherwise it falls back to <base>/download/fonts.
   */
  public static String getFontsFolderPath(FontRequest fontRequest) {

    final String fontsFolderPath;

    if(Globals.getAppContext().getExternalFilesDir(null) == null){
      fontsFolderPath = "";
      return fontsFolderPath;
    }

    StringBuilder fontsFolderBuilder = new StringBuilder();
    final File externalFilesDir = Globals.getAppContext().getExternalFilesDir(null);

    if (externalFilesDir == null) {
      fontsFolderPath = fontsFolderBuilder.toString();
    } else {
      fontsFolderBuilder.append(externalFilesDir.getAbsolutePath());
      if (new File(fontsFolderBuilder.toString()).exists() == false) {
        fontsFolderBuilder.delete(0, fontsFolderBuilder.length());
        fontsFolderBuilder.append(NetworkManager.getBaseFolderPath()).append(Globals.fileSeparator).append("download");
      }
      fontsFolderBuilder.append(Globals.fileSeparator).append("fonts");
      fontsFolderPath = fontsFolderBuilder.toString();
    }
    return fontsFolderPath;
  }


  /**
   * Yields <cache>/download/font/<name>_<id>, so each font gets its own cache folder.
   */
  private static String getFontCachePath(FontRequest request) {
    return NetworkManager.getCacheFolderPath() + Globals.fileSeparator + "download" + Globals.fileSeparator + "font" + Globals.fileSeparator + request.getName()+"_"+request.getId();
  }

  /**
   * Example: name "Sans", id 7 gives <cache>/download/font/Sans_7/Sans plus the extension,
   * appended directly. Creation failures are logged and rethrown, which makes the constructor
   * throw.
   */
  private static File createCacheFile(FontRequest request) throws IOException {
    File downloadCache = new File(getFontCachePath(request) + File.separator + request.getName() + request.getExtension());
    downloadCache.getParentFile().mkdirs();
    try {
      downloadCache.createNewFile();
      Log.info("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Cache file created: ", downloadCache.getAbsolutePath())));
    } catch (IOException e) {
      Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Failed to create cache file: ", downloadCache.getAbsolutePath())));
      throw e;
    }
    return downloadCache;
  }

  /**
   * @return null if copy failed, or has exception
   */
  private static File copyToCache(FontRequest request, File downloadCache) {
    // Returns null, never throws, when the fonts folder is unavailable or any step of the copy
    // fails.
    String filesFolder = getFontsFolderPath(request);

    if (filesFolder == null || filesFolder.isEmpty()) {
      Log.error("BC_LOG", "getFilesFolderPath is null");
      return null;
    }
    File fontFile = new File(filesFolder + File.separator + request.getName() + request.getExtension());
    fontFile.getParentFile().mkdirs();
    boolean exp = false;
    FileInputStream in = null;
    FileOutputStream out = null;

    try {
      fontFile.createNewFile();
      Log.info("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Cache file created: ", fontFile.getAbsolutePath())));

      in = new FileInputStream(downloadCache);
      out = new FileOutputStream(fontFile);
      // Copies in 1 MiB (1,048,576-byte) chunks and stops when read returns 0 or -1.
      int c = 1024 * 1024;
      byte[] buffer = new byte[c];
      while (true) {
        int length = in.read(buffer);
        if (length > 0) {
          out.write(buffer, 0, length);
        } else {
          break;
        }
      }
    } catch (Exception exception) {
      Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Font download Failed  with exception: ", exception.getMessage())));
      fontFile = null;
      exp = true;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (Exception exception) {
        Log.error("BC_LOG", "Failed to close file");
      }
    }
    // exp and the nulled fontFile both signal failure; streams are already closed at this point.
    if (exp) {
      return null;
    } else {
      return fontFile;
    }
  }

  /**
   * createCacheFile runs before super, so the cache file exists before any download starts.
   */
  public FontDownloadTask(final FontRequest req, final NetworkManager.ItemDownloadCallback callback) throws IOException {
    super(req.getUri(), createCacheFile(req), new DownloadUriTask.DownloadCallback() {
      @Override
      public void onError(TaskError taskError) {
        notifyError( taskError);
      }

      @Override
      public void onCancel(Void voidValue) {
        notifyCancel(voidValue);
      }

      @Override
      public void onProgress(ImmutableFraction fraction) {
        notifyProgress(fraction);
      }

      // Runs after DownloadUriTask has filled the cache file. The original is deleted before
      // success is checked, unless downloads are kept.
      @Override
      public void onResult(File file) {
        File newFile = copyToCache(req,file);

        if(!NetworkManager.keepDownloadedFiles()){
          file.delete();
        }

        // A failed copy is reported as an error with no status.
        if(newFile == null || !newFile.exists()){
          Exception e  = new Exception("file not exists");
          callback.onError(new TaskError(null, e) );
        } else {
          callback.onResult(req);
        }

      }

      public void notifyError(TaskError result) {
        callback.onError(result);
      }

      public void notifyCancel(Void result) {
        callback.onCancel(result);
      }

      public void notifyProgress(ImmutableFraction progress) {
        callback.onProgress(progress);
      }

    } );
    this.request = req;
    this.callback = callback;
  }

  @Override
  public void run() {
    // A font already in FontCache is reported as a result straight away, even if the task was
    // cancelled.
    if(FontCache.getInstance().isCached(request.getName())){
      if(callback != null)
        callback.onResult(this.request);
      return;
    }

    if(isCancelled()){
      Log.debug("BC_LOG", "call mCallback.cancel()");
      if (callback != null) {
        callback.onCancel(null);
      }
      return;
    }

    try {
      NetRequest response = buildRequest();
      String responseString = fetchResponse(response);
      // A null response means fetchResponse has already reported a cancel or error, so run just
      // stops.
      if (responseString == null) {
        return;
      }
      GetFontsResponse getFontsResponse = new GetFontsResponse(responseString);
      NetworkManager.ResponseStatus status = getFontsResponse.getStatus();

      // Any non-OK status is reported with that status and no exception.
      if( status != NetworkManager.ResponseStatus.OK ) {
        Log.error("BC_LOG", "call mCallback.error");

        if (callback != null) {
          callback.onError(new TaskError(status, null));
        }
        return;
      }

      // Only the first returned font is downloaded
      Iterator<GetFontsResponse.Font> fonts = getFontsResponse.getFonts().iterator();
      if (fonts.hasNext()) {
        // If the response lists no fonts, this.uri keeps its previous value.
        this.uri = fonts.next().getUri();
      }

      if (isCancelled()) {
        Log.debug("BC_LOG", "call mCallback.cancel()");
        if (callback != null) {
          callback.onCancel(null);
        }
        return;
      }

      // Performs the actual file download into the cache file; results arrive through the adapter
      // callback built in the constructor.
      super.run();
    } catch (Exception e) {
      // Exceptions from parsing or the download are reported as a TaskError with a null status.
      Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
      if (callback != null) {
        callback.onError(new TaskError(null, e));
      }

    }finally {
      Log.debug("BC_LOG", "finally");
    }
  }

  @Override
  public long getTimestamp() {
    return request.getId();
  }

  private String getServerUrl() {
    return NetworkManager.getFontServerUrl();
  }

  private NetRequest buildRequest() {
    NetRequest serverTransaction = new NetRequest(getServerUrl());
    NetworkManager.addCommonParams(serverTransaction);

    // Each dependency id is added as a separate "fonts" parameter.
    for (String pickId : request.getDependencies()) {
      serverTransaction.addParam("fonts", pickId);
    }

    return serverTransaction;
  }

  /**
   * Returns the response body, or null after it has already told the callback about a cancel or an
   * error.
   */
  private String fetchResponse(NetRequest url) {
    InputStream is = null;

    if (isCancelled()) {
      if( callback != null ) {
        callback.onCancel(null);
      }
      return null;
    }

    try {
      if (url == null) {
        if (callback != null) {
          callback.onError(new TaskError(null, new RuntimeException("Input URLUtils is null")));
        }
        return null;
      }

      String postUrl = url.getUrl();
      if ( postUrl == null ) {
        if (callback != null) {
          callback.onError(new TaskError(null, new RuntimeException("Bad post url")));
        }
        return null;
      }

      StringBuilder strBuilder = new StringBuilder();
      URL newUrl = new URL(postUrl);

      HttpURLConnection conn = (HttpURLConnection) newUrl.openConnection();
      // Connect and read timeouts are 30,000 ms each, that is 30 seconds.
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);
      System.setProperty("http.maxConnections", "10");

      // check if task has been cancelled
      if (isCancelled()) {
        if (callback != null) {
          callback.onCancel(null);
        }
        return null;
      }

      conn.setRequestMethod("POST");
      conn.setRequestProperty("User-Agent", "Mozilla/5.0");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setDoOutput(true);

      // The parameters are sent as the form-encoded POST body, not in the URL.
      String bodyParam = url.getParamString();

      DataOutputStream wr = null;
      try {
        // An unknown host is reported through this task's own onError instead of the callback, and
        // null is returned.
        wr = new DataOutputStream(conn.getOutputStream());
      } catch (UnknownHostException ex) {
        onError(new TaskError(null, ex));
        return null;
      }
      try {
        wr.writeBytes(bodyParam);
        wr.flush();
      } finally {
        wr.close();
      }

      if (DeveloperMode.isEnabled()) {
        Log.debug("BC_LOG", "YCP POST URL:" + url.buildUrl());
      }

      is = conn.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
      String responseLine = null;
      // A cancel stops reading between lines; the check after the loop then reports it instead of
      // returning a partial body.
      while ( ((responseLine = br.readLine()) != null) && (isCancelled() == false) ) {
        strBuilder.append(responseLine);
      }

      br.close();

      if (isCancelled()) {
        if (callback != null) {
          callback.onCancel(null);
        }
        return null;
      }
      return strBuilder.toString();

    } catch (IOException e) {
      e.printStackTrace();
      if ( callback != null ) {
        callback.onError(new TaskError(null, e));
      }

    } finally {
      if(is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Reached only after an IOException that has already been reported.
    return null;
  }
}
