package com.torletro.you.pages;
import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one connection, output stream and semaphore gate per media kind, so upload tasks on an
 * Executor can wait until their media is prepared and their connection is open.
 */
public class UploadMediaHelper {
	private static final String TAG = "UploadMediaHelperV2";
	private static final String TAG2 = "Upload Performance";
	private Executor executor;
	private UploadUtils.UploadInfo imageInfo;
	private UploadUtils.UploadInfo bigImgInfo;
	private UploadUtils.UploadInfo voiceInfo;
	private UploadUtils.UploadInfo videoInfo;
	private String imagePath;
	private String albumId2;
	private String voicePath;
	private UploadUtils.VideoUploadInfo multipartInfo;
	private String uploadUrl;
	private HttpURLConnection voiceConnection;
	private DataOutputStream bigImageStream;
	private HttpURLConnection videoConnection;
	private DataOutputStream smallImageStream;
	private HttpURLConnection smallImgConn;
	private DataOutputStream smallImgOut;
	private HttpURLConnection bigImgConnection;
	private DataOutputStream bigImgOut;
	final Semaphore voiceSemaphore;
	final Semaphore videoSemaphore;
	final Semaphore imageSemaphore;
	Semaphore bigImageSemaphore;
	Semaphore bigImgSemaphore;
	Semaphore connSmallSync;
	Semaphore bigImgConnSemaphore;
	Semaphore bigImageDoneSemaphore;
	private int completedSteps;
	public static class DoodleItem {
		public String path;
		public String thumb;
		public String color;
		
		/**
		 * If a key is missing, parsing stops at that key and the fields after it stay null.
		 */
		public DoodleItem(JSONObject json) {
			try {path = json.getString("path");
			thumb = json.getString("thumb");
			color = json.getString("color");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Returns an empty string if building the JSON fails.
		 */
		public String toJson() {
			String jsonStr = "";
			JSONObject json = new JSONObject();
			try {
				json.put("path", path);
				json.put("thumb", thumb);
				json.put("color", color);
				jsonStr = json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonStr;
		}
	}
	
	public interface UploadStateListener {
		void onStart(UploadMediaHelper helper);
		void onSuccess(UploadMediaHelper helper);
		void onFail(UploadMediaHelper helper);
		void onFinish(UploadMediaHelper helper);
	}
	
	private interface UploadCallback {
		void onProgress(MediaType type, int percent);
		void onComplete(UploadTask task, boolean success);
	}
	
	public enum MediaType {
		VOICE,
		VIDEO,
		BIG_IMG,
		SMALL_IMG,
		VIDEO_IMG
	}
	
	static final long maxChunkSize = Math.max(5242880L, 5242880L);
	/**
	 * Only VIDEO splits into chunks, and only when info has data or a non-empty parts list. Every
	 * other case counts as one chunk.
	 */
	private long chunkCount(MediaType type, UploadUtils.UploadInfo info) {
		if (!(info == null || (info.data == null && (info.parts == null || info.parts.isEmpty())))) {
			long size = info.fileSize;
			switch (type) {
			case VIDEO:
				// A 12582912-byte file gives 12582912 / 5242880 = 2.4, which rounds up to 3
				// chunks. An exact multiple adds no extra chunk.
				return  (long)Math.ceil(size / (double)maxChunkSize);
			}
		}
		return 1;
	}
	
	/**
	 * Returns null when data is null or the MD5 digest is unavailable. The log records how long
	 * hashing took.
	 */
	private String computeMd5(byte[] data) {
		if (data != null) {
			long t1 = System.currentTimeMillis();
			String md5 = null;
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(data);
				md5 = toHex(md.digest());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			long t2 = System.currentTimeMillis();
			UploadUtils.log(TAG2, "******* getMD5(len=" + data.length + ") = "+(t2-t1)+" ms");
			return md5;
		}
		return null;
	}
	
	/**
	 * Reads in 1 KB blocks so the whole file is never held in memory. A missing file, a read error
	 * or a missing digest all give null instead of throwing.
	 */
	private String computeFileMd5(String filePath) {
		String md5 = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				md.update(buf, 0, len);
			}
			md5 = toHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			// no digest available: the hash stays null
		} catch (FileNotFoundException e) {
			// missing file: the hash stays null
		} catch (IOException e) {
			// read failure: the hash stays null
		} finally {
			// The stream is closed on every path, including after a failed read.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return md5;
	}
	private static String toHex(byte[] bytes) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF keeps negative bytes from sign-extending, so byte -1 becomes "ff"
			// and not "ffffffff".
			String hex = Integer.toHexString(bytes[i] & (0xFF));
			// Single digits are zero-padded, so 0x0A becomes "0a" and a 16-byte MD5 always gives
			// 32 lowercase hex characters.
			if (hex.length() == 1) {
				ret.append('0');
			}
			ret.append(hex);
		}
		return ret.toString();
	}

