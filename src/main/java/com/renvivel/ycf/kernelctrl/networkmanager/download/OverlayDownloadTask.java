/*
 * Fetches one overlay texture in two stages. run() first answers at once if the texture cache
 * already holds the overlay's name. Otherwise it POSTs the overlay's dependency names to the
 * overlay server, reads the first item's URI from the response and hands it to the inherited
 * download in super.run(). The downloaded file lands in a per-overlay cache file, is copied to the
 * overlay directory, and is then deleted unless NetworkManager says to keep downloads. Every
 * outcome reaches the optional ElementDownloadCallback as a result, error or cancel.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.download;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetItemsResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.Timestamped;
import com.renvivel.ycf.kernelctrl.texturecache.TextureCache;
import com.renvivel.ycf.kernelctrl.texturecache.TextureCache.TextureRequest;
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

public class OverlayDownloadTask extends DownloadUriTask implements Timestamped
{
	/**
	 * May be null; every use of this field below checks it before notifying.
	 */
	private NetworkManager.ElementDownloadCallback callback;
	/**
	 * Builds the overlay's final location: "<external files dir>/overlays/<name>", or "<storage
	 * root>/download/overlays/<name>" when the external directory does not exist on disk. Returns
	 * an empty string when there is no external files directory at all.
	 */
	public static String getOverlayPath(TextureRequest overlay)
	{
		StringBuilder path = new StringBuilder();
		{
			if (Globals.getInstance().getExternalFilesDir(null) == null)
			{
				return path.toString();
			}
			File sdDir = Globals.getInstance().getExternalFilesDir(null);
			if (sdDir != null)
			{
				path.append(sdDir.getAbsolutePath());
			} else
			{
				return path.toString();
			}
			// The fallback replaces the whole prefix, so both branches share the suffix appended
			// below.
			if (!new File(path.toString()).exists())
			{
				path.delete(0, path.length());
				path.append(NetworkManager.getStorageRoot());
				path.append(Globals.fileSeparator);
				path.append("download");
			}

			path.append(Globals.fileSeparator);
			path.append("overlays");
			path.append(Globals.fileSeparator);
			path.append(overlay.getName());
			return path.toString();
		}
	}

	private static String getDownloadPath(TextureRequest overlay)
	{
		// For an overlay named "a" with id 7 this gives "<cache root>/download/overlay/a_7"; the
		// id keeps different versions of the same name apart.
		return NetworkManager.getCacheRoot() + Globals.fileSeparator + "download" + Globals.fileSeparator + "overlay" + Globals.fileSeparator + overlay.getName() + "_" + overlay.getId();
	}

	private static File createCacheFile(TextureRequest overlay) throws IOException
	{
		final String dst = getDownloadPath(overlay);
		// The file name is the overlay name followed directly by getExtension(), with no separator
		// added here.
		File cacheFile = new File(dst + File.separator + overlay.getName() + overlay.getExtension());
		cacheFile.getParentFile().mkdirs();

		try
		{
			cacheFile.createNewFile();
			Log.info("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Cache file created: ", cacheFile.getAbsolutePath())));
		} catch (IOException e)
		{
			Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Failed to create cache file: ", cacheFile.getAbsolutePath())));
			// Rethrown so the constructor fails and no task is created without a target file.
			throw e;
		}

		return cacheFile;

	}

	/**
	 * Copies the downloaded file to getOverlayPath() and returns the new file, or null if any step
	 * throws. The caller treats null as a failed download.
	 */
	private static File copyToOverlayCache(TextureRequest param, File bitmap) {
		InputStream in = null;
		OutputStream os = null;
		int len = 0;
		String path = getOverlayPath(param);
		File output = new File(path);
		output.getParentFile().mkdirs();
		try {
			output.createNewFile();
			Log.info("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Cache file created: ", output.getAbsolutePath())));
			in = new FileInputStream(bitmap);
			os = new FileOutputStream(output);
			byte[] temp = new byte[1024 * 1024];
			// read() returns -1 at end of stream, which ends the loop; data is moved in 1 MiB
			// chunks.
			while((len = in.read(temp)) > 0){
				os.write(temp, 0, len);
			}
		} catch (Exception e) {
			Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Overlay download Failed  with exception: ", e.getMessage())));
			output = null;
		} finally {
			try {
				if(in!=null) in.close();
				if(os!=null) os.close();
			} catch (Exception e2) {
				Log.error("BC_LOG", "Failed to close file");
			}
		}
		return output;
	}

	public OverlayDownloadTask(final TextureRequest overlay, final NetworkManager.ElementDownloadCallback callback) throws IOException {
		// createCacheFile runs before the superclass constructor, so an IOException there is
		// thrown from this constructor.
		super(overlay.getUri(), createCacheFile(overlay), new DownloadUriTask.DownloadCallback()
		{
			@Override
			public void onError(TaskError error)
			{
				reportError(error);
			}
			@Override
			
			public void onCancel(Void v)
			{
				// A cancel from the download is passed to the element callback as onCancel,
				// despite the reportComplete name.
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
				File returnString = null;
				// A null path leaves returnString null and falls through to the "file not exists"
				// error.
				if (path != null){
					returnString = copyToOverlayCache(overlay,path); 
					// The cache copy is deleted only after copyToOverlayCache has finished reading
					// it.
					if (!NetworkManager.shouldKeepDownloadedFiles())
					{
						path.delete();
					}
				}
				
				// Success is judged by the copy existing on disk, not only by copyToOverlayCache
				// returning a file.
				if(returnString != null && returnString.exists()){
					if (callback != null){
						callback.onResult(overlay);
					}
				}
				else{
					final Exception err = new Exception("file not exists");
					if (callback != null){
						callback.onError(new TaskError(null, err));
					}
				}
    
			}
			

			public void reportError(TaskError error)
			{
				if (callback != null){
					callback.onError(error);
				}
			}

			public void reportComplete(Void v)
			{
				if (callback != null){
					callback.onCancel(v);
				}
			}

			public void reportProgress(ImmutableFraction progress)
			{
				if (callback != null){
					callback.onProgress(progress);
				}
			}


		});
		this.overlay = overlay;
		this.callback = callback;
	}

	private TextureCache.TextureRequest overlay;

	@Override
	public void run()
	{
		NetRequest request;
		// A cache hit reports success without any network request or cancel check.
		if (TextureCache.getInstance().isCached(overlay.getName())) {
			if (callback != null) {
				callback.onResult(overlay);
			}
			return;
		}
		if (isCancelled())
		{
			Log.debug("BC_LOG", "call mCallback.cancel()");
			if (callback != null)
			{
				callback.onCancel(null);
			}
			return;
		}
		try
		{
			request = buildRequest();
			String response = postRequest(request);
			// A null response means postRequest has already sent onCancel or onError, so nothing
			// more is reported here.
			if (response == null)
			{
				return;
			}
			final GetItemsResponse items = new GetItemsResponse(response);
			final NetworkManager.ResponseStatus status = items.getStatus();
			if (status != NetworkManager.ResponseStatus.OK)
			{
				// network response error
				Log.error("BC_LOG", "call mCallback.error");
				if (callback != null)
				{
					callback.onError(new TaskError(status, null));
				}
				return;
			}
			// Only the first item is used. With no items, uri keeps whatever value it had before
			// this loop.
			for (GetItemsResponse.Item item: items.getItems())
			{
				uri = item.getUri();
				break;
			}
			// Checked again so a cancel during the POST stops the task before the file download
			// starts.
			if (isCancelled())
			{
				Log.debug("BC_LOG", "call mCallback.cancel()");
				if (callback != null)
				{
					callback.onCancel(null);
				}
				return;
			}
			// The inherited download now uses the uri set above, and its outcome arrives through
			// the callback built in the constructor.
			super.run();
		} catch (Exception e) {
			Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
			if (callback != null) {
				callback.onError(new TaskError(null, e));
			}

		} finally {
			Log.debug("BC_LOG", "finally");
		}
	}



	/**
	 * For example, id 42 gives "Task_Overlay_42".
	 */
	public static String overlayTaskName(long overlayId) {
		return "Task_Overlay_"+Long.toString(overlayId);
	}

	@Override
	public long getTimestamp()
	{
		// The overlay id serves as the timestamp.
		return overlay.getId();
	}

	private String getServerUrl() {
		return NetworkManager.getOverlayUrl();
	}

	private NetRequest buildRequest() {
		NetRequest request = new NetRequest(getServerUrl());
		NetworkManager.addCommonParams(request);
		// Adds one "names" parameter for each dependency, so the parameter repeats when there are
		// several.
		for ( String name: overlay.getDependencies()) {
			request.addParam("names", name);
		}
		return request;
	}

	@SuppressWarnings("unused")
	private String postRequest(NetRequest param) {
		if (isCancelled()){
			if (callback != null){
				callback.onCancel(null);
			}
			return null;
		}
		String response = null;
		if (param == null) {
			if (callback != null){
				callback.onError(new TaskError(null, new RuntimeException("Input URLUtils is null")));
			}

			return null;
		} else {
			String url = param.getUrl();
			if (url == null) {
				if (callback != null){
					callback.onError(new TaskError(null, new RuntimeException("Bad post url")));
				}

				return null;
			} else {
				final StringBuilder builder = new StringBuilder();
				InputStream is = null;
				try {
					URL u = new URL(url);
					HttpURLConnection con = (HttpURLConnection) u.openConnection();
					con.setConnectTimeout(30 * 1000);
					con.setReadTimeout(30 * 1000);
					// This sets a JVM-wide system property on every call, not a setting of this
					// connection.
					System.setProperty("http.maxConnections", "10");
					if (isCancelled()){
						if (callback != null){
							callback.onCancel(null);
						}
						return null;
					}
					con.setRequestMethod("POST");
					con.setRequestProperty("User-Agent", "Mozilla/5.0");
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// Send post request
					con.setDoOutput(true);
					// The body is sent form-encoded, as set by the Content-Type header above.
					String paramString = param.getParamString();
					DataOutputStream wr;
					try {
						wr = new DataOutputStream(con.getOutputStream());
					} catch (UnknownHostException e) {
						onError(new TaskError(null,e));
						return null;
					}
					try {
						wr.writeBytes(paramString);
						wr.flush();
					} catch (IOException e) {
						con.disconnect();
						throw e;
					} finally {
						wr.close();
					}
					if (com.pf.common.android.DeveloperMode.isEnabled()) {
						Log.debug("BC_LOG", "YCP POST URL:" + param.buildUrl());
					}
					is = con.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(is, "utf-8"));
					String line;
					// readLine drops line terminators, so the lines are joined without separators;
					// a cancel stops the read early and is reported just below.
					while ((line = rd.readLine()) != null) {
						if (isCancelled()){
							break;
						}
						builder.append(line);
					}
					rd.close();
					if (isCancelled()){
						if (callback != null){
							callback.onCancel(null);
						}
						return null;
					}
					response = builder.toString();
				} catch (IOException e) {
					e.printStackTrace();
					if (callback != null){
						callback.onError(new TaskError(null, e));
					}

					return null;
				}
				finally {
					if(is!=null)
					{
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}


				}
				return response;
			}
		}
	}
}
