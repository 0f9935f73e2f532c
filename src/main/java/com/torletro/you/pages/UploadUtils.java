/*
 * Collects the shared pieces of a staged media upload. UploadInfo carries a file's metadata and
 * round-trips it through JSON. MultipartInfo tracks the parts of a chunked upload, with per-part
 * flags that other threads can read, and saves and restores that progress as JSON. Static helpers
 * read a file, hash bytes with MD5 and build the JSON payload strings. Every payload builder
 * starts from one private base object and returns "{}" on a JSONException. The four log methods
 * all write to one "SendPhoto" channel with the tag in front.
 */
package com.torletro.you.pages;

import com.torletro.you.utility.ULogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared pieces of the three-step media upload: the results of each step, what is known of a file
 * being uploaded (its bytes, size, MD5), the parts of a chunked upload, the JSON payloads of the
 * complete step, and the upload log.
 */
public class UploadUtils {

    /**
     * Each value names a step (1 to 3) and its outcome; failures of steps 2 and 3 are split by the
     * kind of media that failed.
     */
    public enum UploadResultType {
        STEP_1_SUCCESS, STEP_1_FAIL,
        STEP_2_SUCCESS, STEP_2_SMALL_FAIL, STEP_2_VOICE_FAIL, STEP_2_VIDEO_FAIL,
        STEP_3_SUCCESS, STEP_3_SMALL_FAIL, STEP_3_BIG_FAIL, STEP_3_VOICE_FAIL, STEP_3_VIDEO_FAIL
    }

    /**
     * A file to upload. data holds its bytes when it is sent in one piece; parts names the file
     * that is read part by part.
     */
    public static class UploadInfo {
        public byte[] data;
        public String path;
        public String name;
        public String fileName;
        public String displayName;
        public String fileKey;
        public String md5;
        public String parts;
        public int width;
        public int height;
        public long fileSize;

        public UploadInfo() {
        }

        /**
         * Reads the keys that toJson writes. A missing string key becomes null and a missing
         * number becomes 0. Because org.json drops a key when put with a null value, a null field
         * saved by toJson comes back as null here.
         */
        public UploadInfo(JSONObject o) {
            path = o.optString("path", null);
            name = o.optString("name", null);
            fileName = o.optString("fileName", null);
            displayName = o.optString("displayName", null);
            fileKey = o.optString("fileKey", null);
            md5 = o.optString("md5", null);
            parts = o.optString("parts", null);
            width = o.optInt("width");
            height = o.optInt("height");
            fileSize = o.optLong("fileSize");
        }

        /**
         * The JSONException is swallowed, so the object keeps whatever was put before a failure.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("path", path).put("name", name).put("fileName", fileName)
                        .put("displayName", displayName).put("fileKey", fileKey).put("md5", md5).put("parts", parts)
                        .put("width", width).put("height", height).put("fileSize", fileSize);
            } catch (JSONException ignored) {
            }
            return o;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * An UploadInfo as kept in a resume context.
     */
    public static class MediaUploadInfo extends UploadInfo {
        public MediaUploadInfo() {
        }

        public MediaUploadInfo(JSONObject o) {
            super(o);
        }
    }

    /**
     * The parts of a chunked (video) upload: each part has its upload URL, offset and length, and
     * how much of it is sent.
     */
    public static class MultipartInfo {

        /**
         * finished, running and succeeded are volatile so that a flag set by an upload thread is
         * seen by the thread checking progress. uploaded is read and written only under the part's
         * own lock.
         */
        public static class PartInfo {
            public final UploadMediaHelper.MediaType mediaType;
            public final int index;
            public final String url;
            public final long size;
            public final long length;
            public final long offset;
            public volatile boolean finished;
            public volatile boolean running;
            public volatile boolean succeeded;
            public String eTag;
            public java.net.HttpURLConnection connection;
            public java.io.DataOutputStream output;
            private long uploaded;