	/** background task to upload media */
	private class UploadTask extends AsyncTask<String, Integer, Boolean> {
		private MediaType mediaType = null;
		private byte[] buffer = null;
		private String filePath = null;
		private long contentLength = 0;
		private HttpURLConnection connection = null;
		private DataOutputStream output = null;
		private String eTag = null;
		private UploadCallback callback = null;
		
		public UploadTask(MediaType type) {
			mediaType = type;
		}
		
		/**
		 * Only used for logging. VIDEO and VIDEO_IMG both map to "unknown".
		 */
		private String getTypeName() {
			
			String name = "";
			switch (mediaType) {
			case VOICE:
				name = "voice";
				break;
			case BIG_IMG:
				name = "big";
				break;
			case SMALL_IMG:
				name = "small";
				break;
			default:
				name = "unknown";
				break;
			}
			return name;
		}
		@Override
		protected Boolean doInBackground(String... arg0) {
			UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== start");
			String threadName;
			switch (mediaType) {
			case VOICE:
				threadName = "Upload_Voice_Thread";
				try {
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== enter ");
					// Taking one permit and handing it straight back makes the semaphore a gate.
					// The task blocks until preparation has released a permit, and every later
					// waiter still gets through.
					voiceSemaphore.acquire(1);
					voiceSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== leave ");
					// A task builds its own connection when no connection gate exists or when
					// completedSteps is above zero, which is logged as a fail count. Otherwise it
					// waits on the gate for a connection opened elsewhere.
					if (bigImageSemaphore == null || completedSteps > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (voice) !!!");
						if (completedSteps > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + completedSteps);
						}
						if (!buildConnection2(voicePath, MediaType.VOICE)) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (voice) !!! === Fail ###");
							return false;	
						}
					}
					// Returning false here, like every other early return in this method, skips
					// callback.onComplete.
					if (voiceInfo == null || voiceInfo.data == null) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== byteArr in VoiceUploadMedia is null");
						return false;
					}
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVoiceSync.acquire(1) + release(1) ==== enter ");
					bigImageSemaphore.acquire(1);
					bigImageSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVoiceSync.acquire(1) + release(1) ==== leave ");
					connection = voiceConnection;
					output = bigImageStream;
					buffer = voiceInfo.data;
				} catch (InterruptedException e) {
					e.printStackTrace();
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync or smfConnVoiceSync .acquire(1) + release(1) ==== fail !!!! ");
					return false;
				}
				
