package com.torletro.you.pages;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMediaHelper {

	public enum MediaType {
		VOICE,
		VIDEO,
		BIG_IMG,
		SMALL_IMG,
		VIDEO_IMG
	}

	public enum FailReason {
		FAIL_NONE,
		FAIL_VOICE_UPLOAD,
		FAIL_VOICE_COMPLETE,
		FAIL_VIDEO_UPLOAD,
		FAIL_VIDEO_COMPLETE,
		FAIL_SMALL_UPLOAD,
		FAIL_SMALL_COMPLETE,
		FAIL_BIG_UPLOAD,
		FAIL_BIG_UPDATE,
		FAIL_BIG_COMPLETE
	}

	public interface UploadStateListener {
		public void onStart(final UploadMediaHelper uploadMediaHelper);

		public void onSuccess(final UploadMediaHelper uploadMediaHelper);

		public void onFail(final UploadMediaHelper uploadMediaHelper);

		public void onFinish(final UploadMediaHelper uploadMediaHelper);
	}

	private interface UploadCallback {
		public void onProgress(MediaType type, int progress);

		public void onComplete(UploadTask task, boolean isBigImage);
	}

	public static class DoodleItem {
		public String path;
		public String thumb;
		public String color;

		/**
		 * Keys are read in order. A missing key leaves that field and any later ones null.
		 */
		public DoodleItem(JSONObject jsonObject) {
			try {
				path = jsonObject.getString("path");
				thumb = jsonObject.getString("thumb");
				color = jsonObject.getString("color");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Returns an empty string if building the JSON fails.
		 */
		public String toJson() {
			String jsonStr = "";
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("path", path);
				jsonObject.put("thumb", thumb);
				jsonObject.put("color", color);
				jsonStr = jsonObject.toString();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			return jsonStr;
		}
	}

	// 5 MB
	static final long maxChunkSize = Math.max(5242880L, 5242880L);
	final Semaphore videoSemaphore;
	final Semaphore voiceSemaphore;
	Semaphore bigImgSemaphore;
	Semaphore connSmallSync;

	Semaphore bigImgConnSemaphore;
	Semaphore bigImageDoneSemaphore;

	private String uploadUrl;
	private Date endTime;
	private String bigImageUrl;

	private UploadUtils.MediaUploadInfo bigImgInfo;


	private class UploadTask extends AsyncTask {
		private byte[] buffer = null;
		private String filePath = null;
		private long contentLength = 0;
		private HttpURLConnection connection = null;
		private DataOutputStream output = null;
		private String eTag = null;

		// Single Part Uploading Task
		private class UploadDataRunnable implements Runnable {
			private UploadUtils.MultipartInfo.PartInfo task = null;

			public UploadDataRunnable(UploadUtils.MultipartInfo.PartInfo part) {
				this.task = part;
			}

			@Override
			public void run() {
				UploadUtils.log("Upload Performance", "U.2 upload data thread ======== start");
				// A null part returns at once and leaves no state changed.
				if (task == null) {
					return;
				} else {
					UploadUtils.log("Upload Performance", "Running task index = " + task.index);
				}
				boolean isSucceeded = false;

				if (buildSinglePartConnection(this.task.mediaType, this.task.index)
						&& task.output != null) {

				} else {
					UploadUtils.log("Upload Performance", "Error!! buildSinglePartConnection failed");
					return;
				}

				// Stays 400 unless a response code is actually read, so any path that never
				// reaches the server counts as a failure.
				int responseCode = 400;

				try {
					UploadUtils.log("Upload Performance", "U.2 upload data thread ======== start uploading");
					FileInputStream inputStream = new FileInputStream(filePath);
					// Starts reading at this part's byte offset in the file, so each part sends
					// only its own slice.
					inputStream.skip(task.offset);

					// upload data
					int bufferSize = 1024 * 10;
					byte[] buffer = new byte[bufferSize];

					long writeSize = 0;
					int read;

					while (task.getUploaded() < task.length) {
						writeSize = task.getUploaded();
						// Each pass sends at most one buffer and never more than the bytes left in
						// this part; for a 25,000-byte part with 20,480 already sent, writeSize is
						// 4,520.
						writeSize = Math.min((task.length - writeSize), bufferSize);
						read = inputStream.read(buffer);
						if (read == -1) {
							Log.e("UploadMediaHelperV2", "inputStream.read() read fail");
							break;
						}
						if (read != writeSize) {
							Log.w("UploadMediaHelperV2", "write: " + read + " vs " + writeSize);
						}
						this.task.output.write(buffer, 0, (int) writeSize);

						// Cancellation is checked after every buffer. Throwing SocketException
						// sends it through the same catch and finally path, so the stream and
						// connection are still closed.
						if (isCancelled()) {
							if (inputStream != null) {
								inputStream.close();
							}
							throw new SocketException("connection abort !!!");
						}
						// Progress counts writeSize rather than read, so the loop ends exactly at
						// task.length.
						this.task.setUploaded(writeSize + this.task.getUploaded());
					}
					if (inputStream != null) {
						inputStream.close();
					}

					this.task.output.flush();
				} catch (SocketException se) {
					se.printStackTrace();
					UploadUtils.logError("UploadMediaHelperV2", "[UploadDataRunnable] SocketException =", se.getMessage());
				} catch (EOFException eof) {
					eof.printStackTrace();
					UploadUtils.logError("UploadMediaHelperV2", "[UploadDataRunnable] EOFException =", eof.getMessage());
				} catch (SSLException ssle) {
					ssle.printStackTrace();
					UploadUtils.logError("UploadMediaHelperV2", "[UploadDataRunnable] SSLException =", ssle.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					UploadUtils.logError("UploadMediaHelperV2", "[UploadDataRunnable] IOException =", e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					UploadUtils.logError("UploadMediaHelperV2", "[UploadDataRunnable] Exception =", e.getMessage());

				} finally {
					UploadUtils.log("Upload Performance", "U.2 upload data ======== finally: task(" + task.index +")");
					// The body stream is closed before getResponseCode(), which waits for the
					// server's reply to the finished body.
					try {
						if (task.output != null) {
							task.output.close();
						}
						UploadUtils.log("Upload Performance", "U.2 upload data ======== " + "outputStream.close()");
						if (task.connection != null) {
							responseCode = task.connection.getResponseCode();
						}
						UploadUtils.log("Upload Performance", "U.2 upload data ======== " + "connection.getResponseCode()");
					} catch (EOFException eof) {
						eof.printStackTrace();
						UploadUtils.logError("UploadMediaHelperV2", "[UploadDataRunnable] finally EOFException =", eof.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						UploadUtils.logError("UploadMediaHelperV2", "[UploadDataRunnable] finally IOException =", e.getMessage());
					}

					if (task.connection != null) {
						task.connection.disconnect();
					}
					UploadUtils.log("Upload Performance", "U.2 upload data ======== " + "connection.disconnect()");

					// A part succeeds only with a 200 response carrying at least one ETag. The
					// first ETag is stored in the enclosing UploadTask.
					if (responseCode == 200) {
						List<String> etagList = (List<String>) task.connection.getHeaderFields().get("ETag");
						if (etagList.size() >= 1) {
							eTag = etagList.get(0);
							UploadUtils.log("UploadMediaHelperV2", "[UploadDataRunnable]: ==== done !!!! success: task(" + task.index + ")");
							isSucceeded = true;
						}
					}
					// Drops this part's connection and stream so later code never reuses a
					// disconnected handle.
					task.connection = null;
					task.output = null;
					UploadUtils.log("UploadMediaHelperV2", "[UploadDataRunnable]: ==== done #### responseCode = " + responseCode);
					UploadUtils.log("Upload Performance", "U.2 upload data ======== end: task(" + task.index +")");
				}

				// succeeded is set before finished, so a reader that sees finished also sees the
				// final result.
				task.succeeded = isSucceeded;
				task.finished = true;
			}
		}
	}
}