            public PartInfo(UploadMediaHelper.MediaType mediaType, int index, String url, long size, long offset, boolean finished) {
                this.mediaType = mediaType;
                this.index = index;
                this.url = url;
                this.size = size;
                // In this constructor length always equals size.
                this.length = size;
                this.offset = offset;
                this.finished = finished;
            }

            public synchronized long getUploaded() {
                return uploaded;
            }

            public synchronized void setUploaded(long uploaded) {
                this.uploaded = uploaded;
            }
        }

        public long partCount;
        public boolean multipartEnabled;
        public boolean isCompleted;
        private final List<PartInfo> parts = new ArrayList<>();

        public MultipartInfo() {
        }

        /**
         * Restores what toJsonString saved. Each part comes back as VIDEO, with no connection and
         * nothing uploaded.
         */
        public MultipartInfo(JSONObject o) {
            partCount = o.optLong("partCount");
            multipartEnabled = o.optBoolean("multipartEnabled");
            isCompleted = o.optBoolean("isCompleted");
            JSONArray saved = o.optJSONArray("parts");
            for (int i = 0; saved != null && i < saved.length(); i++) {
                JSONObject p = saved.optJSONObject(i);
                PartInfo part = new PartInfo(UploadMediaHelper.MediaType.VIDEO, p.optInt("index"), p.optString("url"),
                        p.optLong("size"), p.optLong("offset"), p.optBoolean("done"));
                // A part was saved as done only when it had finished and succeeded, so a restored
                // done part counts as succeeded in success().
                part.succeeded = part.finished;
                parts.add(part);
            }
        }

        /**
         * Counts the parts in the list and does not read the partCount field, so the two can
         * differ.
         */
        public long partCount() {
            return parts.size();
        }

        public synchronized void addChunk(UploadMediaHelper.MediaType type, int index, String url, long size, long offset, boolean finished) {
            parts.add(new PartInfo(type, index, url, size, offset, finished));
        }

        /**
         * The part with the 1-based index, or null.
         */
        public synchronized PartInfo getPart(int index) {
            // Parts are matched first by their stored index, so parts added out of order are still
            // found. Only when no index matches is the position index-1 used; for example,
            // getPart(2) then returns the second part added.
            for (PartInfo p : parts) {
                if (p.index == index) return p;
            }
            return index >= 1 && index <= parts.size() ? parts.get(index - 1) : null;
        }

        /**
         * Returns true for an empty list.
         */
        public synchronized boolean allDone() {
            for (PartInfo p : parts) {
                if (!p.finished) return false;
            }
            return true;
        }

        public synchronized boolean success() {
            for (PartInfo p : parts) {
                if (!p.succeeded) return false;
            }
            // An empty list returns false here, so an upload with no parts is never reported as a
            // success even though allDone() is true for it.
            return !parts.isEmpty();
        }

        /**
         * Unlike release(), this also clears isCompleted; partCount and multipartEnabled are kept
         * by both.
         */
        public synchronized void reset() {
            parts.clear();
            isCompleted = false;
        }

        public synchronized void release() {
            parts.clear();
        }

        public String toJsonString() {
            JSONObject o = new JSONObject();
            try {
                o.put("partCount", partCount).put("multipartEnabled", multipartEnabled)
                        .put("isCompleted", isCompleted);
                // A part is kept as done only when it was sent successfully: a resumed upload
                // sends the others again.
                JSONArray saved = new JSONArray();
                // Locks on the same object as addChunk, reset and release, so the list cannot
                // change while it is being written out.
                synchronized (this) {
                    for (PartInfo p : parts) {
                        saved.put(new JSONObject().put("index", p.index).put("url", p.url).put("size", p.size)
                                .put("offset", p.offset).put("done", p.finished && p.succeeded));
                    }
                }
                o.put("parts", saved);
            } catch (JSONException ignored) {
            }
            return o.toString();
        }
    }