				break;
			case VIDEO:
				try {
					threadName = "Upload_Video_Thread";
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
					videoSemaphore.acquire(1);
					videoSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
					if (bigImgSemaphore == null || completedSteps > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (Video) !!!");
						if (completedSteps > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + completedSteps);
						}
						// multipart uploads need no connection here
						if (!multipartInfo.multipart) {
							// A single-part video is sent to the URL of part 1.
							UploadUtils.VideoUploadInfo.UploadPart part = multipartInfo.getPart(1);
							if (part == null || !buildConnection2(part.url, MediaType.VIDEO)){
								UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (video) !!! === Fail ###");
								return false;	
							}
						}
					}
					// Multipart video takes only the data buffer. It neither waits on the
					// connection gate nor takes a connection or stream, because the chunked path
					// does not use them.
					if (multipartInfo.multipart) {
						buffer = videoInfo.data;
					} else {
						UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== enter ");
						bigImgSemaphore.acquire(1);
						bigImgSemaphore.release(1);
						UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== leave ");
						connection = videoConnection;
						output = smallImageStream;
						buffer = videoInfo.data;
					}
					filePath = videoInfo.parts;
					contentLength  = videoInfo.fileSize;
				} catch (InterruptedException e) {
					e.printStackTrace();
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
					return false;
				}
				break;
			case BIG_IMG:
				threadName = "Upload_Big_Thread";
				try {
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== enter ");
					// BIG_IMG and SMALL_IMG wait on the same photo-prepared gate, so both start
					// once that one permit is released.
					imageSemaphore.acquire(1);
					imageSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== leave ");
					if (bigImgConnSemaphore == null || completedSteps > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (big) !!!");
						if (completedSteps > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + completedSteps);
						}
						if (!buildConnection2(albumId2, MediaType.BIG_IMG)) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (big) !!! === Fail ###");
							return false;	
						}
					}
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnBigSync.acquire(1) + release(1) ==== enter ");
					bigImgConnSemaphore.acquire(1);
					bigImgConnSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnBigSync.acquire(1) + release(1) ==== leave ");
					connection = bigImgConnection;
					output = bigImgOut;
					// If bigImgInfo carries no data, buffer stays null.
					if (bigImgInfo != null && bigImgInfo.data != null) {
						buffer = bigImgInfo.data;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync or smfConnBigSync .acquire(1) + release(1) (big) ==== fail !!!! ");
					return false;
				}
				break;
			case SMALL_IMG:
				threadName = "Upload_Small_Thread";
				try {
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== enter ");
					imageSemaphore.acquire(1);
					imageSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (smal) ==== leave ");
					if (connSmallSync == null || completedSteps > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (small) !!!");
						if (completedSteps > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + completedSteps);
						}
						if (!buildConnection2(imagePath, MediaType.SMALL_IMG)) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (smal) !!! === Fail ###");
							return false;	
						}
					}
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnSmallSync.acquire(1) + release(1) ==== enter ");
					connSmallSync.acquire(1);
					connSmallSync.release(1);
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnSmallSync.acquire(1) + release(1) ==== leave ");
					connection = smallImgConn;
					output = smallImgOut;
					if (imageInfo != null && imageInfo.data != null) {
						buffer = imageInfo.data;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync or smfConnSmallSync .acquire(1) + release(1) (smal) ==== fail !!!! ");
					return false;
				}
				break;
			case VIDEO_IMG:
				threadName = "Upload_Small_Thread";
				try {
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
					// The video thumbnail waits on the video-prepared gate, not the photo gate.
					videoSemaphore.acquire(1);
					videoSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
					if (bigImageDoneSemaphore == null || completedSteps > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (small) !!!");
						if (completedSteps > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + completedSteps);
						}
						if (!buildConnection2(imagePath, MediaType.VIDEO_IMG)) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (smal) !!! === Fail ###");
							return false;	
						}
					}
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== enter ");
					bigImageDoneSemaphore.acquire(1);
					bigImageDoneSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== leave ");
					connection = smallImgConn;
					output = smallImgOut;
					buffer = imageInfo.data ;
				} catch (InterruptedException e) {
					e.printStackTrace();
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
					return false;
				}
				break;
				
		    default:
			    UploadUtils.log(TAG, "[UploadTask.doInBackground]: MediaType unknown ==== return fail");
			    return false;
		    }
			UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== upload "+getTypeName());
			// Renaming the current thread lasts beyond this task, because AsyncTask reuses its
			// pool threads.
			Thread.currentThread().setName(threadName);
			boolean success = false;
			// Chunked uploads use uploadChunks. A whole upload needs the output stream chosen
			// above, and fails without it.
			if (isChunked()) {
				success = uploadChunks();
			} else {
				if (output == null) {
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== done #### mOut == null");
					success = false;
				} else
					success = uploadWhole();
			}
			UploadUtils.log(TAG2, "U.3 UploadTask.doInBackground()==> callback.onComplete(); ======== start");
			// The listener runs on the worker thread before this method returns, and so before
			// onPostExecute.
			callback.onComplete(this, success);
			UploadUtils.log(TAG2, "U.3 UploadTask.doInBackground()==> callback.onComplete(); ======== end");
			UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== done !!! success = "+success);
			return success;
		}
		
		/**
		 * Runs on the UI thread. Only the first progress value is passed on.
		 */
		@Override 
		protected void onProgressUpdate(Integer... progress) {
			if (callback != null) {
				callback.onProgress(mediaType, progress[0]);
			}
		}

		private void setCallback(UploadCallback callback) {
			this.callback = callback;
		}
	
	}
}
