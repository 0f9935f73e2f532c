/*
 * Uploads a chat or album item of up to five kinds (photo, doodle, location snapshot, voice clip,
 * video with thumbnail) in three steps: a step-1 request that returns PUT URLs and a completion
 * URL, a raw PUT of the bytes to each URL, and a completion POST that registers the media and
 * saves the parsed MediaObject. startUpload starts one thread that reads and hashes the local
 * files and another that runs step 1 and then starts a chain of worker threads that run
 * UploadTasks on a two-thread executor and block on their results. The prepare, connection and
 * step threads meet through semaphores used as one-shot latches, and the small and big photo paths
 * meet through two monitor-and-flag pairs. Progress, per-media statuses and the fail reason live
 * in shared fields that any of these threads may write, and the whole state can be saved to and
 * restored from a JSON upload context so a later startUpload resumes where the statuses say.
 */
package com.torletro.you.pages;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import com.pf.common.PfCommon;
import com.pf.common.glide.GlideUtils;
import com.pf.common.utility.CountFormatter;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.torletro.you.AppSession;
import com.torletro.you.MessageManager;
import com.torletro.you.database.MediaObject;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.friends.RequestParam;


import com.torletro.you.pages.UploadUtils.UploadResultType;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.FileUtility;
import com.torletro.you.utility.MediaObjectParser;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLException;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadMediaHelper {


    /**
     * Names which upload a task or callback is about. SMALL_IMG is the photo, doodle or snapshot
     * thumbnail and VIDEO_IMG is the video's thumbnail; the two share smallImageProgress and the
     * smallImgConn/smallImgOut pair, so a connection built for one replaces the one stored for the
     * other.
     */
    public enum MediaType {
        VOICE, VIDEO, BIG_IMG, SMALL_IMG, VIDEO_IMG
    }

    /**
     * Records the stage at which the last attempt stopped. The *_COMPLETE reasons make the
     * matching start method skip the data upload and go straight to the completion request;
     * FAIL_BIG_UPDATE is handled the same way by startUploadBig. It is saved by ordinal in the
     * upload context, so reordering the constants changes the meaning of saved contexts.
     */
    public enum FailReason {
        FAIL_NONE, FAIL_VOICE_UPLOAD, FAIL_VOICE_COMPLETE, FAIL_VIDEO_UPLOAD, FAIL_VIDEO_COMPLETE, FAIL_SMALL_UPLOAD, FAIL_SMALL_COMPLETE, FAIL_BIG_UPLOAD, FAIL_BIG_UPDATE, FAIL_BIG_COMPLETE
    }

    // Chunk size used for multipart uploads: 5 MB.
    final static long maxChunkSize = Math.max(5242880L, 5242880L);

    /**
     * Doodle data carried in the upload context: path is the full image, thumb the small one, and
     * color is passed into the big-image payload. Its only constructor takes JSON, and
     * applyUploadContext is where it is built.
     */
    public static class DoodleItem {
        public String path;
        public String color;
        public String thumb;

        /**
         * Keys are read in the order path, thumb, color; a missing key throws at that point and
         * the exception is only printed, so later fields stay null. For example, JSON without
         * "thumb" yields a path but a null thumb and color.
         */
        public DoodleItem(JSONObject obj) {
            try {
                this.path = obj.getString("path");
                this.thumb = obj.getString("thumb");
                this.color = obj.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns an empty string if a put fails. JSONObject.put with a null value removes the
         * key, so an item with a null color is written without "color" and, read back, keeps path
         * and thumb while color stays null.
         */
        public String toJson() {
            String result = "";
            JSONObject obj = new JSONObject();
            try {
                obj.put("path", path);
                obj.put("thumb", thumb);
                obj.put("color", color);

                result = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Listener for the three step milestones and progress. The step methods are called from the
     * plain worker threads started in this class; onProgress is also called from
     * UploadTask.onProgressUpdate, which AsyncTask runs on the main thread, so implementations
     * must cope with both.
     */
    public interface UploadStateListener {
        void onStep1Complete(UploadMediaHelper task);

        void onStep2Complete(UploadMediaHelper task);

        void onStep3Complete(UploadMediaHelper task);

        void onProgress(UploadMediaHelper task);
    }

    /**
     * Internal bridge from UploadTask back to the helper: taskCallback implements it and turns a
     * finished task into status fields and completion requests.
     */
    private interface UploadCallback {

        // Progress: 0 - 100
        void onProgress(MediaType type, int progress);

        void onComplete(UploadTask task, boolean completed);
    }

    /**
     * Two executor threads let the small and big image tasks run side by side, since
     * startUploadSmall starts startUploadBig without waiting; a third task submitted meanwhile
     * queues until one of them finishes.
     */
    private static int THREAD_COUNT = 2;
    private Executor executor = Executors.newFixedThreadPool(THREAD_COUNT);

    /**
     * Per-file upload data filled by the prepare methods: bytes, MD5 hex, width, height and names.
     * imageInfo is the thumbnail for photos, doodles, snapshots and videos alike, and bigImgInfo
     * is null for a location snapshot.
     */
    private UploadUtils.UploadInfo imageInfo = null;
    private UploadUtils.UploadInfo bigImgInfo = null;
    private UploadUtils.UploadInfo voiceInfo = null;
    private UploadUtils.UploadInfo videoInfo = null;


    /**
     * Part list for the video; created in the constructor only when the video file exists,
     * refilled by parseMediaUploadVideo and replaced from "videoUploadInfo" on restore.
     */
    private UploadUtils.MultipartInfo multipartInfo = null;

    /**
     * Completion URLs returned by step 1; completeVoiceUpload and completeVideoUpload POST to
     * them.
     */
    private String voiceCompleteUrl = null;
    private String videoCompleteUrl = null;

    /**
     * Expiry of the step-1 URLs, converted from seconds to milliseconds when parsed. startUpload
     * reruns step 1 when any of the three expiries falls within ten minutes of now.
     */
    private Date videoTimeout = null;

    /**
     * After a PUT these hold the ETag header the server returned; the complete methods compare
     * them with the local MD5 and only log a mismatch. On restore bigImageUrl, voiceUrl and
     * videoUrl are filled from the saved MediaObject's url instead.
     */
    private String photoThumbUrl = null;
    private String bigImageUrl = null;
    private String voiceUrl = null;
    private String videoUrl = null;

    /**
     * Key for the big image, taken from the photo item; when it is empty the complete methods
     * derive it with UploadUtils.computeKey from the info path and bigImagePath.
     */
    private String bigImageTag = null;

    private ImageItem photoItem = null;
    private String audioPath = null;

    /**
     * Local big image file chosen by the prepare methods (smallImagePath, declared further down,
     * is its thumbnail counterpart); parsePhotoUploadResponse deletes the file once the completion
     * succeeds and sets the path to null.
     */
    private String bigImagePath = null;
    private String voiceFilePath = null;

    private VideoItem videoItem = null;
    private DoodleItem doodleItem = null;
    private String locationSnapPath = null;

    /**
     * Target albums: albumId for photo, doodle and snapshot, voiceAlbumId and videoAlbumId for the
     * other two. Each is sent in its step-1 request and passed to MediaObjectParser when the
     * completion reply is parsed.
     */
    private String albumId = null;
    private String voiceAlbumId = null;
    private String videoAlbumId = null;


    /**
     * Sends the step-1 requests and doubles as their monitor: each step-1 method waits on it and
     * the response listener notifies it.
     */
    private FriendManager friendManager = new FriendManager();
    private UploadStateListener callback = null;
    /**
     * A fresh helper starts at STEP_1_FAIL for every medium, so startUpload runs step 1 for every
     * medium present.
     */
    private UploadUtils.UploadResultType photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;

    private MessageObj message = null;
    private String messageContent = null;
    private String description = null;
    private String voiceDuration = null;
    private String videoDuration = null;
    /**
     * Each ranges from 0 to 100, and getProgressCount adds the four together.
     */
    private int bigImageProgress = 0;
    private int voiceProgress = 0;
    private int videoProgress = 0;

    private String chatId = null;
    private boolean hasPhoto = false;
    private boolean hasVoice = false;
    private boolean hasVideo = false;
    private boolean hasMessage = false;
    /**
     * No constructor sets this; applyUploadContext does, together with doodleItem, so a doodle
     * upload begins from a restored context.
     */
    private boolean hasDoodle = false;

    private boolean hasLocationSnap = false;

    /**
     * Reset to FAIL_NONE by successful completions; the start methods read it to choose between a
     * full upload and a completion-only retry.
     */
    private FailReason failReason = FailReason.FAIL_NONE;

    /**
     * checkToAbort acts only when both are set: aborted asks every chain to stop, and abortLock is
     * notified so a thread waiting on it can continue.
     */
    private boolean aborted = false;
    private Object abortLock = null;
    /**
     * Task started by the voice, video and small paths; each path sets it before waiting on get()
     * and clears it afterwards, so it refers to whichever of these was started last.
     */
    private UploadTask activeTask = null;
    /**
     * Connections and streams opened by buildConnection and handed to UploadTask through the
     * conn*Sync gates. buildConnection closes the previous pair before storing a new one, and
     * uploadData closes the pair after writing.
     */
    private HttpURLConnection voiceConnection = null;
    private HttpURLConnection videoConnection = null;
    private HttpURLConnection smallImgConn = null;
    private DataOutputStream smallImgOut = null;
    private HttpURLConnection bigImgConnection = null;
    private DataOutputStream bigImgOut = null;

    // for thread communication
    final Semaphore voiceSemaphore = new Semaphore(0, true);
    /**
     * All three start with no permits. A prepare method releases one permit when it is done, and
     * every waiter does acquire then release, which puts the permit back: each semaphore is a
     * latch that blocks until preparation ends and then lets any number of waiters through.
     * imageSemaphore may receive up to three releases (photo, doodle, snapshot), and the first of
     * them already opens it.
     */
    final Semaphore videoSemaphore = new Semaphore(0, true);
    final Semaphore imageSemaphore = new Semaphore(0, true);
    /**
     * Gate for the small-image connection; null means no build was started, so the SMALL_IMG task
     * builds its own connection.
     */
    Semaphore connSmallSync = null;
    /**
     * Retry counter kept by callers; once it is above zero every UploadTask builds a fresh
     * connection instead of reusing one opened during step 1.
     */
    private int failCount = 0;

    /**
     * Held apart from activeTask so the big-image task stays referenced while the small-image task
     * runs at the same time.
     */
    private UploadTask bigUploadTask = null;

    /**
     * Lock A pairs with a message upload, lock B with a plain one. Each Done flag records a notify
     * that came before anyone waited, so a late waiter sees the flag and does not wait; both flags
     * are read and written only inside their own monitor.
     */
    private final Object bigImageLockA = new Object();
    private final Object bigImageLockB = new Object();
    private boolean bigImageDoneA = false;
    private boolean bigImageDoneB = false;
    /**
     * Lets startUploadSmall start the big-image upload once; it is cleared after the first such
     * call and is not saved in the upload context.
     */
    private boolean isAutoRetry = true;

    /**
     * Called from UploadTask.doInBackground on the executor thread, so the completion request for
     * a medium finishes before the starting thread's get() returns, and that thread then reads
     * up-to-date status fields.
     */
    private UploadCallback taskCallback = new UploadCallback() {

        @Override
        public void onComplete(UploadTask task, boolean completed) {
            UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete]: ==== start");

            // Voice: the ETag becomes voiceUrl and the completion POST follows at once. On failure
            // the status level follows hasMessage: step 2 with a message, step 3 without.
            if (task.mediaType == MediaType.VOICE) {
                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Voice, input result="
                        + completed);

                if (completed) {
                    voiceUrl = task.eTag;
                    uploadVoiceComplete();
                } else {
                    voiceResult = hasMessage ? UploadUtils.UploadResultType.STEP_2_VOICE_FAIL
                            : UploadUtils.UploadResultType.STEP_3_VOICE_FAIL;
                    failReason = FailReason.FAIL_VOICE_UPLOAD;
                }

                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Voice, done");
            } else if (task.mediaType == MediaType.VIDEO) {
                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, input result="
                        + completed);

                if (completed) {
                    videoUrl = task.eTag;
                    uploadVideoComplete();
                } else {
                    videoResult = hasMessage
                            ? UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL : UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL;
                    failReason = FailReason.FAIL_VIDEO_UPLOAD;
                }

                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, done");
            } else if (task.mediaType == MediaType.VIDEO_IMG) {
                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, input result="
                        + completed);
                if (completed) {
                    photoThumbUrl = task.eTag;
                    videoResult = UploadUtils.UploadResultType.STEP_2_SUCCESS;
                } else {
                    videoResult = hasMessage
                            ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                    failReason = FailReason.FAIL_SMALL_UPLOAD;
                }

                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, done");
            } else if (task.mediaType == MediaType.SMALL_IMG) {
                UploadUtils.log("UploadMediaHelperV2",
                        "[onUploadTaskCallback.onComplete] -- Upload Small Photo, input result=" + completed);

                if (completed) {
                    photoThumbUrl = task.eTag;
                    uploadSmallComplete();
                } else {
                    photoStatus = hasMessage
                            ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                    failReason = FailReason.FAIL_SMALL_UPLOAD;
                }


                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Small Photo, done");
            } else {
                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Big Photo, input result="
                        + completed);

                if (completed) {
                    bigImageUrl = task.eTag;
                    uploadBigComplete();
                } else {
                    // wait until the big image lock is released before marking the failure
                    if (hasMessage) {
                        // With a message, bigImageLockA is notified by startUploadSmall only after
                        // the small step reached STEP_2_SUCCESS; if that already happened the flag
                        // is set and the failure is written at once.
                        synchronized (bigImageLockA) {
                            if (!bigImageDoneA) {
                                try {
                                    bigImageLockA.wait();
                                    photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                    failReason = FailReason.FAIL_BIG_UPLOAD;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                failReason = FailReason.FAIL_BIG_UPLOAD;
                            }
                        }
                    } else {
                        // Without a message, bigImageLockB is notified by uploadSmallComplete,
                        // which runs when the small PUT succeeds. An interrupt while waiting skips
                        // the status write.
                        synchronized (bigImageLockB) {
                            if (!bigImageDoneB) {
                                try {
                                    bigImageLockB.wait();
                                    photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                    failReason = FailReason.FAIL_BIG_UPLOAD;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                failReason = FailReason.FAIL_BIG_UPLOAD;
                            }
                        }
                    }
                }

                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Big Photo, done");
            }

            UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete]: ==== done !!!");
        }

        // Progress arrives from UploadTask.onProgressUpdate; the percentage is stored in the field
        // for its media and the listener is told. With no listener set nothing is stored at all.
        @Override
        public void onProgress(MediaType media_type, int progress) {
            UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== start");

            if (null == callback) {
                UploadUtils.log("UploadMediaHelperV2",
                        "[onUploadTaskCallback.onProgress]: ==== done ==== mCallback == null ");
                return;
            }

            // The final else covers VIDEO, the only type left.
            if (media_type == MediaType.VOICE) {
                voiceProgress = progress;
            } else if (media_type == MediaType.SMALL_IMG || media_type == MediaType.VIDEO_IMG) {
                smallImageProgress = progress;
            } else if (media_type == MediaType.BIG_IMG) {
                bigImageProgress = progress;
            } else {
                videoProgress = progress;
            }

            callback.onProgress(getSelf());
            UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== done !!!");
        }
    };

    /**
     * An empty helper; every has* flag is false until setUploadContext fills them.
     */
    public UploadMediaHelper() {
    }

    /**
     * Restores a saved upload. The result of setUploadContext is discarded, so a context that
     * fails to parse leaves the fields filled only as far as parsing got.
     */
    public UploadMediaHelper(String uploadContext) {
        setUploadContext(uploadContext);
    }
    /**
     * Static, so prepareUploadMediaVideo on one helper changes the value that getMaxRetries
     * returns on every helper.
     */
    private static int maxRetryCount = 2;
    private boolean uploadEnabled = true;

    /**
     * Builds a message upload with an optional location snapshot; counterIn is stored as albumId.
     * hasLocationSnap is set only when the snapshot file exists, so with a missing file the
     * message is the only thing left to upload.
     */
    public UploadMediaHelper(String counterIn, MessageObj messageIn, String chatIdIn, String locationSnapPathIn) {
        albumId = counterIn;
        message = messageIn;
        chatId = chatIdIn;
        locationSnapPath = locationSnapPathIn;
        if (locationSnapPath != null) {
            File file = new File(locationSnapPath);
            if ((file != null) && file.exists()) {
                hasLocationSnap = true;
            }
        }

        // hasMessage switches several failure statuses to their step-2 variants and makes the
        // small completion carry the big-image payload too.
        hasMessage = (message == null) ? false : true;
        if (message != null) {
            try {
                // getContent is wrapped so a failure is only logged and messageContent stays null.
                messageContent = message.getContent();
            } catch (Exception ex) {
                ex.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[UploadMediaHelper] Exception =", ex.getMessage());
            }
        }
    }

    /**
     * Single-photo upload; hasPhoto follows photoItem being non-null, and bigImageTag comes from
     * the item's tag.
     */
    public UploadMediaHelper(String counterIn, ImageItem photoItemIn) {
        albumId = counterIn;
        photoItem = photoItemIn;
        if (photoItem != null) {
            hasPhoto = true;
            bigImageTag = photoItem.getTag();
        }
    }

    /**
     * Full upload of photo, voice and video with an optional message; counterIn is the photo album
     * id.
     */
    public UploadMediaHelper(String counterIn, ImageItem photoItemIn,
            String voiceAlbumIdIn, String voiceFilePathIn,
            String videoAlbumIdIn, VideoItem videoItemIn,
            MessageObj messageIn, String chatIdIn) {
        this(counterIn, photoItemIn);
        voiceAlbumId = voiceAlbumIdIn;
        videoAlbumId = videoAlbumIdIn;
        voiceFilePath = voiceFilePathIn;
        videoItem = videoItemIn;
        message = messageIn;
        chatId = chatIdIn;

        // The voice counts only when its file exists; otherwise voiceFilePath is kept but hasVoice
        // stays false, so neither preparation nor step 1 touch it.
        if (voiceFilePath != null) {
            File file = new File(voiceFilePath);
            if ((file != null) && file.exists()) {
                hasVoice = true;
            }
        }

        // hasVideo and multipartInfo depend on the file existing, while videoDuration and
        // videoFilePath are taken from the item either way.
        if (videoItem != null) {
            String videoPath = videoItem.getPath();
            File file = new File(videoPath);
            if ((file != null) && file.exists()) {
                hasVideo = true;
                // An empty part list; prepareUploadMediaVideo sets partCount and
                // parseMediaUploadVideo adds the chunks.
                multipartInfo = new UploadUtils.MultipartInfo();
            }
            // The duration is kept as text.
            videoDuration = String.valueOf(videoItem.getDuration());
            videoFilePath = videoItem.getPath();
        }
        // The message text and its "description" property are read here; description later becomes
        // the completion request's description field.
        hasMessage = (message == null) ? false : true;

        if (message != null) {
            try {
                description = message.getProperty("description");
                messageContent = message.getContent();
            } catch (Exception ex) {
                ex.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[UploadMediaHelper] Exception =", ex.getMessage());
            }
        }
    }

    /**
     * failCount is a plain int with no locking, so callers must reset and increment it from
     * one thread at a time.
     */
    public void resetCounter() {
        failCount = 0;
    }

    public void incrementCounter() {
        failCount ++;
    }

    public int getCounter() {
        return failCount;
    }

    /**
     * The value can change in prepareUploadMediaVideo, so read it after preparation has run.
     */
    public int getMaxRetries() {
        return maxRetryCount;
    }

    /**
     * The upload context as built by buildUploadContext(), which runs on every call.
     */
    public String getUploadContext() {
        buildUploadContext();
        return uploadContext;
    }
    /**
     * Step-1 PUT targets: thumbnailUrl for the small image or video thumbnail, originalUrl for the
     * big image. Both are saved in the upload context.
     */
    private String thumbnailUrl;
    private String originalUrl;
    /**
     * voiceUploadUrl is the voice PUT target; photoCompleteUrl, photoTimeout and voiceTimeout
     * below come from the same step-1 replies.
     */
    private String voiceUploadUrl;
    private String photoCompleteUrl;
    private Date photoTimeout;
    private Date voiceTimeout;
    private String smallImageUrl;
    private String imageFilePath;
    private String smallImagePath;
    private String videoFilePath;
    /**
     * MediaObjects parsed from completion replies and saved through MessageManager;
     * completeSmallUpload and completeBigUpload read the voice one's media id.
     */
    private MediaObject photoMediaObj;
    private MediaObject voiceMediaObj;
    private MediaObject videoMediaObj;
    /**
     * Filled only from a restored context, where it is also used to look the message up again
     * through MessageManager.
     */
    private String messageId;
    private int smallImageProgress;
    /**
     * Cached JSON of the upload state; getUploadContext rebuilds it and setUploadContext replaces
     * it.
     */
    private String uploadContext;

    /**
     * A null context is ignored and returns false; otherwise the text is stored first, so it stays
     * in uploadContext even if parsing then fails.
     */
    public boolean setUploadContext(String uploadCtx)
    {
        if (uploadCtx != null) {
            uploadContext = uploadCtx;
            return applyUploadContext();
        }
        return false;
    }

    /**
     * Snapshots every field needed to resume into one JSON string, stores it in uploadContext and
     * returns it. Nested objects are stored as JSON strings rather than nested objects, and dates
     * as epoch milliseconds.
     */
    private String buildUploadContext()
    {
        JSONObject mapObj;
        String uploadCtx = null;
        // Null values are allowed in the map; applyUploadContext tests each key with isNull, which
        // is true both for a missing key and for JSON null, so a null here leaves the restoring
        // helper's field unchanged.
        Map<String, Object> uploadContextMap = new HashMap<String, Object>();
        uploadContextMap.put("albumId", albumId);
        uploadContextMap.put("imageItem", photoItem != null ? photoItem.toJsonString() : null);
        uploadContextMap.put("bigPath", bigImagePath);
        uploadContextMap.put("smallPath", smallImagePath);
        uploadContextMap.put("voiceAlbumId", voiceAlbumId);
        uploadContextMap.put("voicePath", voiceFilePath);
        uploadContextMap.put("hasVoice", hasVoice);
        uploadContextMap.put("hasPhoto", hasPhoto);
        uploadContextMap.put("hasMessage", hasMessage);
        uploadContextMap.put("intent_commentText", description);
        uploadContextMap.put("voiceDuration", voiceDuration);
        uploadContextMap.put("thumbnailURL", thumbnailUrl);
        uploadContextMap.put("originalURL", originalUrl);
        uploadContextMap.put("photoTimeout", photoTimeout != null ? photoTimeout.getTime() : null);
        uploadContextMap.put("photoCompleteURL", photoCompleteUrl);
        uploadContextMap.put("voiceUploadURL", voiceUploadUrl);
        uploadContextMap.put("voiceTimeout", voiceTimeout != null ? voiceTimeout.getTime() : null);
        uploadContextMap.put("voiceCompleteURL", voiceCompleteUrl);
        uploadContextMap.put("photoMediaObj", photoMediaObj != null ? photoMediaObj.toJsonString() : null);
        uploadContextMap.put("voiceMediaObj", voiceMediaObj != null ? voiceMediaObj.toJsonString() : null);
        // Enums go in by ordinal, matching the values()[i] lookups on restore.
        uploadContextMap.put("photoStatus", photoStatus.ordinal());
        uploadContextMap.put("voiceStatus", voiceResult.ordinal());
        uploadContextMap.put("failReason", failReason.ordinal());
        uploadContextMap.put("messageID", messageId);
        // The info objects are written with toString, and the restore side parses each such string
        // with new JSONObject, so their toString output must be JSON. videoInfo is not saved; a
        // restored helper gets it again from prepareUploadMediaVideo.
        uploadContextMap.put("smallUploadMedia", imageInfo != null ? imageInfo.toString() : null);
        uploadContextMap.put("bigUploadMedia", bigImgInfo != null ? bigImgInfo.toString() : null);
        uploadContextMap.put("voiceUploadMedia", voiceInfo != null ? voiceInfo.toString() : null);
        uploadContextMap.put("chatId", chatId);
        uploadContextMap.put("hasVideo", hasVideo);
        uploadContextMap.put("videoItem", videoItem != null ? videoItem.toJsonString() : null);
        uploadContextMap.put("videoAlbumId", videoAlbumId);
        uploadContextMap.put("videoDuration", videoDuration);
        uploadContextMap.put("videoTimeout", videoTimeout != null ? videoTimeout.getTime() : null);
        uploadContextMap.put("videoCompleteURL", videoCompleteUrl);
        uploadContextMap.put("videoMediaObj", videoMediaObj != null ? videoMediaObj.toJsonString() : null);
        uploadContextMap.put("videoStatus", videoResult.ordinal());
        // multipartInfo is saved with its own toJsonString and rebuilt by the MultipartInfo JSON
        // constructor on restore.
        uploadContextMap.put("videoUploadInfo", multipartInfo != null ? multipartInfo.toJsonString() : null);
        uploadContextMap.put("hasDoodle", hasDoodle);
        uploadContextMap.put("doodleItem", doodleItem != null ? doodleItem.toJson() : null);
        uploadContextMap.put("hasLocationSnap", hasLocationSnap);
        uploadContextMap.put("locationSnapPath", locationSnapPath);
        mapObj = new JSONObject(uploadContextMap);
        uploadCtx = mapObj.toString();
        uploadContext = uploadCtx;
        return uploadCtx;
    }

    private void prepareUpload()
    {
    }

    /**
     * Fills fields from uploadContext key by key; keys that are missing or null leave the field as
     * it is. Returns false when the text is not JSON or a typed read throws JSONException; in the
     * latter case the fields read before the bad key keep their new values.
     */
    private boolean applyUploadContext()
    {
        boolean bRet = false;
        if (uploadContext != null) {
            JSONObject jObj;

            try {
                jObj = new JSONObject(uploadContext);
            } catch (JSONException e) {
                UploadUtils.logError("UploadMediaHelperV2", "[applyUploadContext] Parse error. Upload Context=" +
                    (uploadContext != null ? uploadContext : "NULL"), e.getMessage());
                return false;
            }

            if (jObj == JSONObject.NULL) {
                UploadUtils.logInfo("UploadMediaHelperV2", "[applyUploadContext] Upload Context = null");
            } else {
                try {
                    if (!jObj.isNull("albumId"))
                        albumId = jObj.getString("albumId");
                    // Nested objects were saved as JSON strings, so each is read with getString
                    // and parsed again.
                    if (!jObj.isNull("imageItem")) {
                        photoItem = new ImageItem(new JSONObject(jObj.getString("imageItem")));
                        imageFilePath = photoItem.getFilePath();
                    }
                    if (!jObj.isNull("bigPath"))
                        bigImagePath = jObj.getString("bigPath");
                    if (!jObj.isNull("smallPath"))
                        smallImagePath = jObj.getString("smallPath");
                    if (!jObj.isNull("voiceAlbumId"))
                        voiceAlbumId = jObj.getString("voiceAlbumId");
                    if (!jObj.isNull("voicePath"))
                        voiceFilePath = jObj.getString("voicePath");
                    if (!jObj.isNull("hasVoice"))
                        hasVoice = jObj.getBoolean("hasVoice");
                    if (!jObj.isNull("hasPhoto"))
                        hasPhoto = jObj.getBoolean("hasPhoto");
                    if (!jObj.isNull("hasMessage"))
                        hasMessage = jObj.getBoolean("hasMessage");
                    if (!jObj.isNull("intent_commentText"))
                        description = jObj.getString("intent_commentText");
                    if (!jObj.isNull("voiceDuration"))
                        voiceDuration = jObj.getString("voiceDuration");
                    if (!jObj.isNull("thumbnailURL"))
                        thumbnailUrl = jObj.getString("thumbnailURL");
                    if (!jObj.isNull("originalURL"))
                        originalUrl = jObj.getString("originalURL");
                    if (!jObj.isNull("photoTimeout"))
                        photoTimeout = new Date(jObj.getLong("photoTimeout"));
                    if (!jObj.isNull("photoCompleteURL"))
                        photoCompleteUrl = jObj.getString("photoCompleteURL");
                    if (!jObj.isNull("voiceUploadURL"))
                        voiceUploadUrl = jObj.getString("voiceUploadURL");
                    if (!jObj.isNull("voiceTimeout"))
                        voiceTimeout = new Date(jObj.getLong("voiceTimeout"));
                    if (!jObj.isNull("voiceCompleteURL"))
                        voiceCompleteUrl = jObj.getString("voiceCompleteURL");
                    // The restored MediaObject also refills the ETag-holding URL fields from its
                    // thumbnail and original entries, which the complete methods then compare and
                    // send.
                    if (!jObj.isNull("photoMediaObj")) {
                        photoMediaObj = new MediaObject(new JSONObject(jObj.getString("photoMediaObj")));
                        if (photoMediaObj.getThumbnail() != null)
                            smallImageUrl = photoMediaObj.getThumbnail().url;
                        if (photoMediaObj.getOriginal() != null)
                            bigImageUrl = photoMediaObj.getOriginal().url;
                    }
                    if (!jObj.isNull("voiceMediaObj")) {
                        voiceMediaObj = new MediaObject(new JSONObject(jObj.getString("voiceMediaObj")));
                        if (voiceMediaObj.getOriginal() != null)
                            voiceUrl = voiceMediaObj.getOriginal().url;
                    }
                    // An ordinal outside the enum throws ArrayIndexOutOfBoundsException, which the
                    // JSONException handler below does not catch, so it reaches the caller of
                    // setUploadContext.
                    if (!jObj.isNull("photoStatus"))
                        photoStatus = UploadResultType.values()[jObj.getInt("photoStatus")];
                    if (!jObj.isNull("voiceStatus"))
                        voiceResult = UploadResultType.values()[jObj.getInt("voiceStatus")];
                    if (!jObj.isNull("failReason"))
                        failReason = FailReason.values()[jObj.getInt("failReason")];
                    // The message itself is not stored; it is looked up by id in MessageManager.
                    if (!jObj.isNull("messageID")) {
                        messageId = jObj.getString("messageID");
                        message = MessageManager.getInstance().getMessage(messageId);
                    }
                    if (!jObj.isNull("smallUploadMedia"))
                        imageInfo = new UploadUtils.MediaUploadInfo(new JSONObject(jObj.getString("smallUploadMedia")));
                    if (!jObj.isNull("bigUploadMedia"))
                        bigImgInfo = new UploadUtils.MediaUploadInfo(new JSONObject(jObj.getString("bigUploadMedia")));
                    if (!jObj.isNull("voiceUploadMedia"))
                        voiceInfo = new UploadUtils.MediaUploadInfo(new JSONObject(jObj.getString("voiceUploadMedia")));
                    if (!jObj.isNull("chatId"))
                        chatId = jObj.getString("chatId");
                    if (!jObj.isNull("hasVideo"))
                        hasVideo = jObj.getBoolean("hasVideo");
                    if (!jObj.isNull("videoItem")) {
                        videoItem = new VideoItem(new JSONObject(jObj.getString("videoItem")));
                        videoFilePath = videoItem != null ? videoItem.getFilePath() : "";
                    }
                    if (!jObj.isNull("videoAlbumId"))
                        videoAlbumId = jObj.getString("videoAlbumId");
                    if (!jObj.isNull("videoDuration"))
                        videoDuration = jObj.getString("videoDuration");
                    if (!jObj.isNull("videoTimeout"))
                        videoTimeout = new Date(jObj.getLong("videoTimeout"));
                    if (!jObj.isNull("videoCompleteURL"))
                        videoCompleteUrl = jObj.getString("videoCompleteURL");
                    if (!jObj.isNull("videoMediaObj")) {
                        videoMediaObj = new MediaObject(new JSONObject(jObj.getString("videoMediaObj")));
                        if (videoMediaObj.getOriginal() != null)
                            videoUrl = videoMediaObj.getOriginal().url;
                    }
                    if (!jObj.isNull("videoStatus"))
                        videoResult = UploadResultType.values()[jObj.getInt("videoStatus")];
                    // An existing part list is released before the saved one replaces it.
                    if (!jObj.isNull("videoUploadInfo")) {
                        if (multipartInfo != null) {
                            multipartInfo.release();
                            multipartInfo = null;
                        }
                        multipartInfo = new UploadUtils.MultipartInfo(new JSONObject(jObj.getString("videoUploadInfo")));
                    }
                    if (!jObj.isNull("hasDoodle"))
                        hasDoodle = jObj.getBoolean("hasDoodle");
                    if (!jObj.isNull("doodleItem")) {
                        doodleItem = new DoodleItem(new JSONObject(jObj.getString("doodleItem")));
                    }
                    if (!jObj.isNull("hasLocationSnap"))
                        hasLocationSnap = jObj.getBoolean("hasLocationSnap");
                    if (!jObj.isNull("locationSnapPath"))
                        locationSnapPath = jObj.getString("locationSnapPath");
                    // Reached only when every typed read succeeded.
                    bRet = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    UploadUtils.logError("UploadMediaHelperV2", "[applyUploadContext] JSONException =", e.getMessage());
                    bRet = false;
                }
            }
        }
        return bRet;
    }

    /**
     * Inside the anonymous classes and threads below, plain this would refer to that inner object;
     * this accessor hands the listener the helper itself.
     */
    private UploadMediaHelper getSelf() {
        return this;
    }

    /**
     * Several start paths call the listener without a null check, so it must be set before
     * startUpload.
     */
    public void setCallback(UploadStateListener listener) {
        this.callback = listener;
    }

    public MediaObject getPhotoMediaObj() {
        return photoMediaObj;
    }

    public MediaObject getVoiceMediaObj() {
        return voiceMediaObj;
    }

    public MediaObject getVideoMediaObj() {
        return videoMediaObj;
    }

    public ImageItem getImageItem()
    {
        return photoItem;
    }

    public VideoItem getVideoItem() {
        return videoItem;
    }

    public UploadResultType getPhotoStatus() {
        return photoStatus;
    }

    public UploadResultType getVoiceStatus()
    {
        return voiceResult;
    }

    public UploadResultType getVideoStatus() {
        return videoResult;
    }

    public MessageObj getMessage()
    {
        return message;
    }

    public String getMessageId()
    {
        return messageId;
    }

    /**
     * Sum of the four 0-100 progress fields, so the range is 0 to 400. Example: voice and photo
     * finished, no video: voice 100 + small 100 + big 100 + video 0 = 300.
     */
    public int getProgressCount()
    {
        return (smallImageProgress + bigImageProgress + voiceProgress + videoProgress);
    }

    public String getChatId()
    {
        return chatId;
    }

    /**
     * Returns at once; all work runs on two new threads. One prepares the files, the other runs
     * step 1 and then the rest; step 1 and the connection builds wait on the prepare semaphores,
     * so the two threads may start in either order.
     */
    public void startUpload() {
        Log.d("UploadMediaHelperQueue", "=============== startUpload ==================");
        prepareUpload();
        UploadUtils.logInfo("Upload Performance", "Trace upload proccess >>>>>>>>>>>>>>>>>>>>>>>>>>>");
        UploadUtils.logInfo("Upload Performance","1. UploadMediaHelper.startUpload(); ======== start");
        UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: ==== start");
        UploadUtils.logInfo("UploadMediaHelperV2",
                "[startUpload]: mHasPhoto =" + hasPhoto + " mHasVoice = " + hasVoice + " mHasVideo = " + hasVideo + " mHasDoodle = " + hasDoodle +
                        " mHasMessage = " + hasMessage + "  mHasLocationSnap = " + hasLocationSnap );
        UploadUtils.logInfo("UploadMediaHelperV2",
                "[startUpload]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        // Prepare thread: reads, measures and hashes each file and releases the semaphores that
        // the step thread and the connection builders wait on.
        new Thread() {
            @Override
            public void run() {
                UploadUtils.logInfo("Upload Performance","U.1 startUpload ==> prepareUploadMedia(); ======== start");
                boolean prepareResult = prepareUploadMedia();
                UploadUtils.logInfo("Upload Performance","U.1 startUpload ==> prepareUploadMedia(); ======== end == " + (( prepareResult) ? "OK" :  "NG"));
            }
        }.start();
        // Step thread: decides whether step 1 must run, runs it, then hands off to the step-2 or
        // step-3 chain, which continues on threads of its own.
        new Thread() {
            @Override
            public void run() {
                UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: run() ");
                boolean bStep1Check = false;
                // Step 1 is rerun when any present medium is still at STEP_1_FAIL; doodle and
                // location snapshot use photoStatus. Example: a resumed voice-plus-photo upload
                // with voiceResult STEP_3_VOICE_FAIL and photoStatus STEP_1_SUCCESS passes every
                // test, so bStep1Check becomes true and step 1 is skipped.
                if( hasVoice && voiceResult == UploadResultType.STEP_1_FAIL ||
                        hasVideo && videoResult == UploadResultType.STEP_1_FAIL ||
                        hasDoodle && photoStatus == UploadResultType.STEP_1_FAIL ||
                        hasLocationSnap && photoStatus == UploadResultType.STEP_1_FAIL ||
                        hasPhoto && photoStatus == UploadResultType.STEP_1_FAIL )
                    bStep1Check = false;
                else
                    bStep1Check = true;

                // Check step1 url timeout. 10 min
                Date now = new Date();
                // Example: a stored expiry 5 minutes from now falls before now plus 10 minutes, so
                // step 1 runs again to get fresh URLs; an expiry 15 minutes away passes.
                Date now2 = new Date(now.getTime() + 1000 * 60 * 10);
                if( (voiceTimeout != null && voiceTimeout.before(now2)) || (videoTimeout != null && videoTimeout.before(now2)) ||
                        (photoTimeout != null && photoTimeout.before(now2)) ) {
                    UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: upload URL expired ### enforce step-1 to re-run");
                    bStep1Check = false;
                }

                if( !bStep1Check ) {
                    UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: upload_step1() ");
                    UploadResultType result = uploadStep1();
                    // onStep1Complete fires only when step 1 actually ran, whatever its result. A resumed
                    // upload that skips step 1 never calls it here.
                    if (callback != null) {
                        UploadUtils.logInfo("Upload Performance", "1.3 mCallback.onStep1Complete(); ======== start");
                        callback.onStep1Complete(getSelf());
                        UploadUtils.logInfo("Upload Performance", "1.3 mCallback.onStep1Complete(); ======== end");
                    }
                    // The abort check comes after onStep1Complete so the listener is told how step 1
                    // ended before this thread stops.
                    if (checkToAbort())
                        return;
                    // Any result other than STEP_1_SUCCESS ends this thread without calling onStep3Complete
                    // or onProgress from here.
                    if (result != UploadResultType.STEP_1_SUCCESS) {
                        UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: ==== done #### fail result = " + result);
                        return;
                    }
                }
                else
                    UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: upload_step1() ### skipped !!!");

                // Reached also when step 1 was skipped, so an abort is noticed before any upload
                // starts.
                if (checkToAbort())
                    return;

                // With a message, any medium still needing its step-2 upload sends the flow
                // through uploadFromStep2ToEnd; otherwise, and in every case without a message,
                // uploadFromStep3ToEnd picks the work.
                if( hasMessage ) {
                    if( hasVoice && (voiceResult == UploadResultType.STEP_1_SUCCESS || voiceResult == UploadResultType.STEP_2_VOICE_FAIL) ||
                            hasVideo && (videoResult == UploadResultType.STEP_1_SUCCESS || videoResult == UploadResultType.STEP_2_VIDEO_FAIL) ||
                            videoResult == UploadResultType.STEP_2_SMALL_FAIL ||
                            hasDoodle && (photoStatus == UploadResultType.STEP_1_SUCCESS || photoStatus == UploadResultType.STEP_2_SMALL_FAIL) ||
                            hasLocationSnap && (photoStatus == UploadResultType.STEP_1_SUCCESS || photoStatus == UploadResultType.STEP_2_SMALL_FAIL) ||
                            hasPhoto && (photoStatus == UploadResultType.STEP_1_SUCCESS || photoStatus == UploadResultType.STEP_2_SMALL_FAIL) )
                    {
                        uploadFromStep2ToEnd();
                    }
                    else {
                        uploadFromStep3ToEnd();
                    }
                }
                else {
                    uploadFromStep3ToEnd();
                }
                UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: ==== done");
            }
        }.start();
        UploadUtils.logInfo("Upload Performance","1. UploadMediaHelper.startUpload(); ===== end");
    }

    /**
     * Returns true and wakes threads waiting on abortLock only when aborted is set and abortLock
     * exists. Callers return at once on true, so an abort stops each chain at its next check; a
     * PUT already running is not interrupted here.
     */
    private boolean checkToAbort() {
        boolean bRet = false;
        UploadUtils.logInfo("UploadMediaHelperV2", "[checkToAbort]: ==== in !!!!");
        if (aborted && abortLock != null) {
            // Complete this task and notify.
            synchronized (abortLock) {
                abortLock.notifyAll();
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[checkToAbort]: ==== Abort !!!! ");
            bRet = true;
        }
        UploadUtils.logInfo("UploadMediaHelperV2", "[checkToAbort]: ==== out !!!! bRet = " + bRet);
        return bRet;
    }

    /**
     * Voice chain: on a new thread, uploads the voice bytes (or repeats only the completion),
     * reports step callbacks, then continues to the small image when the upload has a photo or
     * doodle. Returns before the upload finishes.
     */
    private void startUploadVoice() {
        UploadUtils.logDebug("Upload Performance", "2.1 UploadMediaHelper.startUploadVoice(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[startUploadVoice]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        if (checkToAbort()) {
            return;
        }

        final String voiceFileId = "";

        new Thread() {
            @Override
            public void run() {
                if (checkToAbort()) {
                    return;
                }
                // FAIL_VOICE_COMPLETE means the bytes already reached the server, so progress is
                // shown as full and only the completion request is repeated.
                if (failReason == FailReason.FAIL_VOICE_COMPLETE) {
                    voiceProgress = 100;
                    callback.onProgress(getSelf());
                    uploadVoiceComplete();
                } else {
                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVoice()==> UploadTask(); ======== start");
                    activeTask = new UploadTask(MediaType.VOICE);
                    activeTask.setCallback(taskCallback);

                    try {
                        // get() blocks this thread until doInBackground returns; since the task's
                        // onComplete callback runs inside doInBackground, the completion request
                        // has also finished by then. Exceptions are only logged, and the code
                        // below judges the outcome from voiceResult.
                        activeTask.executeOnExecutor(executor, voiceFileId, voiceUploadUrl).get();
                    } catch (CancellationException e) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] cancel upload voice task !!! CancellationException =", e.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] ExecutionException =", e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] Exception =", e.getMessage());
                    }
                    activeTask = null;
                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVoice()==> UploadTask(); ======== end");
                }

                if (checkToAbort()) {
                    return;
                }

                // With a message, a failed voice reports step 2, while a successful voice reports
                // steps 2 and 3 and becomes STEP_3_SUCCESS only when no photo or doodle follows.
                // Without a message step 3 is reported unless the voice is STEP_3_SUCCESS with a
                // photo or doodle still to come. Example: voice plus photo without a message ends
                // at STEP_2_SUCCESS in completeVoiceUpload, which differs from STEP_3_SUCCESS, so
                // onStep3Complete fires here before the photo starts.
                if (callback != null) {
                    if (hasMessage) {
                        if (voiceResult != UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            callback.onStep2Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        } else {
                            if (!hasPhoto && !hasDoodle) {
                                UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                                callback.onStep2Complete(getSelf());
                                UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                                voiceResult = UploadUtils.UploadResultType.STEP_3_SUCCESS;
                                UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                                callback.onStep3Complete(getSelf());
                                UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                                UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                            }
                        }
                    } else {
                        if (voiceResult != UploadUtils.UploadResultType.STEP_3_SUCCESS) {
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                            callback.onStep3Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                            UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                        } else {
                            if (!hasPhoto && !hasDoodle) {
                                UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                                callback.onStep3Complete(getSelf());
                                UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                                UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                            }
                        }
                    }
                }

                // A voice failure ends the chain here, so the photo is not uploaded in this run.
                if (voiceResult == UploadUtils.UploadResultType.STEP_2_VOICE_FAIL
                        || voiceResult == UploadUtils.UploadResultType.STEP_3_VOICE_FAIL) {
                    return;
                }

                if (checkToAbort()) {
                    return;
                }

                // Photo and doodle both go through the small-image upload. startUploadSmall()
                // starts its own thread, so this thread ends right after.
                if (hasPhoto || hasDoodle) {
                    startUploadSmall();
                }
            }
        }.start(); // end of thread...
        UploadUtils.logDebug("Upload Performance", "2.1 UploadMediaHelper.startUploadVoice(); ======== end");
    }

    /**
     * Video chain: thumbnail first, then startUploadVideo(), each on its own thread.
     */
    private void startUploadVideoThumb() {
        UploadUtils.logDebug("Upload Performance", "2.1 UploadMediaHelper.startUploadVideoThumb(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[startUploadVideoThumb]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        if (checkToAbort()) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                if (checkToAbort()) {
                    return;
                }
                // Completion-only retry as for voice: both progress fields are set to full and the
                // video completion is sent without uploading the thumbnail or the video.
                if (failReason == FailReason.FAIL_VIDEO_COMPLETE) {
                    videoProgress = 100;
                    smallImageProgress = 100;
                    callback.onProgress(getSelf());
                    uploadVideoComplete();
                } else {
                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVideoThumb()==> UploadTask(); ======== start");
                    // VIDEO_IMG reuses the small-image connection fields and the connVideoImgSync
                    // gate opened in uploadVideoStep1.
                    activeTask = new UploadTask(MediaType.VIDEO_IMG);
                    activeTask.setCallback(taskCallback);

                    try {
                        // The thumbnail is uploaded as VIDEO_IMG from thumbnailUrl before the video,
                        // with an empty second argument.
                        activeTask.executeOnExecutor(executor, thumbnailUrl, "").get();
                    } catch (CancellationException e) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] cancel upload voice task !!! CancellationException =", e.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] ExecutionException =", e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] Exception =", e.getMessage());
                    }

                    activeTask = null;
                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVideoThumb()==> UploadTask(); ======== end");
                }

                if (checkToAbort()) {
                    return;
                }

                // With a message onStep2Complete fires only when the thumbnail failed, since
                // success set STEP_2_SUCCESS. Without a message a successful thumbnail also leaves
                // STEP_2_SUCCESS, which differs from STEP_3_SUCCESS, so onStep3Complete fires here
                // and again after the video.
                if (callback != null) {
                    if (hasMessage) {
                        if (videoResult != UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            callback.onStep2Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        }
                    } else {
                        if (videoResult != UploadUtils.UploadResultType.STEP_3_SUCCESS) {
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                            callback.onStep3Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                            UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                        }
                    }
                }

                // A thumbnail failure ends the chain; otherwise the video itself follows on a new
                // thread.
                if (videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL
                || videoResult == UploadUtils.UploadResultType.STEP_3_SMALL_FAIL) {
                    return;
                }

                if (checkToAbort()) {
                    return;
                }

                startUploadVideo();

            }
        }.start(); // end of thread...
        UploadUtils.logDebug("Upload Performance", "2.1 UploadMediaHelper.startUploadVideoThumb(); ======== end");
    }

    private void startUploadVideo() {
        UploadUtils.logDebug("Upload Performance", "2.1 UploadMediaHelper.startUploadVideo(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[startUploadVideo]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        if (checkToAbort()) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                if (checkToAbort()) {
                    return;
                }
                // When the video bytes are already on the server only the completion is sent; the
                // thumbnail is shown full too because its payload goes in the same completion
                // request.
                if (failReason == FailReason.FAIL_VIDEO_COMPLETE) {
                    videoProgress = 100;
                    smallImageProgress = 100;
                    if (callback != null) {
                        callback.onProgress(getSelf());
                    }
                    uploadVideoComplete();
                } else {
                    // Reaching the upload means the thumbnail is done, so its progress is shown as
                    // full before the video starts.
                    smallImageProgress = 100;
                    if (callback != null) {
                        callback.onProgress(getSelf());
                    }

                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVideo()==> UploadTask(); ======== start");
                    activeTask = new UploadTask(MediaType.VIDEO);
                    activeTask.setCallback(taskCallback);

                    try {
                        // The VIDEO task reads videoInfo and multipartInfo; in multipart mode
                        // doInBackground uploads the parts on parallel threads and returns when
                        // all of them have finished.
                        activeTask.executeOnExecutor(executor, "", "").get();
                    } catch (CancellationException e) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] cancel upload voice task !!! CancellationException =", e.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] ExecutionException =", e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] Exception =", e.getMessage());
                    }
                    activeTask = null;
                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVideo()==> UploadTask(); ======== end");
                }

                if (checkToAbort()) {
                    return;
                }

                // With a message, a failed video reports step 2 and a successful one reports steps
                // 2 and 3 and is marked STEP_3_SUCCESS; without a message step 3 is reported
                // whatever the result.
                if (callback != null) {
                    if (hasMessage) {
                        if (videoResult != UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            callback.onStep2Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        } else {
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            callback.onStep2Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                            videoResult = UploadUtils.UploadResultType.STEP_3_SUCCESS;
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                            callback.onStep3Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                            UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                        }
                    } else {
                        UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        callback.onStep3Complete(getSelf());
                        UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    }
                }

                if (videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL) {
                    return;
                }else if (videoResult == UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL) {
                    return;
                }
            }
        }.start(); // end of thread...
        UploadUtils.logDebug("Upload Performance", "2.1 UploadMediaHelper.startUploadVideo(); ======== end");
    }

    /**
     * Small-image chain: uploads the thumbnail on a new thread and, on the calling thread,
     * immediately starts the big image while isAutoRetry is set, so small and big run at the same
     * time on the two executor threads.
     */
    private void startUploadSmall() {
        UploadUtils.logDebug("Upload Performance", "2.2 UploadMediaHelper.startUploadSmall(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[startUploadSmall]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        if (checkToAbort()) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("startUploadSmall thread");
                if (checkToAbort()) {
                    return;
                }

                // Completion-only retry: the thumbnail bytes are already uploaded. Voice progress
                // is shown full because by the time the small image runs any voice has finished or
                // was not pending.
                if (failReason == FailReason.FAIL_SMALL_COMPLETE) {
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    smallImageProgress = 100;
                    callback.onProgress(getSelf());
                    uploadSmallComplete();
                } else {
                    if (hasVoice) {
                        voiceProgress = 100;
                        callback.onProgress(getSelf());
                    }

                    UploadUtils.logDebug("Upload Performance", "P2.2 startUploadSmall()==> UploadTask(); ======== start");
                    try {
                        // The task is built inside a try for ExceptionInInitializerError; if
                        // construction fails the upload below is skipped when activeTask is null,
                        // and photoStatus keeps its value.
                        activeTask = new UploadTask(MediaType.SMALL_IMG);
                        activeTask.setCallback(taskCallback);
                    } catch (ExceptionInInitializerError e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] ExceptionInInitializerError =", e.getMessage());
                    }

                    try {
                        if (activeTask != null) {
                            activeTask.executeOnExecutor(executor, thumbnailUrl, originalUrl).get();
                        }
                    } catch (CancellationException e) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] cancel upload small task !!! CancellationException =", e.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] ExecutionException =", e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] Exception =", e.getMessage());
                    }
                    activeTask = null;
                    UploadUtils.logDebug("Upload Performance", "P2.2 startUploadSmall()==> UploadTask(); ======== end");
                }

                if (checkToAbort()) {
                    return;
                }

                // With a message, step 2 is reported and then, if the small completion succeeded,
                // bigImageLockA is flagged and notified so uploadBigComplete or the big-failure
                // handler waiting on it can go on. notify wakes only one waiter.
                if (callback != null) {
                    if (hasMessage) {
                        UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                        callback.onStep2Complete(getSelf());
                        // wake up whoever waits for the small image before the big one
                        synchronized (bigImageLockA) {
                            if (photoStatus == UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                                bigImageDoneA = true;
                                bigImageLockA.notify();
                            }
                        }
                        UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                    } else {
                        // Without a message onStep3Complete fires unless photoStatus is already
                        // STEP_3_SUCCESS; uploadSmallComplete leaves STEP_1_SUCCESS on this path,
                        // so it fires unless the big completion has already set STEP_3_SUCCESS.
                        if (photoStatus != UploadUtils.UploadResultType.STEP_3_SUCCESS) {
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                            callback.onStep3Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                            UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                        }
                    }
                }

                if (photoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                    return;
                }else if (photoStatus == UploadUtils.UploadResultType.STEP_3_SMALL_FAIL) {
                    return;
                }

                if (checkToAbort()) {
                    return;
                }
            }
        }.start(); // end of thread...
        UploadUtils.logDebug("Upload Performance", "2.2 UploadMediaHelper.startUploadSmall(); ======== end");

        // This runs on the calling thread right after the small-image thread is started, so it
        // does not wait for the small upload to finish. isAutoRetry is cleared only after
        // startUploadBig() returns, so only the first call with the flag set starts the big image
        // from here.
        if (isAutoRetry) {
            startUploadBig();
            isAutoRetry = false;
        }
    }

    /**
     * Big-image chain on its own thread. It reports onStep3Complete after the task whatever the
     * outcome, as the big image is the last step of the photo flow.
     */
    private void startUploadBig() {
        UploadUtils.logDebug("Upload Performance", "3.1 UploadMediaHelper.startUploadBig(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[startUploadBig]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        if (checkToAbort()) {
            return;
        }

        Thread mThread = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("startUploadBig thread");
                if (checkToAbort()) {
                    return;
                }

                // On these fail reasons, or with a location snapshot, no big image task runs:
                // progress is set to 100 and uploadBigComplete is called directly. The
                // non-short-circuit | evaluates all three operands.
                boolean createBigImage = failReason == FailReason.FAIL_BIG_COMPLETE;
                boolean isUpdateBig = failReason == FailReason.FAIL_BIG_UPDATE;
                if (createBigImage | isUpdateBig | hasLocationSnap) {
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    bigImageProgress = 100;
                    callback.onProgress(getSelf());
                    // notify upload done
                    uploadBigComplete();
                } else {
                    // update progress
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    callback.onProgress(getSelf());

                    UploadUtils.logDebug("Upload Performance", "P2.3 startUploadBig()==> UploadTask(); ======== start");
                    // Stored in bigUploadTask rather than activeTask, so the small-image task
                    // running at the same time keeps its own reference.
                    bigUploadTask = new UploadTask(MediaType.BIG_IMG);
                    bigUploadTask.setCallback(taskCallback);
                    try {
                        bigUploadTask.executeOnExecutor(executor, thumbnailUrl, originalUrl).get();
                    } catch (CancellationException e) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] cancel upload big task !!! CancellationException =", e.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] ExecutionException =", e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] Exception =", e.getMessage());
                    }
                    bigUploadTask = null;
                    UploadUtils.logDebug("Upload Performance", "P2.3 startUploadBig()==> UploadTask(); ======== end");
                }

                if (checkToAbort()) {
                    return;
                }

                if (callback != null) {
                    UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                    callback.onStep3Complete(getSelf());
                    UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                    UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                }
            }
        };
        mThread.start();
        UploadUtils.logDebug("Upload Performance", "3.1 UploadMediaHelper.startUploadBig(); ======== end");

    }


    /**
     * Step 1 for voice: posts media/uploadMedia with the token, album, type "Audio" and file name,
     * waits for the reply, stores the PUT URL, completion URL and expiry, and starts opening the
     * PUT connection in the background.
     */
    private void uploadVoiceStep1() {
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVoice_step1(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 start");
        // Set before any early return, so every exit that does not reach a good reply reports
        // STEP_1_FAIL.
        voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;
        if (!hasVoice) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 done #### no voice");
            return;
        }

        if (checkToAbort()) {
            return;
        }

        AppSession mAppSession = AppSession.getInstance();
        String mToken = mAppSession.getToken();
        String fileName = new File(voiceFilePath).getName();
        List<RequestParam> reqParams = new ArrayList<>();
        reqParams.add(new RequestParam("token", mToken));
        reqParams.add(new RequestParam("albumId", voiceAlbumId));
        reqParams.add(new RequestParam("mediaType", "Audio"));
        reqParams.add(new RequestParam("mediaName", fileName));

        UploadUtils.logDebug("Upload Performance", "P3 SendRequest(" + "voice) ==== start ");
        // Sent while holding the monitor, so the answer can only notify once this thread waits.
        synchronized (friendManager) {
        boolean res = friendManager.sendRequest("media", "uploadMedia", reqParams, new FriendManager.ResponseListener() {
            @Override
            public void onResponse(String s, String subPath, String statusCode, String resultString) {
                // A reply counts only with status "200" and a body that parseMediaUploadVoice
                // accepts; any other case leaves voiceResult at STEP_1_FAIL.
                if (statusCode == null) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: mFriendsClient.SendRequest() statuscode == null");
                } else if (!statusCode.equals("200")) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: mFriendsClient.SendRequest() statuscode = " + statusCode);
                } else {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: mFriendsClient.SendRequest() statuscode = 200 !!! OK");
                    if (parseMediaUploadVoice(resultString)) {
                        voiceResult = UploadUtils.UploadResultType.STEP_1_SUCCESS;
                        // The connection upload runs on its own thread and is not awaited. Step 1
                        // counts as successful as soon as the server reply parses, whatever
                        // buildConnection later returns.
                        connVoiceSync = new Semaphore(0, true);
                        // The gate exists before this thread starts, so an UploadTask that starts
                        // later finds it non-null and waits for this connection instead of opening
                        // another.
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVoice_step1 ==> buildConnection(); voice ======== start");
                                boolean res = buildConnection(voiceUploadUrl, MediaType.VOICE);
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVoice_step1 ==> buildConnection(); voice ======== end == " + (res ? "OK" : "NG"));
                            }

                        }.start();
                    }
                }

                // The listener notifies whether or not the reply was good, so the waiting step
                // thread always wakes once a reply arrives.
                synchronized (friendManager) {
                    friendManager.notify();
                }
                UploadUtils.logDebug("Upload Performance", "P3 SendRequest(" + "voice) ==== end ");
            }
        });
        try {
            synchronized (friendManager) {
                // When sendRequest reports that nothing was sent the thread does not wait and
                // voiceResult stays STEP_1_FAIL.
                if (res) friendManager.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadVoice_step1] InterruptedException =", e.getMessage());
        }
        }

        if (checkToAbort()) {
            return;
        }
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 done");
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVoice_step1(); ======== end");
    }

    /**
     * Step 1 for video: like the voice step, but it needs the part count first, so it waits for
     * prepareUploadMediaVideo, sends partAmount, and on success opens the thumbnail connection and
     * the connection for part 1 on two background threads.
     */
    private void uploadVideoStep1() {
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVideo_step1(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 start");
        videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;
        if (!hasVideo) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 done #### no video");
            return;
        }

        if (checkToAbort()) {
            return;
        }

        AppSession mAppSession = AppSession.getInstance();
        String mToken = mAppSession.getToken();
        // "Unknown" is sent as the media name when there is no item.
        String fileName = (videoItem != null) ? videoItem.getName() : "Unknown";
        List<RequestParam> reqParams = new ArrayList<>();
        reqParams.add(new RequestParam("token", mToken));
        reqParams.add(new RequestParam("albumId", videoAlbumId));
        reqParams.add(new RequestParam("mediaType", "Video"));
        reqParams.add(new RequestParam("mediaName", fileName));
        // wait until the video parts have been prepared
        try {
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
            // prepareUploadMediaVideo releases this semaphore on every path, including failure, so
            // this wait ends even when preparation fails; partCount then keeps whatever value it
            // had.
            videoSemaphore.acquire(1);
            videoSemaphore.release(1);
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
            return;
        }

        // Read only after the semaphore wait, because partCount is known only once the parts are
        // prepared.
        reqParams.add(new RequestParam("partAmount", String.valueOf(multipartInfo.partCount)));

        UploadUtils.logDebug("Upload Performance", "P3 SendRequest(" + "video) ==== start ");
        // Sent while holding the monitor, so the answer can only notify once this thread waits.
        synchronized (friendManager) {
        boolean res = friendManager.sendRequest("media", "uploadMedia", reqParams, new FriendManager.ResponseListener() {
            @Override
            public void onResponse(String s, String subPath, String statusCode, String resultString) {
                if (statusCode == null) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: mFriendsClient.SendRequest() statuscode == null");
                } else if (!statusCode.equals("200")) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: mFriendsClient.SendRequest() statuscode = " + statusCode);
                } else {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: mFriendsClient.SendRequest() statuscode = 200 !!! OK");
                    if (parseMediaUploadVideo(resultString)) {
                        videoResult = UploadUtils.UploadResultType.STEP_1_SUCCESS;
                        // Both gates exist before their threads start. The part-1 gate is created
                        // only for an unfinished upload whose first part has a URL; otherwise the
                        // VIDEO task builds its own connection, or in multipart mode needs none.
                        connVideoImgSync = new Semaphore(0, true);
                        if (!multipartInfo.isCompleted && multipartInfo.getPart(1) != null) connVideoSync = new Semaphore(0, true);
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video thumbnail ======== start");
                                // The video thumbnail is taken from thumbnailUrl and tagged
                                // VIDEO_IMG.
                                boolean res = buildConnection(thumbnailUrl, MediaType.VIDEO_IMG);
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video thumbnail ======== end == " + (res ? "OK" : "NG"));
                            }

                        }.start();
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video ======== start");
                                boolean res = true;
                                // A completed part list needs no connection and counts as success;
                                // a missing part 1 counts as failure.
                                if (!multipartInfo.isCompleted) {
                                    UploadUtils.MultipartInfo.PartInfo currentPart = multipartInfo.getPart(1);
                                    res = (currentPart != null) ? buildConnection(currentPart.url, MediaType.VIDEO) : false;
                                }
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video ======== end == " + (res ? "OK" : "NG"));
                            }

                        }.start();
                    }
                }
                synchronized (friendManager) {
                    friendManager.notify();
                }

                UploadUtils.logDebug("Upload Performance", "P3 SendRequest(" + "voice) ==== end ");
            }
        });

        try {
            synchronized (friendManager) {
                if (res) friendManager.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadVideo_step1] InterruptedException =", e.getMessage());
        }
        }

        if (checkToAbort()) {
            return;
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 done");
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVideo_step1(); ======== end");
    }

    /**
     * Runs the step-1 requests in the order photo, voice, video and stops at the first that fails,
     * returning that status. Example: the photo succeeds and the voice returns STEP_1_FAIL, so the
     * result is STEP_1_FAIL and the video request is never sent; videoResult keeps its earlier
     * value.
     */
    private UploadUtils.UploadResultType uploadStep1() {
        UploadUtils.logDebug("Upload Performance", "1. UploadMediaHelper.upload_step1(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_step1]: ==== STEP-1 start");
        UploadUtils.UploadResultType mStatus = UploadUtils.UploadResultType.STEP_1_SUCCESS;
        // The photo request covers the doodle and the location snapshot as well.
        mStatus = (hasPhoto || hasDoodle || hasLocationSnap) ? uploadPhotoStep1() : mStatus;

        if (mStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS && hasVoice) {
            uploadVoiceStep1();
            mStatus = (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS) ? mStatus : voiceResult;
        }
        if (mStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS && hasVideo) {
            uploadVideoStep1();
            mStatus = (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS) ? mStatus : videoResult;
        }
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_step1]: ==== STEP-1 done !!!!!");
        UploadUtils.logDebug("Upload Performance", "1. UploadMediaHelper.upload_step1(); ======== end");

        return mStatus;
    }

    /**
     * Starts exactly one chain, chosen in the order voice, photo kind, video. The voice chain
     * later runs the small image, and the small image starts the big one; a video present
     * alongside a matching voice or photo is not started from here.
     */
    private void uploadFromStep2ToEnd() {
        UploadUtils.logDebug("Upload Performance", "2. UploadMediaHelper.upload_fromStep2toEnd(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd]: ==== start");

        if (checkToAbort()) {
            return;
        }

        if (hasVoice && (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || voiceResult == UploadUtils.UploadResultType.STEP_2_VOICE_FAIL)) {
            startUploadVoice();
        } else if ((hasPhoto || hasDoodle || hasLocationSnap) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL)) {
            startUploadSmall();
        } else if (hasVideo && (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL || videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) {
            // A video whose thumbnail is still pending restarts with the thumbnail; a
            // STEP_2_VIDEO_FAIL video resumes with the video bytes only.
            if (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                startUploadVideoThumb();
            } else {
                startUploadVideo();
            }
        } else {
            UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd] status no match.......something wrong !!!! (mVoiceStatus)=" + voiceResult + " (mPhotoStatus)=" + photoStatus);
        }
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd]: ==== done !!!!");
        UploadUtils.logDebug("Upload Performance", "2. UploadMediaHelper.upload_fromStep2toEnd(); ======== end");
    }

    /**
     * Same chain choice for the step-3 case, with an extra branch that restarts only the big image
     * after STEP_3_BIG_FAIL. A photo at STEP_1_SUCCESS always matches the small branch first, and
     * a snapshot without photo or doodle matches no photo branch here.
     */
    private void uploadFromStep3ToEnd() {
        UploadUtils.logDebug("Upload Performance", "3. UploadMediaHelper.upload_fromStep3toEnd(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd]: ==== start");

        if (checkToAbort()) {
            return;
        }

        if (hasVoice && (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || voiceResult == UploadUtils.UploadResultType.STEP_3_VOICE_FAIL)) {
            startUploadVoice();
        } else if ((hasPhoto || hasDoodle) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_3_SMALL_FAIL)) {
            startUploadSmall();
        } else if ((hasPhoto || hasDoodle) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_3_BIG_FAIL)) {
            startUploadBig();
        } else if (hasVideo && (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL || videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) {
            if (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                startUploadVideoThumb();
            } else {
                startUploadVideo();
            }
        } else {
            UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd] status no match.......something wrong !!!! (mVoiceStatus)=" + voiceResult + " (mPhotoStatus)=" + photoStatus);
        }
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd]: ==== done !!!!");
        UploadUtils.logDebug("Upload Performance", "3. UploadMediaHelper.upload_fromStep3toEnd(); ======== end");
    }
    /**
     * 5 * 1024 * 1024 is 5242880 bytes, equal to maxChunkSize, which chunkCount and
     * parseMediaUploadVideo divide the file by; changing that value changes partAmount and every
     * part offset.
     */
    private static final long MIN_CHUNKSIZE = 5 * 1024 * 1024;
    private static final long MAX_CHUNKSIZE = MIN_CHUNKSIZE;

    /** Receives progress and completion of upload tasks. */
    private interface UploadTaskListener {
        void onProgress(MediaType type, int progress);

        void onTaskDone(UploadTask task, boolean success);
    }

    /**
     * Step 1 for the photo, doodle or snapshot: one uploadMedia request whose reply gives
     * thumbnailUrl, originalUrl, the completion URL and the expiry; on success the small
     * connection, and for a photo or doodle also the big one, are opened in the background.
     */
    private UploadUtils.UploadResultType uploadPhotoStep1() {
        // ==== STEP-1 Photo - upload photo and get URL response
        UploadUtils.log("Upload Performance", "P1.1 UploadMediaHelper.uploadPhoto_step1(); ======== start");
        UploadUtils.log("UploadMediaHelperV2", "[uploadPhoto_step1]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);

        UploadUtils.log("UploadMediaHelperV2", "[uploadPhoto_step1]: ==== (Photo) STEP-1 start");
        photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;

        if (checkToAbort()) {
            return UploadUtils.UploadResultType.STEP_1_FAIL;
        }
        if (!hasPhoto && !hasDoodle && !hasLocationSnap) {
            UploadUtils.log("UploadMediaHelperV2", "[uploadPhoto_step1]: ==== (Photo) STEP-1 done ===== no photo or doodle or location snap");
            return UploadUtils.UploadResultType.STEP_1_FAIL;
        }

        // send request
        String token = AppSession.getInstance().getToken();
        // Priority is photo, then doodle, then snapshot. Example: a doodle alone gives type
        // "Doodle" and name "Doodle"; a snapshot alone gives type "Photo" and the snapshot file's
        // name.
        String mediaType = hasPhoto ? "Photo" : (hasDoodle ? "Doodle" : (hasLocationSnap ? "Photo" : null));
        String mediaName = hasPhoto ? photoItem.getFileName() : (hasDoodle ? "Doodle" : (hasLocationSnap ? new File(locationSnapPath).getName() : null));
        List<RequestParam> requestParams = new ArrayList<>();
        requestParams.add(new RequestParam("token", token));
        requestParams.add(new RequestParam("albumId", albumId));
        requestParams.add(new RequestParam("mediaType", mediaType));
        requestParams.add(new RequestParam("mediaName", mediaName));
        photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
        UploadUtils.log("Upload Performance", "P3 SendRequest(photo) ==== start ");
        // Sent while holding the monitor, so the answer can only notify once this thread waits.
        synchronized (friendManager) {
        boolean requestSent = this.friendManager.sendRequest("media", "uploadMedia", requestParams, new FriendManager.ResponseListener() {
            @Override
            public void onResponse(String token, String api, String statuscode, String jsonStr) {
                if (statuscode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[uploadPhoto_step1]: mFriendsClient.SendRequest() statuscode == null");
                } else if (!statuscode.equals("200")) {
                    UploadUtils.log("UploadMediaHelperV2", "[uploadPhoto_step1]: mFriendsClient.SendRequest() statuscode = " + statuscode);
                } else {
                    UploadUtils.log("UploadMediaHelperV2", "[uploadPhoto_step1]: mFriendsClient.SendRequest() statuscode = 200 !!! OK");
                    if (parseMediaUploadPhoto(jsonStr)) {
                        // got photoCompleteUrl now
                        photoStatus = UploadUtils.UploadResultType.STEP_1_SUCCESS;
                        // Created before its thread so a later SMALL_IMG task waits for this
                        // connection instead of opening its own.
                        connSmallSync = new Semaphore(0, true);
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); small image ======== start");
                                boolean result = buildConnection(thumbnailUrl, MediaType.SMALL_IMG);
                                UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); small image ======== end == " + (result ? "OK" : "NG"));
                            }
                        }.start();

                        // A location snap on its own gets no big-image upload. Only a photo or
                        // doodle uploads to originalUrl.
                        if (hasPhoto || hasDoodle) {
                            connBigSync = new Semaphore(0, true);
                            new Thread() {
                                @Override
                                public void run() {
                                    UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); big image ======== start");
                                    boolean result = buildConnection(originalUrl, MediaType.BIG_IMG);
                                    UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); big image ======== end == " + (result ? "OK" : "NG"));
                                }
                            }.start();
                        }
                    }
                }
                synchronized (friendManager) {
                    friendManager.notify();
                }
                UploadUtils.log("Upload Performance", "P3 SendRequest(photo) ==== end ");
            }
        });

        try {
            synchronized (friendManager) {
                if (requestSent) {
                    friendManager.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadPhoto_step1] InterruptedException =", e.getMessage());
        }
        }

        UploadUtils.log("UploadMediaHelperV2", "[uploadPhoto_step1]: ==== (Photo) STEP-1 done");
        UploadUtils.log("Upload Performance", "P1.1 UploadMediaHelper.uploadPhoto_step1(); ======== end");
        // Read after the wait, so it reflects the listener's write when a reply arrived; with no
        // request sent it stays STEP_1_FAIL.
        return photoStatus;
    }

    /**
     * Fills thumbnailUrl from thumbnail "1", originalUrl from original "1", photoCompleteUrl from "complete",
     * and photoTimeout from "timeout". Any missing key returns false. Fields read before the failing
     * key keep their new values.
     */
    private boolean parseMediaUploadPhoto(String jsonStr) {
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== start");
        if (checkToAbort()) {
            return false;
        }
        JSONObject obj;
        try {
            obj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== new JSONObject(jsonStr) fail... ");
            return false;
        }

        // get image url
        try {
            // The thumbnail object holds its URL under key "1".
            JSONObject mediaObj = obj.getJSONObject("thumbnail");
            thumbnailUrl = mediaObj.getString("1");
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'small url' =" + thumbnailUrl);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'small' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            JSONObject mediaObj = obj.getJSONObject("original");
            originalUrl = mediaObj.getString("1");
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'original url' =" + originalUrl);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            photoCompleteUrl = obj.getString("complete");
            // The reply's timeout is in seconds; multiplying by 1000 gives the milliseconds Date
            // expects, so 1,000 becomes 1,000,000 ms since the epoch.
            long now = obj.getLong("timeout") * 1000; //second -> millisecond
            photoTimeout = new Date(now);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done !!!");
        return true;
    }

    /**
     * Needs original "1", "complete" and "timeout". These fill voiceUploadUrl, voiceCompleteUrl and
     * voiceTimeout, and any missing key returns false.
     */
    private boolean parseMediaUploadVoice(String jsonStr) {
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoice]: ==== start");
        if (checkToAbort()) {
            return false;
        }
        JSONObject obj;
        try {
            obj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoice]: ==== done" + " ==== new JSONObject(jsonStr) fail... ");
            return false;
        }

        JSONObject mediaObj;
        try {
            mediaObj = obj.getJSONObject("original");
            voiceUploadUrl = mediaObj.getString("1");
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoice]: ==== done" + " ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            voiceCompleteUrl = obj.getString("complete");
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoice]: ==== done" + " ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            long now = obj.getLong("timeout") * 1000; //second -> millisecond
            voiceTimeout = new Date(now);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoice]: ==== done !!!");
        return true;
    }

    /**
     * The thumbnail URL goes to thumbnailUrl, as for photos. "original" holds one URL per part, keyed
     * "1" to "N". multipartInfo and videoInfo must be set before this is called, because their
     * fields are read here.
     */
    private boolean parseMediaUploadVideo(String jsonStr) {
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideo]: ==== start");
        if (checkToAbort()) {
            return false;
        }
        JSONObject obj;
        try {
            obj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideo]: ==== done" + " ==== new JSONObject(jsonStr) fail... ");
            return false;
        }

        // video thumbnail
        JSONObject mediaObj;
        try {
            mediaObj = obj.getJSONObject("thumbnail");
            thumbnailUrl = mediaObj.getString("1");
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'small' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            mediaObj = obj.getJSONObject("original");

            // In multipart mode the reply must hold exactly partCount URLs, keyed "1" to
            // partCount.
            if (multipartInfo.multipartEnabled) {
                if (mediaObj.length() != multipartInfo.partCount) {
                    UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideo]: ==== done" + " ==== Url size is no expected: " + mediaObj.length());
                    return false;
                }
                multipartInfo.reset();
                for(int i = 1; i <= multipartInfo.partCount; i++){
                    try {
                        int index = Integer.parseInt(String.valueOf(i));
                        long chunkSize = maxChunkSize;
                        // Every part is maxChunkSize except a short last part. Example: a
                        // 12,582,912-byte file has 3 parts; parts 1 and 2 are 5,242,880 bytes and
                        // part 3 is 12,582,912 mod 5,242,880 = 2,097,152 bytes. A file of exactly
                        // 10,485,760 bytes has 2 full parts, since the remainder is 0.
                        if (i == multipartInfo.partCount && videoInfo.fileSize%maxChunkSize != 0) {
                            chunkSize = videoInfo.fileSize%maxChunkSize;
                        }
                        // i is an int and maxChunkSize a long, so the product is computed in long.
                        // Offsets for the 3-part example: 0, 5,242,880 and 10,485,760.
                        long offset = Math.max(0, (i-1) * maxChunkSize);
                        multipartInfo.addChunk(MediaType.VIDEO, index, mediaObj.getString(String.valueOf(i)), chunkSize, offset, false);
                    } catch (NumberFormatException e) {
                        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideo]: ==== done" + " ==== Cannot parse url index to int: " + e);
                        return false;
                    }
                }
            } else {
                try {
                    // A single part covers the whole file from offset 0 under key "1".
                    int index = Integer.parseInt(String.valueOf(1));
                    multipartInfo.addChunk(MediaType.VIDEO, index, mediaObj.getString("1"), videoInfo.fileSize, 0, false);
                } catch (NumberFormatException e) {
                    UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideo]: ==== done" + " ==== Cannot parse url index to int: " + e);
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadVideo] Exception =", e.getMessage());
                    return false;
                }
            }
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideo]: ==== done" + " ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            videoCompleteUrl = obj.getString("complete");
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideo]: ==== done" + " ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            long now = obj.getLong("timeout") * 1000; //second -> millisecond
            videoTimeout = new Date(now);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoice]: ==== done !!!");
        return true;
    }

    /**
     * Completion of the small image. With a message it sends one completion request carrying both
     * the thumbnail and the big-image payloads; without one it sends nothing and only marks the
     * small step done, so uploadBigComplete can send the combined request.
     */
    private void uploadSmallComplete() {
        UploadUtils.log("Upload Performance", "P3.2 uploadSmall_complete(); ======== start");
        UploadUtils.log("UploadMediaHelperV2", "[uploadSmall_complete]: ==== start");
        if (checkToAbort()) {
            return;
        }

        String imagePayload;
        String bigImgPayload;

        if (hasMessage) {
            // ETag and local MD5 differing shows only in the log; the upload goes on either way.
            if ((photoThumbUrl != null) && (imageInfo != null) && !photoThumbUrl.equals(imageInfo.md5)) {
                UploadUtils.log("UploadMediaHelperV2", "[uploadSmall_complete]: ==== small image MD5 mismatch !!!"
                        + " [" + photoThumbUrl + "] vs [" + imageInfo.md5 + "]");
            }

            // build Media Info
            imagePayload = UploadUtils.buildMediaInfo(imageInfo, audioPath, photoThumbUrl);

            // build bigImageInfo(if any)
            if (bigImgInfo != null) {
                // With a message the big payload is built with the local MD5 in place of the big
                // image's ETag.
                bigImageUrl = (bigImgInfo == null) ? null : bigImgInfo.md5;
                if ((bigImageTag == null) || bigImageTag.isEmpty()) {
                    bigImageTag = UploadUtils.computeKey((bigImgInfo == null) ? "" : bigImgInfo.path, bigImagePath);
                }
                // doodleItem.color is read only when hasDoodle is set; the color goes into the big
                // payload.
                bigImgPayload = UploadUtils.buildBigInfo(bigImgInfo, bigImagePath, bigImageUrl, bigImageTag, hasDoodle ? doodleItem.color : null);
            } else {
                bigImgPayload = UploadUtils.emptyPayload();
            }
            // Runs on the executor thread that finished the small task and blocks it until the
            // completion reply arrives.
            completeSmallUpload(imagePayload, bigImgPayload);   // ==== CALL to upload complete
        } else {
            // The flag is set inside the lock, so uploadBigComplete proceeds whether it already
            // waits or arrives later. photoStatus drops back to STEP_1_SUCCESS, so a resume from
            // this state treats the small image as not yet done.
            synchronized (bigImageLockB) {
                bigImageDoneB = true;
                photoStatus = UploadUtils.UploadResultType.STEP_1_SUCCESS;
                failReason = FailReason.FAIL_NONE;
                bigImageLockB.notify();
            }
        }
        UploadUtils.log("UploadMediaHelperV2", "[uploadSmall_complete]: ==== done !!!");
        UploadUtils.log("Upload Performance", "P3.2 uploadSmall_complete(); ======== end");
    }

    /**
     * Completion of the voice: the thumbnail payload is empty and the voice payload carries the
     * info, path, ETag, length and "Audio"; runs on the executor thread that uploaded the voice.
     */
    private void uploadVoiceComplete() {
        UploadUtils.log("Upload Performance", "P3.1 uploadVoice_complete(); ======== start");
        UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_complete]: ==== start");
        if (checkToAbort()) {
            return;
        }
        String bigImgPayload = UploadUtils.emptyPayload();
        String voicePayload;
        // The length defaults to "0" when no duration was given.
        String voiceLength = (voiceDuration != null) ? voiceDuration : "0";

        // voiceInfo must be set whenever voiceUrl is; prepareUploadMediaVoice fills it before
        // releasing the latch that the voice task waits on.
        if ((voiceUrl != null) && !voiceUrl.equals(voiceInfo.md5)) {
            UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_complete]: ==== voice file MD5 mismatch !!!"
                    + " [" + voiceUrl + "] vs [" + voiceInfo.md5 + "]");
        }
        voicePayload = UploadUtils.buildVoiceInfo(voiceInfo, voiceFilePath, voiceUrl, voiceLength, "Audio");

        completeVoiceUpload(bigImgPayload, voicePayload);
        UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_complete]: ==== done !!!");
        UploadUtils.log("Upload Performance", "P3.1 uploadVoice_complete(); ======== end");
    }

    /**
     * Completion of the video: one request carries the thumbnail payload and the video payload,
     * with trim times from a valid item.
     */
    private void uploadVideoComplete() {
        UploadUtils.log("Upload Performance", "P3.1 uploadVideo_complete(); ======== start");
        UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_complete]: ==== start");
        if (checkToAbort()) {
            return;
        }
        String videoLength;
        String videoPayload;
        String imagePayload;
        long trimIn = 0;
        long trimOut = 0;

        if ((photoThumbUrl != null) && (imageInfo != null) && !photoThumbUrl.equals(imageInfo.md5)) {
            UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_complete]: ==== video thumbnail MD5 mismatch !!!"
                    + " [" + photoThumbUrl + "] vs [" + imageInfo.md5 + "]");
        }
        // audioPath is normalised to "" before buildMediaInfo.
        if (audioPath == null) {
            audioPath = "";
        }
        imagePayload = UploadUtils.buildMediaInfo(imageInfo, audioPath, photoThumbUrl);
        videoLength = (videoDuration != null) ? videoDuration : "0";
        // An empty local MD5 skips the comparison; otherwise videoUrl must be set. In multipart
        // mode videoUrl is the ETag of whichever part wrote eTag last.
        if (CountFormatter.isEmpty(videoInfo.md5)) {
            UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_complete]: ==== there is no video file MD5 in mVideoUploadMedia  !!!");
        } else if(!videoUrl.equals(videoInfo.md5)){
            UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_complete]: ==== video file MD5 mismatch !!!"
                    + " [" + videoUrl + "] vs [" + videoInfo.md5 + "]");
        }
        // A missing or invalid item sends trim times 0 and 0.
        if (videoItem != null) {
            if (videoItem.isValid()) {
                trimIn = videoItem.getStartTime();
                trimOut = videoItem.getEndTime();
            }
        }

        // build video url
        videoPayload = UploadUtils.buildVideoInfo(videoInfo,
                videoFilePath, videoUrl, videoLength, "None", trimIn, trimOut);

        completeVideoUpload(imagePayload, videoPayload);
        UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_complete]: ==== done !!!");
        UploadUtils.log("Upload Performance", "P3.1 uploadVideo_complete(); ======== end");
    }

    /**
     * Completion of the big image. With a message no request is sent here: the big payload already
     * went with the small completion, so this only waits for that to succeed and marks the photo
     * STEP_3_SUCCESS. Without a message it builds both payloads and sends the single completion
     * once the small step is marked done.
     */
    private void uploadBigComplete() {
        UploadUtils.log("Upload Performance", "P3.3 uploadBig_complete(); ======== start");
        UploadUtils.log("UploadMediaHelperV2", "[uploadBig_complete]: ==== start");
        if (checkToAbort()) {
            return;
        }
        Log.d("UploadMediaHelperQueue", "[uploadBig_complete] in");

        String imagePayload = null;
        String bigImgPayload;

        // A message goes with this upload: wait until it has been sent
        if (hasMessage) {
            Log.d("UploadMediaHelperQueue", "[uploadBig_complete] wait for mMessageSentSync");
            synchronized (bigImageLockA) { // mMessageSentSync will be notified after message sent
                Log.d("UploadMediaHelperQueue", "[uploadBig_complete] get mMessageSentSync");
                // The flag is checked under the lock: if startUploadSmall flagged success first,
                // no wait is needed.
                if (!bigImageDoneA) {
                    try {
                        Log.d("UploadMediaHelperQueue", "[uploadBig_complete] wait for sending message");
                        bigImageLockA.wait();
                        Log.d("UploadMediaHelperQueue", "[uploadBig_complete] message sent");
                        photoStatus = UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                        Log.d("UploadMediaHelperQueue", "[uploadBig_complete] end, mPhotoStatus = " + photoStatus);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("UploadMediaHelperQueue", "[uploadBig_complete] message sent before big img complete");
                    photoStatus = UploadUtils.UploadResultType.STEP_3_SUCCESS;
                    failReason = FailReason.FAIL_NONE;
                }
            }
        } else {
            if ((photoThumbUrl != null) && (imageInfo != null) && !photoThumbUrl.equals(imageInfo.md5)) {
                UploadUtils.log("UploadMediaHelperV2", "[uploadBig_complete]: ==== small image MD5 mismatch !!!"
                        + " [" + photoThumbUrl + "] vs [" + imageInfo.md5 + "]");
            }
            if ((bigImageUrl != null) && (bigImgInfo != null) && !bigImageUrl.equals(bigImgInfo.md5)) {
                UploadUtils.log("UploadMediaHelperV2", "[uploadBig_complete]: ==== big image MD5 mismatch !!!"
                        + " [" + bigImageUrl + "] vs [" + bigImgInfo.md5 + "]");
            }

            // build mediaInfo
            imagePayload = UploadUtils.buildMediaInfo(imageInfo, audioPath, photoThumbUrl);

            // build bigImageInfo(if any)
            if ((bigImageTag == null) || bigImageTag.isEmpty()) {
                bigImageTag = UploadUtils.computeKey((bigImgInfo == null) ? "" : bigImgInfo.path, bigImagePath);
            }
            bigImgPayload = UploadUtils.buildBigInfo(bigImgInfo, bigImagePath, bigImageUrl, bigImageTag, hasDoodle ? doodleItem.color : null);

            // wait until the small image step has finished
            synchronized (bigImageLockB) {
                // The completion is sent while holding bigImageLockB, so uploadSmallComplete for
                // this helper cannot enter that lock until the reply has arrived.
                if (!bigImageDoneB) {
                    try {
                        bigImageLockB.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                completeBigUpload(imagePayload, bigImgPayload);   // ==== CALL to upload complete
            }
        }
        UploadUtils.log("UploadMediaHelperV2", "[uploadBig_complete]: ==== done !!!");
        UploadUtils.log("Upload Performance", "P3.3 uploadBig_complete(); ======== end");
    }
    /**
     * Separate FriendManager for completion POSTs; like friendManager it is also the monitor each
     * complete method waits on and its result callback notifies.
     */
    private FriendManager completeClient = new FriendManager();

    /*
     * use http connection to Upload complete
     */
    private void completeVoiceUpload(String thumbnailPayload, String originalPayload) {
        // Posts the voice payloads to voiceCompleteUrl and blocks until the reply callback has
        // run.
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: ==== start");

        if (checkToAbort()) {
            return;
        }

        String token = AppSession.getInstance().getToken();
        List<RequestParam> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new RequestParam("token", token));
        nameValuePairs.add(new RequestParam("thumbnail", thumbnailPayload));
        nameValuePairs.add(new RequestParam("original", originalPayload));

        UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");

        final FriendManager.ResultCallback resultCallback = new FriendManager.ResultCallback() {
            @Override
            public void onResult(String requestUrl, String resultStr, String errorCode, String message) {
                // Failure is written first and replaced only on a parsed success. The level is
                // step 2 when there is a message or a photo, while video and small look at
                // hasMessage alone.
                voiceResult = (hasMessage || hasPhoto) ?
                        UploadUtils.UploadResultType.STEP_2_VOICE_FAIL : UploadUtils.UploadResultType.STEP_3_VOICE_FAIL;
                failReason = FailReason.FAIL_VOICE_COMPLETE;
                if (errorCode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: statuscode == null");
                } else if (!errorCode.equals("200")) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: statusCode = " + errorCode);
                } else {
                    // voice
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: statusCode = 200 OK!!");

                    // parseVoiceUploadResponse also saves the MediaObject; voiceMediaObj is later
                    // read for mediaNotes.
                    if (parseVoiceUploadResponse(message)) { // update db
                        voiceResult = (hasMessage || hasPhoto) ?
                                UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                    }
                }

                synchronized (completeClient) {// release synchronization
                    completeClient.notify();
                }

                UploadUtils.log("Upload Performance", "P3 completeUploadMedia(); ==== end ");
            }
        };

        //http method
        // for synchronous: the request goes out while this thread holds the monitor, so its
        // answer can only notify once this thread waits
        try {
            // The callback's notify wakes this thread once the reply has been handled, with
            // voiceResult and failReason already written.
            synchronized (completeClient) {
                completeClient.sendPostRequest(voiceCompleteUrl, nameValuePairs, resultCallback);
                completeClient.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_voice] InterruptedException =", e.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: ==== done !!!");
    }

    /**
     * Posts the video payloads plus partAmount to videoCompleteUrl and blocks until the reply
     * callback has run.
     */
    private void completeVideoUpload(String thumbnailPayload, String originalPayload) {
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: ==== start");

        if (checkToAbort()) {
            return;
        }

        String token = AppSession.getInstance().getToken();
        List<RequestParam> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new RequestParam("token", token));
        nameValuePairs.add(new RequestParam("thumbnail", thumbnailPayload));
        nameValuePairs.add(new RequestParam("original", originalPayload));
        // partAmount repeats the count sent in step 1.
        nameValuePairs.add(new RequestParam("partAmount", String.valueOf(multipartInfo.partCount)));
        // "transcode" is sent only when the item asks for it.
        if (videoItem != null && videoItem.needsTranscode()) {
            nameValuePairs.add(new RequestParam("transcode", "1"));
        }

        UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
        final FriendManager.ResultCallback resultCallback = new FriendManager.ResultCallback() {
            @Override
            public void onResult(String requestUrl, String resultStr, String errorCode, String message) {
                videoResult = hasMessage ?
                        UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL : UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL;
                failReason = FailReason.FAIL_VIDEO_COMPLETE;
                if (errorCode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: statuscode == null");
                } else if (!errorCode.equals("200")) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: statusCode = " + errorCode);
                } else {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: statusCode = 200 OK!!");

                    // parseVideoUploadResponse saves the MediaObject with the video's local path
                    // set.
                    if (parseVideoUploadResponse(message)) { // update db
                        videoResult = hasMessage ?
                                UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                    }
                }

                synchronized (completeClient) {
                    completeClient.notify();
                }

                UploadUtils.log("Upload Performance", "P3 completeUploadMedia(); ==== end ");
            }
        };

        // for synchronous: the request goes out while this thread holds the monitor, so its
        // answer can only notify once this thread waits
        try {
            synchronized (completeClient) {
                completeClient.sendPostRequest(videoCompleteUrl, nameValuePairs, resultCallback);
                completeClient.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_video] InterruptedException =", e.getMessage());
        }
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: ==== done !!!");
    }

    /**
     * Posts both photo payloads to photoCompleteUrl for a message upload and waits for the reply.
     */
    private void completeSmallUpload(String thumbnailPayload, String originalPayload) {
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: ==== start");
        if (checkToAbort()) {
            return;
        }

        // Without a message the status ternary resolves to STEP_3_SMALL_FAIL and no request is
        // sent; uploadSmallComplete calls this only with a message.
        if (!hasMessage) {
            photoStatus = hasMessage ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
            failReason = FailReason.FAIL_SMALL_COMPLETE;
            UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small] out === none message case");
            return;
        }

        // voiceMediaObj is assigned only by parseVoiceUploadResponse, so when hasVoice is set the
        // voice completion must succeed before this runs. Otherwise getMediaId() is called on a
        // null reference.
        String mediaNotes = hasVoice ? String.valueOf(voiceMediaObj.getMediaId()) : null;
        String descriptionText = description;

        String token = AppSession.getInstance().getToken();
        List<RequestParam> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new RequestParam("token", token));
        nameValuePairs.add(new RequestParam("thumbnail", thumbnailPayload));
        nameValuePairs.add(new RequestParam("original", originalPayload));
        // Optional fields are added only when present.
        if (descriptionText != null) {
            nameValuePairs.add(new RequestParam("description", descriptionText));
        }
        if (mediaNotes != null) {
            nameValuePairs.add(new RequestParam("mediaNotes", mediaNotes));
        }

        UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
        final FriendManager.ResultCallback resultCallback = new FriendManager.ResultCallback() {
            @Override
            public void onResult(String requestUrl, String resultStr, String errorCode, String message) {
                // Failure is written first and success only when the reply parses;
                // parsePhotoUploadResponse with true also fills the thumbnail cache and removes
                // the temporary small file.
                photoStatus = hasMessage ?
                        UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                failReason = FailReason.FAIL_SMALL_COMPLETE;
                if (errorCode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: statuscode == null");
                } else {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small] statusCode=" + errorCode);
                    if (!errorCode.equals("200")) {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: statusCode = " + errorCode);
                    } else {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: statusCode = 200 OK!!");

                        if (parsePhotoUploadResponse(message, true)) { // update db
                            photoStatus = hasMessage ?
                                    UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                            failReason = FailReason.FAIL_NONE;
                        }
                    }
                }

                synchronized (completeClient) {
                    completeClient.notify();
                }

                UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== end ");
            }
        };

        // for synchronous: the request goes out while this thread holds the monitor, so its
        // answer can only notify once this thread waits
        try {
            synchronized (completeClient) {
                completeClient.sendPostRequest(photoCompleteUrl, nameValuePairs, resultCallback);
                completeClient.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_small] InterruptedException =", e.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: ==== done !!!");
    }

    /**
     * Posts the combined photo payloads for an upload without a message and waits; called by
     * uploadBigComplete while it holds bigImageLockB.
     */
    private void completeBigUpload(String thumbnailPayload, String originalPayload) {
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: ==== start");
        if (checkToAbort()) {
            return;
        }

        if (hasMessage) {
            UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: ==== should not run into this path !!!!");
        }else {

            // Same dependency as the small path: with hasVoice set, voiceMediaObj must already
            // hold the parsed voice object.
            String mediaNotes = hasVoice ? String.valueOf(voiceMediaObj.getMediaId()) : null;
            String descriptionText = description;

            String token = AppSession.getInstance().getToken();
            List<RequestParam> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new RequestParam("token", token));
            nameValuePairs.add(new RequestParam("thumbnail", thumbnailPayload));
            nameValuePairs.add(new RequestParam("original", originalPayload));
            if (descriptionText != null) {
                nameValuePairs.add(new RequestParam("description", descriptionText));
            }
            if (mediaNotes != null) {
                nameValuePairs.add(new RequestParam("mediaNotes", mediaNotes));
            }

            if (checkToAbort()) {
                return;
            }

            UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
            final FriendManager.ResultCallback resultCallback = new FriendManager.ResultCallback() {
                @Override
                public void onResult(String requestUrl, String resultStr, String errorCode, String message) {
                    // The big path has no step-2 variant; it always reports step 3. The result is
                    // set once at the end: the small-image thread may report meanwhile.
                    UploadUtils.UploadResultType status = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                    FailReason reason = FailReason.FAIL_BIG_COMPLETE;
                    if (errorCode == null) {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: statuscode == null");
                    } else if (!errorCode.equals("200")) {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big] statusCode=" + errorCode);
                    } else {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: statusCode = 200 OK!!");
                        if (parsePhotoUploadResponse(message, false)) { // update db
                            status = UploadUtils.UploadResultType.STEP_3_SUCCESS;
                            reason = FailReason.FAIL_NONE;
                        }
                    }
                    photoStatus = status;
                    failReason = reason;

                    synchronized (completeClient) {
                        completeClient.notify();
                    }

                    UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== end ");
                }
            };

            // for synchronous: the request goes out while this thread holds the monitor, so its
            // answer can only notify once this thread waits
            try {
                synchronized (completeClient) {
                    completeClient.sendPostRequest(photoCompleteUrl, nameValuePairs, resultCallback);
                    completeClient.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_big] InterruptedException =", e.getMessage());
            }
        }

        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: ==== done !!!");
    }

    /*
     * parse http connection response
     */
    private boolean parsePhotoUploadResponse(String jsonStr, boolean smallImage) {
        // Parses a completion reply into photoMediaObj, sets its size, fills the cache for its
        // download URL from the local file and saves it. smallImage chooses whether the thumbnail
        // or the original entry is updated.
        boolean isSuccess = false;
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== start");

        if (checkToAbort()) {
            return false;
        }

        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e2) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return isSuccess;
        }
        JSONObject result;
        try {
            result = json.getJSONObject("result");
        } catch (JSONException e2) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== done ==== 'result' missing. JSONstr=" + jsonStr);
            return isSuccess;
        }

        try {
            // Set true first, so any exception in the block flips it to false, and a null parse
            // result also gives false.
            isSuccess = true;
            this.photoMediaObj = MediaObjectParser.parse(albumId, result);
            MediaObject mediaObject = photoMediaObj;
            if (mediaObject != null) {
                // The big image's measured size wins; without it the thumbnail size is scaled so
                // its longer side is 1280.
                if (bigImgInfo != null) {
                    mediaObject.setWidth(bigImgInfo.width);
                    this.photoMediaObj.setHeight(bigImgInfo.height);
                } else if (imageInfo != null) {
                    // scale the longer side to 1280
                    float ratio = 1280.0F / (imageInfo.width > imageInfo.height ? imageInfo.width : imageInfo.height);
                    // Example: a 640 x 480 thumbnail gives ratio 2.0 and a size of 1280 x 960; 300
                    // x 600 gives ratio about 2.133 and 640 x 1280. A square goes to the else
                    // branch and becomes 1280 x 1280.
                    if (imageInfo.width > imageInfo.height) {
                        this.photoMediaObj.setWidth(1280);
                        this.photoMediaObj.setHeight(Math.round(ratio * imageInfo.height));
                    } else {
                        this.photoMediaObj.setWidth(Math.round(ratio * imageInfo.width));
                        this.photoMediaObj.setHeight(1280);
                    }
                }
                // update image cache
                if (smallImage) {
                    // The cache is filled from the local file before deleteFile removes it; the
                    // local path then points at the source image chosen by media kind.
                    final String downloadURL = photoMediaObj.getThumbnail().downloadUrl;
                    Context context = PfCommon.getContext();
                    GlideUtils.cacheLocalFile(context, downloadURL, smallImagePath);
                    UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== small = downloadURL = " + downloadURL);
                    FileUtility.deleteFile(smallImagePath);
                    smallImagePath = null;
                    String sourcePath = null;
                    if (hasDoodle) {
                        sourcePath = doodleItem.thumb;
                    } else if (hasLocationSnap) {
                        sourcePath = locationSnapPath;
                    } else {
                        sourcePath = photoItem.getPath();
                    }
                    photoMediaObj.getThumbnail().localPath = sourcePath;
                } else {
                    // Big path: same steps for the original entry; a doodle points at its full
                    // image, anything else at the photo item's path.
                    final String downloadURL = photoMediaObj.getOriginal().downloadUrl;
                    Context context = PfCommon.getContext();
                    GlideUtils.cacheLocalFile(context, downloadURL, bigImagePath);
                    UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== big = downloadURL = " + downloadURL);
                    FileUtility.deleteFile(bigImagePath);
                    bigImagePath = null;
                    String sourcePath = null;
                    if (hasDoodle) {
                        sourcePath = doodleItem.path;
                    } else {
                        sourcePath = photoItem.getPath();
                    }
                    photoMediaObj.getOriginal().localPath = sourcePath;
                }

                // Saved through MessageManager only after all fields are set.
                MessageManager.getInstance().saveMediaObject(photoMediaObj);

            } else {
                isSuccess = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete] Exception =", e.getMessage());
            isSuccess = false;
        }

        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== done !!! =========== result =" + isSuccess);

        return isSuccess;
    }

    /**
     * Parses the voice completion reply into voiceMediaObj under voiceAlbumId, sets its local path
     * and saves it.
     */
    private boolean parseVoiceUploadResponse(String jsonStr) {
        boolean isSuccess = false;
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== start");

        if (checkToAbort()) {
            return false;
        }

        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e2) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return isSuccess;
        }
        JSONObject result;
        try {
            result = json.getJSONObject("result");
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== done ==== 'result' missing. JSONstr=" + jsonStr);
            return isSuccess;
        }

        try {
            isSuccess = true;
            this.voiceMediaObj = MediaObjectParser.parse(voiceAlbumId, result);
            MediaObject mediaObject = voiceMediaObj;
            if (mediaObject != null) {
                Context context = PfCommon.getContext();
                String sourcePath = voiceFilePath;
                // Only the destination path is computed; no file is copied in this method.
                String fileName = new File(sourcePath).getName();
                String destFilePath = FileUtility.getVoiceFolder(context) + File.separator + fileName;
                voiceMediaObj.getOriginal().localPath = destFilePath;
                MessageManager.getInstance().saveMediaObject(voiceMediaObj);
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete] Exception =", e.getMessage());
            isSuccess = false;
        }

        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== done !!! =========== result =" + isSuccess);

        return isSuccess;
    }

    /**
     * Parses the video completion reply into videoMediaObj under videoAlbumId and saves it.
     */
    private boolean parseVideoUploadResponse(String jsonStr) {
        boolean isSuccess = false;
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== start");

        if (checkToAbort()) {
            return false;
        }

        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e2) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return isSuccess;
        }
        JSONObject result;
        try {
            result = json.getJSONObject("result");
        } catch (JSONException e1) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== done ==== 'result' missing. JSONstr=" + jsonStr);
            return isSuccess;
        }

        try {
            isSuccess = true;

            this.videoMediaObj = MediaObjectParser.parse(videoAlbumId, result);
            MediaObject mediaObject = videoMediaObj;
            if (mediaObject != null) {
                // The video original's local path is taken from videoFilePath as it stands.
                videoMediaObj.getOriginal().localPath = videoFilePath;
                MessageManager.getInstance().saveMediaObject(videoMediaObj);
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadVideoComplete] Exception =", e.getMessage());
            isSuccess = false;
        }

        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== done !!! =========== result =" + isSuccess);
        return isSuccess;
    }

    /**
     * Runs each prepare step for the media present. &= evaluates every call even after a failure,
     * which matters because each prepare method releases the semaphore its waiters block on.
     */
    public boolean prepareUploadMedia() {
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMedia]: ==== start");
        boolean result = true;
        if (hasVoice) {
            result &= prepareUploadMediaVoice();
        }
        if (hasVideo) {
            result &= prepareUploadMediaVideo();
        }
        if (hasPhoto) {
            result &= prepareUploadMediaPhoto();
        }
        if (hasDoodle) {
            result &= prepareUploadMediaDoodle();
        }
        if (hasLocationSnap) {
            result &= prepareUploadMediaLocationSnap();
        }

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMedia]: ==== done !!!!");
        return result;
    }

    /**
     * Reads the voice file once into memory, records its key, names and MD5, then releases
     * voiceSemaphore. A missing file still returns true with voiceInfo unfilled.
     */
    public boolean prepareUploadMediaVoice() {
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== start");
        boolean result = false;

        try {
            if (hasVoice && new File(voiceFilePath).exists()) {
                if (voiceInfo == null) {
                    voiceInfo = new UploadUtils.MediaUploadInfo();
                }
                voiceInfo.fileKey = UploadUtils.getFileKey(voiceFilePath);
                voiceInfo.fileName = new File(voiceFilePath).getName();
                voiceInfo.name = new File(voiceFilePath).getName();
                // The hash is taken from the file at fileKey; the bytes read next are what the
                // voice task sends.
                voiceInfo.md5 = computeFileMd5(voiceInfo.fileKey);
                voiceInfo.data = UploadUtils.readFile(voiceInfo.fileKey);

            }

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaVoice] Exception =", e.getMessage());
            result = false;
        }


        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== smfPrepareVoiceSync.release(1) ==== ");
        // Released after the try, so an exception still opens the latch.
        voiceSemaphore.release(1);
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== done !!!!");
        return result;
    }

    /**
     * Connection gates between buildConnection and UploadTask: each holds no permit while a build
     * runs and gets one when the build ends, success or not. A null gate tells the task that no
     * build was started, so it builds the connection itself.
     */
    Semaphore connVoiceSync;
    Semaphore connVideoSync;
    Semaphore connBigSync;
    Semaphore connVideoImgSync;
    /**
     * Voice and video output streams; buildConnection stores them next to voiceConnection and
     * videoConnection.
     */
    private DataOutputStream voiceStream;
    private DataOutputStream videoStream;

    // Prepare photo data.
    public boolean prepareUploadMediaPhoto() {
        // Asks FileUtility for a small and a big image from the photo, then measures, reads and
        // hashes both; imageSemaphore is released whatever happened.
        boolean returnVal = true;
        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== start");

        try {
            if (hasPhoto && photoItem != null) {
                String photoUri = String.valueOf(photoItem.getId());
                String folderPath = photoItem.getPath();

                long startTagTime = System.currentTimeMillis();
                UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto] CLUtility.obtainImages() ==== enter");
                Pair<String, String> newImg = FileUtility.obtainImages(photoUri, folderPath, -1, false);
                UploadUtils.logInfo("UploadMediaHelperV2",
                        "[prepareUploadMediaPhoto] CLUtility.obtainImages() ==== leave ("
                        + (System.currentTimeMillis() - startTagTime) + " ms)");

                if (newImg == null) {
                    UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== obtain images fail !!!!");
                    returnVal = false;
                } else {
                    smallImagePath = newImg.first;
                    bigImagePath = newImg.second;

                    if (imageInfo == null) {
                        imageInfo = new UploadUtils.UploadInfo();
                    }
                    Pair<Integer, Integer> dimNails;
                    dimNails = FileUtility.getImageDimension(smallImagePath);
                    imageInfo.width = dimNails.first;
                    imageInfo.height = dimNails.second;

                    imageInfo.displayName = photoItem.getDisplayName();
                    imageInfo.fileName = new File(smallImagePath).getName();

                    // The whole file is read into memory, and the md5 field keeps whatever
                    // computeMd5 returns for those bytes.
                    imageInfo.data = UploadUtils.readFile(smallImagePath);
                    imageInfo.md5 = computeMd5(imageInfo.data);

                    // The big image is prepared the same way as the small one, reusing an existing
                    // bigImgInfo.
                    if (bigImgInfo == null) {
                        bigImgInfo = new UploadUtils.UploadInfo();
                    }
                    dimNails = FileUtility.getImageDimension(bigImagePath);
                    bigImgInfo.width = dimNails.first;
                    bigImgInfo.height = dimNails.second;

                    bigImgInfo.displayName = photoItem.getDisplayName();
                    bigImgInfo.fileName = new File(bigImagePath).getName();

                    bigImgInfo.data = UploadUtils.readFile(bigImagePath);
                    bigImgInfo.md5 = computeMd5(bigImgInfo.data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaPhoto] Exception =", e.getMessage());
            returnVal = false;
        }

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== smfPreparePhotoSync.release(1) ==== ");
        imageSemaphore.release(1);

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== done !!!!");
        return returnVal;
    }

    /**
     * Fills imageInfo from the video's thumbnail and videoInfo from the video file, computes the
     * part count, and releases videoSemaphore on every path.
     */
    public boolean prepareUploadMediaVideo(){
        UploadUtils.logInfo("UploadMediaHelperV2", " [prepareUploadMediaVideo]: ==== start");
        boolean returnVal = true;
        String errMsg = "error";

        try {
            // The thumbnail path is set before the existence check; with a null videoItem this
            // throws, the catch returns false and the semaphore is still released.
            smallImagePath = videoItem.getThumbnailPath();

            if (hasVideo && new File(videoFilePath).exists() && new File(smallImagePath).exists()) {
                if (imageInfo == null) {
                    imageInfo = new UploadUtils.UploadInfo();
                }

                Pair<Integer, Integer> dimNails = FileUtility.getImageDimension(smallImagePath);
                imageInfo.width = dimNails.first;
                imageInfo.height = dimNails.second;

                imageInfo.displayName = videoItem.getDisplayName();
                imageInfo.fileName = videoItem.getDisplayName();

                imageInfo.data = UploadUtils.readFile(smallImagePath);
                imageInfo.md5 = computeMd5(imageInfo.data);

                if (videoInfo == null) {
                    videoInfo = new UploadUtils.UploadInfo();
                }

                // data stays null for video, so uploadData streams the file named in parts rather
                // than a memory buffer, and chunkCount sees a non-empty parts path.
                videoInfo.data = null;
                videoInfo.parts = videoFilePath;
                videoInfo.fileSize = new File(videoFilePath).length();

                // File MD5
                videoInfo.md5 = computeFileMd5(videoFilePath);

                if (null != multipartInfo) {
                    // Example: 12,582,912 bytes give 3 parts, multipart on and maxRetryCount 6;
                    // exactly 5,242,880 bytes give 1 part, multipart off and maxRetryCount 2.
                    multipartInfo.partCount = chunkCount(MediaType.VIDEO, videoInfo);
                    multipartInfo.multipartEnabled = multipartInfo.partCount > 1L;
                    maxRetryCount = (int) multipartInfo.partCount * 2;
                    if (multipartInfo.multipartEnabled) {
                        UploadUtils.logInfo("UploadMediaHelperV2",
                                "[prepareUploadMediaVideo] Enable Multipart size=" + multipartInfo.partCount +
                                " and Max retry count=" + maxRetryCount);
                    }
                }

                videoInfo.displayName = (videoItem != null) ? videoItem.getDisplayName() : "";
                videoInfo.fileName = (videoItem != null) ? videoItem.getDisplayName() : "";

            } else {
                // The first failing check picks the message: missing video file, then missing
                // thumbnail, then no video flag.
                if (!new File(videoFilePath).exists()) {
                    errMsg = String.format("[prepareUploadMediaVideo] Video path dose not exist!! (%s)", videoFilePath);
                } else if (!new File(smallImagePath).exists()) {
                    errMsg = String.format("[prepareUploadMediaVideo] Video thumbnail path dose not exist!! (%s)", smallImagePath);
                } else if (!hasVideo) {
                    errMsg = "[prepareUploadMediaVideo] No video item";
                }
                UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaVideo] Prepare upload video failed: " + errMsg);
                returnVal = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaVideo] Exception =", e.getMessage());
            returnVal = false;
        }
        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaVideo]: ==== smfPrepareVideoSync.release(1) ==== ");
        videoSemaphore.release(1);

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaVideo]: ==== done !!!!");

        return returnVal;
    }

    /**
     * Like the photo preparation, but with the doodle's thumb and full image as the small and big
     * files; releases imageSemaphore on every path.
     */
    public boolean prepareUploadMediaDoodle() {
        boolean returnVal = true;
        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== start");

        try {
            if (hasDoodle && doodleItem != null) {
                // The false result does not stop the method: smallImagePath, bigImagePath and the
                // fields of both info objects are then replaced with the doodle's.
                if (hasPhoto) {
                    UploadUtils.logInfo("UploadMediaHelperV2",
                            "[prepareUploadMediaDoodle]: ==== already had photo to upload, cannot upload doodle !!!!");
                    returnVal = false;
                }
                smallImagePath = doodleItem.thumb;
                bigImagePath = doodleItem.path;

                if (imageInfo == null) {
                    imageInfo = new UploadUtils.UploadInfo();
                }
                Pair<Integer, Integer> dimNails;
                dimNails = FileUtility.getImageDimension(smallImagePath);
                imageInfo.width = dimNails.first;
                imageInfo.height = dimNails.second;

                imageInfo.displayName = new File(smallImagePath).getName();
                imageInfo.fileName = new File(smallImagePath).getName();

                imageInfo.data = UploadUtils.readFile(smallImagePath);
                imageInfo.md5 = computeMd5(imageInfo.data);

                if (bigImgInfo == null) {
                    bigImgInfo = new UploadUtils.UploadInfo();
                }
                dimNails = FileUtility.getImageDimension(bigImagePath);
                bigImgInfo.width = dimNails.first;
                bigImgInfo.height = dimNails.second;

                bigImgInfo.displayName = new File(bigImagePath).getName();
                bigImgInfo.fileName = new File(bigImagePath).getName();

                bigImgInfo.data = UploadUtils.readFile(bigImagePath);
                bigImgInfo.md5 = computeMd5(bigImgInfo.data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaDoodle] Exception =", e.getMessage());
            returnVal = false;
        }

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== smfPreparePhotoSync.release(1) ==== ");
        imageSemaphore.release(1);

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== done !!!!");
        return returnVal;
    }


    /**
     * Prepares a location snapshot as the small image only, with no big image; imageSemaphore is
     * released on every path.
     */
    public boolean prepareUploadMediaLocationSnap() {
        boolean returnVal = true;
        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== start");

        try {
            if (hasLocationSnap && locationSnapPath != null) {
                if (hasPhoto) {
                    UploadUtils.logInfo("UploadMediaHelperV2",
                            "[prepareUploadMediaLocationSnap]: ==== already had photo to upload, cannot upload Location snapshot image !!!!");
                    returnVal = false;
                }
                // The snapshot file itself serves as the thumbnail; its dimensions, bytes and MD5
                // fill imageInfo.
                smallImagePath = locationSnapPath;
                bigImagePath = null;

                if (imageInfo == null) {
                    imageInfo = new UploadUtils.UploadInfo();
                }
                Pair<Integer, Integer> dimNails;
                dimNails = FileUtility.getImageDimension(smallImagePath);
                imageInfo.width = dimNails.first;
                imageInfo.height = dimNails.second;

                imageInfo.displayName = new File(smallImagePath).getName();
                imageInfo.fileName = new File(smallImagePath).getName();

                imageInfo.data = UploadUtils.readFile(smallImagePath);
                imageInfo.md5 = computeMd5(imageInfo.data);

                // A location snapshot has no big image.
                bigImgInfo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap] Exception =", e.getMessage());
            returnVal = false;
        }

        UploadUtils.logInfo("UploadMediaHelperV2",
                "[prepareUploadMediaLocationSnap]: ==== smfPreparePhotoSync.release(1) ==== ");
        imageSemaphore.release(1);

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== done !!!!");
        return returnVal;
    }

    /**
     * Opens a PUT connection for one media type and publishes it through that type's gate. It
     * waits for the matching preparation, makes sure a closed gate exists, closes any previous
     * connection, tries up to three times, stores the new pair and releases the gate once.
     */
    private boolean buildConnection(String uploadURL, MediaType next) {
        boolean returnVal = false;
        DataOutputStream outStream = null;
        UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== start");
        HttpURLConnection uConnection = null;
        int dataLength = 0;


        // The body length must be known before connecting because tryConnect uses fixed-length
        // streaming; for voice it is the prepared byte count, or 0 when nothing was read.
        if (next == MediaType.VOICE) {

            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== voice (uploadURL = [" + uploadURL + "])");
            try {
                // -- wait for the voice data to be prepared
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== enter ");
                voiceSemaphore.acquire(1);
                voiceSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== fail !!!! ");
                return returnVal;
            }

            // A zero-permit semaphore is made unless step 1 already made the one that this build
            // releases (a task that found it waits on it instead of building a second connection);
            // it is released exactly once below, whether or not the connection succeeded.
            if (connVoiceSync == null || connVoiceSync.availablePermits() > 0) connVoiceSync = new Semaphore(0, true);

            uConnection = voiceConnection;
            outStream = voiceStream;
            if (voiceInfo != null && voiceInfo.data != null)
                dataLength = voiceInfo.data.length;

        } else if (next == MediaType.VIDEO) {

            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== small (uploadURL = [" + uploadURL + "])");
            try {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                videoSemaphore.acquire(1);
                videoSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
                return returnVal;
            }

            if (connVideoSync == null || connVideoSync.availablePermits() > 0) connVideoSync = new Semaphore(0, true);

            uConnection = videoConnection;
            outStream = videoStream;
            dataLength = (int) videoInfo.fileSize;

        } else if (next == MediaType.VIDEO_IMG) {
            try {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                videoSemaphore.acquire(1);
                videoSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
                return returnVal;
            }

            if (connVideoImgSync == null || connVideoImgSync.availablePermits() > 0) connVideoImgSync = new Semaphore(0, true);

            uConnection = smallImgConn;
            outStream = smallImgOut;
            // VIDEO_IMG reads imageInfo.data directly, so the video thumbnail must have been
            // prepared.
            dataLength = imageInfo.data.length;


        } else if (next == MediaType.SMALL_IMG) {
            try {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== enter ");
                imageSemaphore.acquire(1);
                imageSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== fail !!!! ");
                return returnVal;
            }

            if (connSmallSync == null || connSmallSync.availablePermits() > 0) connSmallSync = new Semaphore(0, true);

            uConnection = smallImgConn;
            outStream = smallImgOut;
            if (imageInfo != null && imageInfo.data != null)
                dataLength = imageInfo.data.length;
        } else if (next == MediaType.BIG_IMG) {
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== big (uploadURL = [" + uploadURL + "])");
            try {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== enter ");
                imageSemaphore.acquire(1);
                imageSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== fail !!!! ");
                return returnVal;
            }

            if (connBigSync == null || connBigSync.availablePermits() > 0) connBigSync = new Semaphore(0, true);

            uConnection = bigImgConnection;
            outStream = bigImgOut;
            if (bigImgInfo != null && bigImgInfo.data != null)
                dataLength = bigImgInfo.data.length;
        }

        // Closing the earlier stream and connection releases a pair left from a previous attempt
        // before the new one replaces it in the fields.
        try {
            if (outStream != null) {
                outStream.close();
            }
            if (uConnection != null) {
                uConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[buildConnection] Exception =", e.getMessage());
        }

        // First try OkHttp, then retry twice with the default HttpURLConnection.
        Pair<HttpURLConnection, DataOutputStream> result = tryConnect(uploadURL, false, dataLength);
        // Three attempts in all: the first with OkHttp and 30-second timeouts, the next two with
        // the platform's default HttpURLConnection.
        if (result == null) {
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== retry tryConnect() 1 ##### ");
            result = tryConnect(uploadURL, true, dataLength);

            if (result == null) {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== retry tryConnect() 2 ##### ");
                result = tryConnect(uploadURL, true, dataLength);
            }
        }

        // The gate is released whether or not a connection was made, so a waiting task always
        // wakes; after a failure it finds either no stream or the closed one from before, and its
        // upload fails.
        if (next == MediaType.VOICE) {
            if (result != null) {
                voiceConnection = result.first;
                voiceStream = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVoiceSync.release(1) ==== ");
            connVoiceSync.release(1);

        } else if (next == MediaType.VIDEO) {
            if (result != null) {
                videoConnection = result.first;
                videoStream = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVideoSync.release(1) ==== ");
            connVideoSync.release(1);

        } else if (next == MediaType.VIDEO_IMG) {
            if (result != null) {
                smallImgConn = result.first;
                smallImgOut = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVideoImgSync.release(1) ==== ");
            this.connVideoImgSync.release(1);

        } else if (next == MediaType.SMALL_IMG) {
            if (result != null) {
                smallImgConn = result.first;
                smallImgOut = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnSmallSync.release(1) ==== ");
            this.connSmallSync.release(1);

        } else if (next == MediaType.BIG_IMG) {
            if (result != null) {
                bigImgConnection = result.first;
                bigImgOut = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnBigSync.release(1) ==== ");
            connBigSync.release(1);
        }

        UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== done !!");
        // True only when a new pair was stored.
        returnVal = (result != null);
        return returnVal;
    }

    /**
     * Opens the PUT connection for one video part, using the part's own URL and size, and stores
     * it on the part. Other media types leave the URL empty, so every attempt fails to parse it
     * and the result is false.
     */
    private boolean buildSinglePartConnection(MediaType mediaType, int uploadIndex) {
        DataOutputStream outStream = null;
        boolean returnVal = false;
        UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection] ======== start(index=" + uploadIndex + ")");
        HttpURLConnection uConnection = null;
        int dataLength = 0;
        String uploadUrl = "";
        UploadUtils.MultipartInfo.PartInfo uploadPart = null;
        if (mediaType == MediaType.VIDEO) {
          uploadPart = multipartInfo.getPart(uploadIndex);
          if (uploadPart == null) {
              return returnVal;
          }
          uploadUrl = uploadPart.url;
          try {
              // -- wait for video data to be prepared ready.
              UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
              // Same preparation latch as the whole-file path, so no part starts before the file
              // has been measured.
              videoSemaphore.acquire(1);
              videoSemaphore.release(1);
              UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
          } catch (InterruptedException e1) {
              e1.printStackTrace();
              UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
              return returnVal;
          }

          uConnection = uploadPart.connection;
          outStream = uploadPart.output;
          dataLength = (int) uploadPart.size;
        }
        try {
            if (outStream != null) {
                outStream.close();
            }
            if (uConnection != null) {
                uConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[buildSinglePartConnection] Exception =", e.getMessage());
        }

        // Same attempt order as buildConnection: OkHttp once, then the default connection twice.
        Pair<HttpURLConnection, DataOutputStream> result = tryConnect(uploadUrl, false, dataLength);
        if (result == null) {
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== retry tryConnect() 1 ##### ");
            result = tryConnect(uploadUrl, true, dataLength);
            if (result == null) {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== retry tryConnect() 2 ##### ");
                result = tryConnect(uploadUrl, true, dataLength);
            }
        }
        if (result != null) {
            if (mediaType == MediaType.VIDEO) {
                uploadPart.connection = result.first;
                uploadPart.output = result.second;
            }
        } else {
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection] Error!!! result==null");
        }
        returnVal = (result != null);
        UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection] ======== done !!");
        return returnVal;
    }

    /**
     * Opens a PUT connection with a fixed body length and opens its output stream at once, which
     * connects. Returns null when anything throws; exceptions are logged, not passed on.
     */
    private Pair<HttpURLConnection, DataOutputStream> tryConnect(String uploadURL, boolean defaultConn, int dataLength) {
        UploadUtils.logInfo("UploadMediaHelperV2", "[tryConnect] ======== start");

        HttpURLConnection uConnection = null;
        DataOutputStream outStream = null;

        try {
            URL requestURL = new URL(uploadURL);

            if (defaultConn) {
                uConnection = (HttpURLConnection) requestURL.openConnection();
                UploadUtils.logInfo("UploadMediaHelperV2", "[tryConnect] Use Default HttpURLConnection");
            } else {
                // A new OkHttp client is made for each attempt, with 30-second read, write and
                // connect timeouts; the default connection gets no timeouts here.
                OkHttpClient client = new OkHttpClient();
                client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
                client.setWriteTimeout(30000L, TimeUnit.MILLISECONDS);
                client.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
                OkUrlFactory factory = new OkUrlFactory(client);
                uConnection = factory.open(requestURL);
                UploadUtils.logInfo("UploadMediaHelperV2", "[tryConnect] Use OkHttp");
            }
            uConnection.setRequestMethod("PUT");

            // Empty values are sent for these three headers, and Connection: close asks for the
            // socket not to be reused after the PUT.
            uConnection.setRequestProperty("Accept-Encoding", "");
            uConnection.setRequestProperty("User-Agent", "");
            uConnection.setRequestProperty("Content-Type", "");
            uConnection.setRequestProperty("Connection", "close");

            uConnection.setDoInput(true);
            uConnection.setDoOutput(true);
            // The body must then be exactly dataLength bytes; writing a different count makes the
            // request fail.
            uConnection.setFixedLengthStreamingMode(dataLength);

            outStream = new DataOutputStream(uConnection.getOutputStream());
        } catch (SocketException se) {
            se.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] SocketException =", se.getMessage());
        } catch (EOFException eofe) {
            eofe.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] EOFException =", eofe.getMessage());
        } catch (SSLException ssle) {
            ssle.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] SSLException =", ssle.getMessage());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] IOException =", ioe.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] Exception =", e.getMessage());
        }

        // A connection without a stream counts as failure and null is returned.
        if (uConnection == null || outStream == null) {
            return null;
        } else {
            return Pair.create(uConnection, outStream);
        }
    }
	/**
	 * Log tags used by the upload task and the helper methods below.
	 */
	private static final String TAG = "UploadMediaHelperV2";
	private static final String PERF_TAG = "Upload Performance";
	/**
	 * Number of parts for a file: ceil(fileSize / maxChunkSize) for VIDEO, 1 for other types or
	 * when there is neither data nor a parts path. Example: 12,582,912 / 5,242,880 = 2.4, rounded
	 * up to 3. A 0-byte video gives 0, so multipart stays off.
	 */
	private long chunkCount(MediaType type, UploadUtils.UploadInfo info) {
		if (!(info == null || (info.data == null && (info.parts == null || info.parts.isEmpty())))) {
			long size = info.fileSize;
			switch (type) {
			case VIDEO:
				return  (long)Math.ceil(size / (double)maxChunkSize);
			}
		}
		return 1;
	}
	
	/**
	 * MD5 of an in-memory buffer as 32 lower-case hex digits; null for null data or when MD5 is
	 * unavailable. The time taken is logged.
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
			UploadUtils.log(PERF_TAG, "******* getMD5(len=" + data.length + ") = "+(t2-t1)+" ms");
			return md5;
		}
		return null;
	}
	
	/**
	 * MD5 of a file read in 1 KB blocks, so large videos are hashed without loading them whole.
	 * Any failure to open or read yields null, and the stream is closed in finally.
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
	/**
	 * Two lower-case hex digits per byte. The & 0xFF turns a negative byte into 0-255, so -1
	 * becomes ff rather than ffffffff, and a single digit gets a leading zero, so 10 becomes 0a.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(bytes[i] & (0xFF));
			if (hex.length() == 1) {
				ret.append('0');
			}
			ret.append(hex);
		}
		return ret.toString();
	}


	/** background task to upload media */
	private class UploadTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * mediaType picks the branch in doInBackground; buffer holds in-memory bytes, and when it
		 * is null filePath and contentLength describe the file to stream instead; connection and
		 * output are copied from the helper once the gate opens; eTag receives the server's ETag.
		 */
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
		 * Used only in log text; VIDEO and VIDEO_IMG log as "unknown".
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
		/**
		 * For each type: waits until preparation is done, builds a connection unless a gate from
		 * step 1 exists and no failure was counted, waits for the gate, copies the connection,
		 * stream and bytes; then uploads, reports through the callback and returns the result.
		 * Every early false return skips the callback, so taskCallback never sees that failure and
		 * the status fields keep their values.
		 */
		@Override
		protected Boolean doInBackground(String... arg0) {
			UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== start");
			String threadName;
			switch (mediaType) {
			case VOICE:
				threadName = "Upload_Voice_Thread";
				try {
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== enter ");
					voiceSemaphore.acquire(1);
					voiceSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== leave ");
					// A task builds its own connection when no connection gate exists or when
					// failCount is above zero. Otherwise it
					// waits on the gate for a connection opened elsewhere.
					if (connVoiceSync == null || failCount > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (voice) !!!");
						if (failCount > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
						}
						if (!buildConnection(voiceUploadUrl, MediaType.VOICE)) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (voice) !!! === Fail ###");
							return false;	
						}
					}
					if (voiceInfo == null || voiceInfo.data == null) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== byteArr in VoiceUploadMedia is null");
						return false;
					}
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVoiceSync.acquire(1) + release(1) ==== enter ");
					// Waits for the connection build, whether the one started in step 1 or the one
					// just made here.
					connVoiceSync.acquire(1);
					connVoiceSync.release(1);
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVoiceSync.acquire(1) + release(1) ==== leave ");
					connection = voiceConnection;
					output = voiceStream;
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
					if (connVideoSync == null || failCount > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (Video) !!!");
						if (failCount > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
						}
						// multipart uploads need no connection here
						if (!multipartInfo.multipartEnabled) {
							UploadUtils.MultipartInfo.PartInfo part = multipartInfo.getPart(1);
							if (part == null || !buildConnection(part.url, MediaType.VIDEO)){
								UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (video) !!! === Fail ###");
								return false;	
							}
						}
					}
					// In multipart mode no shared connection is taken; each part opens its own.
					// Either way buffer is videoInfo.data, which prepareUploadMediaVideo leaves
					// null, so the file path and size below drive the upload.
					if (multipartInfo.multipartEnabled) {
						buffer = videoInfo.data;
					} else {
						UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== enter ");
						connVideoSync.acquire(1);
						connVideoSync.release(1);
						UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== leave ");
						connection = videoConnection;
						output = videoStream;
						buffer = videoInfo.data;
					}
					// videoInfo.parts holds the video file path.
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
					imageSemaphore.acquire(1);
					imageSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== leave ");
					// Same pattern for the big image, which uses originalUrl.
					if (connBigSync == null || failCount > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (big) !!!");
						if (failCount > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
						}
						if (!buildConnection(originalUrl, MediaType.BIG_IMG)) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (big) !!! === Fail ###");
							return false;	
						}
					}
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnBigSync.acquire(1) + release(1) ==== enter ");
					connBigSync.acquire(1);
					connBigSync.release(1);
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnBigSync.acquire(1) + release(1) ==== leave ");
					connection = bigImgConnection;
					output = bigImgOut;
					// buffer stays null when bigImgInfo has no data; uploadData then tries
					// filePath, which is null for images, and the upload returns false.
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
					if (connSmallSync == null || failCount > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (small) !!!");
						if (failCount > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
						}
						if (!buildConnection(thumbnailUrl, MediaType.SMALL_IMG)) {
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
					videoSemaphore.acquire(1);
					videoSemaphore.release(1);
					UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
					// The video thumbnail follows the same steps with the video latch and its own
					// gate.
					if (connVideoImgSync == null || failCount > 0) {
						UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (small) !!!");
						if (failCount > 0) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
						}
						if (!buildConnection(thumbnailUrl, MediaType.VIDEO_IMG)) {
							UploadUtils.log(TAG, "[UploadTask.UploadTask()]: ==== build connection (smal) !!! === Fail ###");
							return false;	
						}
					}
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== enter ");
					connVideoImgSync.acquire(1);
					connVideoImgSync.release(1);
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
			// threadName is set in every case that reaches this point, since the default case has
			// already returned.
			Thread.currentThread().setName(threadName);
			boolean success = false;
			// Chunked uploads use uploadMultiPart. A whole upload needs the output stream chosen
			// above, and fails without it.
			if (isMultiPartVideo()) {
				success = uploadMultiPart();
			} else {
				if (output == null) {
					UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== done #### mOut == null");
					success = false;
				} else
					success = uploadData();
			}
			UploadUtils.log(PERF_TAG, "U.3 UploadTask.doInBackground()==> callback.onComplete(); ======== start");
			// Called on the executor thread before doInBackground returns; see taskCallback for
			// what follows.
			callback.onComplete(this, success);
			UploadUtils.log(PERF_TAG, "U.3 UploadTask.doInBackground()==> callback.onComplete(); ======== end");
			UploadUtils.log(TAG, "[UploadTask.doInBackground]: ==== done !!! success = "+success);
			return success;
		}
		
		/**
		 * Runs on the main thread, where AsyncTask delivers publishProgress values.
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

        /**
         * Writes the whole body to the open stream in 10 KB steps, from buffer or from the file,
         * publishing progress after each step; then closes the stream, reads the response and
         * treats 200 with an ETag as success.
         */
        private boolean uploadData() {
            UploadUtils.log("Upload Performance", "U.2 do_upload(); ======== start");

            UploadUtils.log(TAG, "[do_upload]: ==== start");
            boolean success = false;
            // Starts at 400, so a response code that is never read counts as failure.
            int responseCode = 400;

            if (output == null) {
                return success;
            }

            FileInputStream inputStream = null;
            try {
                UploadUtils.log("Upload Performance", "U.2 upload data ======== start");
                if (buffer == null) {
                    inputStream = new FileInputStream(filePath);
                    long size = 0;
                    byte[] dataBuf = new byte[readBufSize];
                    int count = 0;
                    // Example: contentLength 25,600 with a 10,240-byte buffer writes 10,240,
                    // 10,240 and 5,120 bytes, publishing 40, 80 and 100 percent.
                    while (size < contentLength) {
                        long step = contentLength - size;
                        if (step > readBufSize) {
                            step = readBufSize;
                        }
                        // The write length is step, not count; a short read is only logged.
                        if ((count = inputStream.read(dataBuf)) != -1) {
                            if (count != step) {
                                Log.w(TAG, "write: " + count + " vs " + step);
                            }
                            output.write(dataBuf, 0, (int) step);
                            // A cancelled AsyncTask turns into a SocketException, which the catch
                            // below logs; the finally block then closes the connection.
                            if (isCancelled()) {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                throw new SocketException("connection abort !!!");
                            }
                            size += step;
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
                    // In-memory bytes go out the same way, in slices of the buffer.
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
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The response code is read after the stream is closed, which completes the
                // request; an error there leaves responseCode at 400.
                try {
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


                // Success needs both HTTP 200 and an ETag header; the first ETag value is kept.
                if (responseCode == 200) {
                    Map<String, List<String>> map = connection.getHeaderFields();
                    List<String> etagList = map.get("ETag");
                    if (etagList != null && etagList.size() >= 1) {
                        eTag = etagList.get(0);
                        success = true;
                        UploadUtils.log(TAG, "[do_upload]: ==== done !!!! success");
                    }
                }
                // Only the task's references are cleared; the helper's connection fields still
                // point at the closed pair until buildConnection replaces them.
                connection = null;
                output = null;

                UploadUtils.log(TAG, "[do_upload]: ==== done #### responseCode = " + responseCode);
                UploadUtils.log("Upload Performance", "U.2 upload data ======== end");
            }

            UploadUtils.log("Upload Performance", "U.2 do_upload(); ======== end");
            return success;
        }

        /**
         * && binds tighter than ?:, so this reads (VIDEO and multipartInfo present) ?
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
            // Percentage of bytes sent over all parts. Example: parts of 5,242,880, 5,242,880 and
            // 2,097,152 bytes with 5,242,880 + 1,048,576 sent gives 6,291,456 * 100 / 12,582,912 =
            // 50. With a zero total the VIDEO case falls through to default and returns 0.
            switch (mediaType) {
                case VIDEO:
                    long uploaded = 0;
                    long total = 0;
                    for (int i = 1; i <= multipartInfo.partCount(); i++) {
                        UploadUtils.MultipartInfo.PartInfo partInfo = multipartInfo.getPart(i);
                        // Java assertions are off unless enabled at run time, so the if below is
                        // what handles a missing part.
                        assert partInfo != null;
                        if (partInfo != null) {
                            uploaded += partInfo.getUploaded();
                            total += partInfo.size;
                        }
                    }
                    if (total > 0) {
                        return (int)(uploaded * 100 / total);
                    }
                default:
                    return 0;
            }
        }

        /**
         * Starts one thread per unfinished part, then polls every 100 ms, publishing progress,
         * until every part reports finished; the result comes from multipartInfo.success(). Parts
         * already finished in an earlier run are left alone, so a retry uploads only the rest.
         */
        private boolean uploadMultiPart() {
            UploadUtils.log("Upload Performance", "U.2 do_uploadMultiPart(); ======== start");
            UploadUtils.log(TAG, "[do_uploadMultiPart]: ==== start");

            for (int i = 1; i <= multipartInfo.partCount(); i++) {
                UploadUtils.MultipartInfo.PartInfo partInfo = multipartInfo.getPart(i);
                if (partInfo != null) {
                    if (!partInfo.finished) {
                        // The counters are reset so a part that failed midway restarts from its
                        // offset.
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
            // An interrupt here is logged and polling goes on; the loop ends only through allDone.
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

		// Single Part Uploading Task
		private class UploadDataRunnable implements Runnable {
			/**
			 * The part this runnable uploads; it owns the part's connection and stream while it
			 * runs.
			 */
			private UploadUtils.MultipartInfo.PartInfo task = null;

			public UploadDataRunnable(UploadUtils.MultipartInfo.PartInfo part) {
				this.task = part;
			}

			/**
			 * Opens the part's own connection, skips to the part's offset in the file, writes its
			 * length in 10 KB steps, then reads the response. After the null check the part is
			 * marked finished on every path, with succeeded true only for HTTP 200 with an ETag.
			 */
			@Override
			public void run() {
				UploadUtils.log("Upload Performance", "U.2 upload data thread ======== start");
				if (task == null) {
					return;
				} else {
					UploadUtils.log("Upload Performance", "Running task index = " + task.index);
				}
				boolean isSucceeded = false;

				// A failed connection marks the part finished and unsuccessful, so allDone can
				// still become true and the loop in uploadMultiPart does not wait forever.
				if (buildSinglePartConnection(this.task.mediaType, this.task.index)
						&& task.output != null) {

				} else {
					UploadUtils.log("Upload Performance", "Error!! buildSinglePartConnection failed");
					task.succeeded = false;
					task.finished = true;
					return;
				}

				int responseCode = 400;

				FileInputStream inputStream = null;
				try {
					UploadUtils.log("Upload Performance", "U.2 upload data thread ======== start uploading");
					// Each part opens its own stream on the file, so parts read independently;
					// skip moves to the part's first byte.
					inputStream = new FileInputStream(filePath);
					inputStream.skip(task.offset);

					// upload data
					int bufferSize = readBufSize;
					byte[] buffer = new byte[bufferSize];

					long writeSize = 0;
					int read;

					// Example: a 2,097,152-byte last part is written as 204 full 10,240-byte steps
					// and one of 8,192 bytes.
					while (task.getUploaded() < task.length) {
						writeSize = task.getUploaded();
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

						// isCancelled refers to the enclosing UploadTask, so cancelling it stops
						// every running part at its next step.
						if (isCancelled()) {
							if (inputStream != null) {
								inputStream.close();
							}
							throw new SocketException("connection abort !!!");
						}
						// This counter is what getProgress sums.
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
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Closing the stream completes this part's request; the response code is read
					// afterwards.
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

					if (responseCode == 200) {
						List<String> etagList = task.connection.getHeaderFields().get("ETag");
						if (etagList != null && etagList.size() >= 1) {
							// eTag is the enclosing task's single field, so with several parts it
							// keeps the value from the part that wrote it last; taskCallback
							// passes that value on as videoUrl.
							eTag = etagList.get(0);
							UploadUtils.log("UploadMediaHelperV2", "[UploadDataRunnable]: ==== done !!!! success: task(" + task.index + ")");
							isSucceeded = true;
						}
					}
					task.connection = null;
					task.output = null;
					UploadUtils.log("UploadMediaHelperV2", "[UploadDataRunnable]: ==== done #### responseCode = " + responseCode);
					UploadUtils.log("Upload Performance", "U.2 upload data ======== end: task(" + task.index +")");
				}

				task.succeeded = isSucceeded;
				task.finished = true;
			}
		}
    }

    /**
     * 10,240 bytes, the step size of every write in uploadData and UploadDataRunnable.
     */
    private static final int readBufSize = 1024 * 10;
    Semaphore smallImageSemaphore;
    Semaphore videoImageSemaphore;
    Semaphore partSemaphore;
}