    /**
     * The buffer is sized from the file's length at the start. Returns null when the file can't be
     * opened or read, and logs the path and error.
     */
    public static byte[] readFile(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            // A read may return fewer bytes than asked for, so the loop moves the offset on until
            // the buffer is full or the stream ends. If the file shrinks, the tail of the buffer
            // stays zero.
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) off += n;
        } catch (IOException e) {
            logError("UploadUtils", "[readFile] " + path, e.toString());
            return null;
        }
        return data;
    }

    /**
     * Returns 32 lowercase hex characters, two for each digest byte, or "" on any exception.
     */
    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            // %02x keeps the leading zero and prints a negative byte unsigned: 0x0a gives "0a" and
            // -1 gives "ff".
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The file that is read for the upload of the file at the path: the file itself, by its
     * absolute path.
     */
    public static String getFileKey(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * The tag of a big image: the original's path and the uploaded copy's path, hashed.
     */
    public static String computeKey(String originalPath, String uploadPath) {
        // The two paths are joined with "|" and hashed as bytes in the platform's default charset;
        // for example, "/a.jpg" and "/b.jpg" give the MD5 of "/a.jpg|/b.jpg".
        return md5((originalPath + "|" + uploadPath).getBytes());
    }

    /**
     * The fallback that every build method returns when putting a value fails.
     */
    public static String emptyPayload() {
        return "{}";
    }

    /**
     * Sets path and url, and with a non-null info also its width, height, md5 and fileName. A null
     * path or url leaves its key out, because org.json removes a key put with null.
     */
    private static JSONObject payload(UploadInfo info, String path, String url) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("path", path);
        o.put("url", url);
        if (info != null) {
            o.put("width", info.width).put("height", info.height).put("md5", info.md5).put("fileName", info.fileName);
        }
        return o;
    }

    public static String buildMediaInfo(UploadInfo info, String audioPath, String url) {
        try {
            // No path is passed, so the payload has no "path" key; the audio file goes under
            // "audioPath" instead.
            return payload(info, null, url).put("audioPath", audioPath).toString();
        } catch (JSONException e) {
            return emptyPayload();
        }
    }

    public static String buildBigInfo(UploadInfo info, String path, String url, String tag, String doodleColor) {
        try {
            return payload(info, path, url).put("tag", tag).put("doodleColor", doodleColor).toString();
        } catch (JSONException e) {
            return emptyPayload();
        }
    }

    public static String buildVoiceInfo(UploadInfo info, String path, String url, String length, String kind) {
        try {
            return payload(info, path, url).put("length", length).put("kind", kind).toString();
        } catch (JSONException e) {
            return emptyPayload();
        }
    }

    public static String buildVideoInfo(UploadInfo info, String thumbId, String url, String length, String kind, long trimIn, long trimOut) {
        try {
            // trimIn and trimOut are longs, so they are always written, even when 0.
            return payload(info, null, url).put("thumbId", thumbId).put("length", length).put("kind", kind)
                    .put("trimIn", trimIn).put("trimOut", trimOut).toString();
        } catch (JSONException e) {
            return emptyPayload();
        }
    }

    /**
     * The tag and message are joined with a single space before being written.
     */
    public static void log(String tag, String message) {
        ULogUtility.writeLog("SendPhoto", tag + " " + message);
    }

    /**
     * logDebug and logInfo write exactly what log writes, with no level mark.
     */
    public static void logDebug(String tag, String message) {
        log(tag, message);
    }

    public static void logInfo(String tag, String message) {
        log(tag, message);
    }

    /**
     * Writes "tag ERROR message detail"; for example, a read failure gives "UploadUtils ERROR
     * [readFile] /x.jpg java.io.FileNotFoundException...".
     */
    public static void logError(String tag, String message, String detail) {
        log(tag, "ERROR " + message + " " + detail);
    }
}
