package com.torletro.you.pages;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMediaHelper {
    public enum MediaType {
        VOICE, VIDEO, BIG_IMG, SMALL_IMG, VIDEO_IMG
    }

    public interface UploadStateListener {
        public void onStart(UploadMediaHelper source);
        public void onSuccess(UploadMediaHelper source);
        public void onFail(UploadMediaHelper source);
        public void onFinish(UploadMediaHelper source);
    }

    private interface UploadCallback {
        void onProgress(MediaType mediaType, int progress);
        void onComplete(UploadTask task, boolean success);
    }

    public static class DoodleItem {
        public String path;
        public String thumb;
        public String color;

        /**
         * getString throws if a key is missing. Fields read before the failure keep their values,
         * and the rest stay null.
         */
        public DoodleItem(JSONObject obj) {
            try {
                path = obj.getString("path");
                thumb =obj.getString("thumb");
                color = obj.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns an empty string if building the JSON fails.
         */
        public String toJson() {
            String ret = "";
            JSONObject json = new JSONObject();
            try {
                json.put("path", path);
                json.put("thumb", thumb);
                json.put("color", color);
                ret = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
    };

    private static final String TAG = "UploadMediaHelperV2";

    /**
     * 10240 bytes per write step.
     */
    private static final int readBufSize = 1024 * 10;
    /**
     * Both arguments are equal, so this is 5242880 bytes, that is 5 * 1024 * 1024.
     */
    static final long maxChunkSize = Math.max(5242880L, 5242880L);

    final Semaphore videoSemaphore;
    final Semaphore imageSemaphore;
    final Semaphore voiceSemaphore;
    Semaphore bigImageSemaphore;
    Semaphore smallImageSemaphore;
    Semaphore videoImageSemaphore;
    Semaphore partSemaphore;
    private UploadUtils.MultipartInfo multipartInfo;
    private UploadUtils.MediaUploadInfo bigImgInfo;

    private class UploadTask extends AsyncTask<String, Integer, Boolean> {
        private MediaType mediaType = null;
        private byte[] buffer = null;
        private String filePath = null;
        private long contentLength = 0;
        private HttpURLConnection connection = null;
        private DataOutputStream output = null;

        private String eTag = null;

        private boolean uploadData() {
            UploadUtils.log("Upload Performance", "U.2 do_upload(); ======== start");

            UploadUtils.log(TAG, "[do_upload]: ==== start");
            boolean success = false;
            // Starts as a failure code, so the result stays false when there is no connection or
            // reading the response code throws.
            int responseCode = 400;

            if (output == null) {
                return success;
            }

            try {
                UploadUtils.log("Upload Performance", "U.2 upload data ======== start");
                // With no buffer, the data is streamed from filePath up to contentLength bytes.
                // Otherwise the in-memory buffer is sent in the same 10240-byte steps.
                if (buffer == null) {
                    FileInputStream inputStream = new FileInputStream(filePath);
                    long size = 0;
                    byte[] dataBuf = new byte[readBufSize];
                    int count = 0;
                    // The loop is bounded by contentLength, not by end of file; it ends early only
                    // when read() returns -1, and then the method still goes on to ask for a
                    // response code.
                    while (size < contentLength) {
                        long step = contentLength - size;
                        if (step > readBufSize) {
                            step = readBufSize;
                        }
                        if ((count = inputStream.read(dataBuf)) != -1) {
                            if (count != step) {
                                Log.w(TAG, "write: " + count + " vs " + step);
                            }
                            // Always writes step bytes rather than count, so the bytes sent per
                            // pass follow contentLength, not what the read returned.
                            output.write(dataBuf, 0, (int) step);
                            // Cancellation is checked after each chunk and raised as a
                            // SocketException, so it takes the same catch path and the finally
                            // block still closes the stream and asks for a response code.
                            if (isCancelled()) {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                throw new SocketException("connection abort !!!");
                            }
                            size += step;
                            // The product is computed in long, so large files do not overflow int.
                            // For example, contentLength 25600 after two 10240-byte steps gives
                            // 100*20480/25600 = 80.
                            publishProgress((int)(100*size/contentLength));
                        } else {
                            Log.e(TAG, "inputStream.read() read fail");
                            break;
                        }
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                else
                {
                    long size = 0;
                    while (size < buffer.length) {
                        long step = buffer.length - size;
                        if (step > readBufSize) {
                            step = readBufSize;
                        }
                        output.write(buffer, (int)size, (int)step);
                        if (isCancelled()) {
                            throw new SocketException("connection abort !!!");
                        }
                        size += step;
                        publishProgress((int)(100*size/buffer.length));
                    }
                }
                output.flush();


            } catch (SocketException e) {
                e.printStackTrace();
                UploadUtils.logError(TAG, "[do_upload] SocketException =", e.getMessage());
            } catch (EOFException e) {
                e.printStackTrace();
                UploadUtils.logError(TAG, "[do_upload] EOFException =", e.getMessage());
            } catch (SSLException e) {
                e.printStackTrace();
                UploadUtils.logError(TAG, "[do_upload] SSLException =", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                UploadUtils.logError(TAG, "[do_upload] IOException =", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                UploadUtils.logError(TAG, "[do_upload] Exception =", e.getMessage());
            } finally {
                UploadUtils.log(TAG, "[do_upload] ======== finally");
                try {
                    // The request body is closed before getResponseCode(), and the connection is
                    // disconnected only after it.
                    if (output != null) {
                        output.close();
                    }
                    UploadUtils.log(TAG, "[do_upload] ======== mOut.close()");

                    if (connection != null) {
                        responseCode = connection.getResponseCode();
                    }
                    UploadUtils.log(TAG, "[do_upload] ======== mConn.getResponseCode()");
                } catch (EOFException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[do_upload] finally EOFException =", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[do_upload] finally IOException =", e.getMessage());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[do_upload] finally IllegalStateException =", e.getMessage());
                }
                if (connection != null) {
                    connection.disconnect();
                }
                UploadUtils.log(TAG, "[do_upload] ======== mConn.disconnect()");


                // Success needs both HTTP 200 and an ETag header; the first ETag value is kept in
                // eTag.
                if (responseCode == 200) {
                    Map<String, List<String>> map = connection.getHeaderFields();
                    List<String> etagList = map.get("ETag");
                    if (etagList.size() >= 1) {
                        eTag = etagList.get(0);
                        success = true;
                        UploadUtils.log(TAG, "[do_upload]: ==== done !!!! success");
                    }
                }
                // Clearing these makes a second call on the same task return false at the output
                // null check.
                connection = null;
                output = null;

                UploadUtils.log(TAG, "[do_upload]: ==== done #### responseCode = " + responseCode);
                UploadUtils.log("Upload Performance", "U.2 upload data ======== end");
            }

            UploadUtils.log("Upload Performance", "U.2 do_upload(); ======== end");
            return success;
        }

        /**
         * && binds tighter than ?:, so this reads (VIDEO && multipartInfo != null) ?
         * multipartEnabled : false.
         */
        private boolean isMultiPartVideo() {
            return mediaType == MediaType.VIDEO &&
                   multipartInfo != null ?
                   multipartInfo.multipartEnabled :
                   false;
        }

        // Overall percentage of all multipart parts uploaded so far
        private int getProgress() {
            switch (mediaType) {
                case VIDEO:
                    long uploaded = 0;
                    long total = 0;
                    // Parts are numbered from 1 to partCount() inclusive.
                    for (int i = 1; i <= multipartInfo.partCount(); i++) {
                        UploadUtils.MultipartInfo.PartInfo partInfo = multipartInfo.getPart(i);
                        assert partInfo != null;
                        if (partInfo != null) {
                            uploaded += partInfo.getUploaded();
                            total += partInfo.size;
                        }
                    }
                    // When total is 0 this falls through to default and returns 0, which avoids
                    // dividing by zero. For example, parts of 5242880 and 1048576 bytes with the
                    // first done give 524288000/6291456 = 83.
                    if (total > 0) {
                        return (int)(uploaded * 100 / total);
                    }
                default:
                    return 0;
            }
        }

        private boolean uploadMultiPart() {
            UploadUtils.log("Upload Performance", "U.2 do_uploadMultiPart(); ======== start");
            UploadUtils.log(TAG, "[do_uploadMultiPart]: ==== start");

            // Only unfinished parts get a new thread, and their uploaded count is reset to 0 so
            // progress restarts for them. Finished parts are left as they are.
            for (int i = 1; i <= multipartInfo.partCount(); i++) {
                UploadUtils.MultipartInfo.PartInfo partInfo = multipartInfo.getPart(i);
                if (partInfo != null) {
                    if (!partInfo.finished) {
                        partInfo.running = false;
                        partInfo.setUploaded(0L);
                        Thread thread = new Thread(new UploadDataRunnable(partInfo));
                        thread.start();
                    } else {
                        UploadUtils.log(TAG, String.format("[do_uploadMultiPart]: task(%d) is already successfully", i));
                    }
                }
            }

            publishProgress(getProgress());
            // Polls every 100 ms. An interrupt is swallowed and the loop goes on, so this returns
            // only once allDone() is true.
            while (!multipartInfo.allDone()) {
                try {
                    Thread.sleep(100);
                    publishProgress(getProgress());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            boolean success = multipartInfo.success();

            UploadUtils.log("Upload Performance", "U.2 do_uploadMultiPart(); result = " + success);
            UploadUtils.log("Upload Performance", "U.2 do_uploadMultiPart(); ======== end");
            return success;
        }

    }
}
