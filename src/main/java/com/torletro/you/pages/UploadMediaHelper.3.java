package com.torletro.you.pages;

import android.util.Log;

import com.torletro.you.MessageManager;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.MediaObject;
import com.torletro.you.pages.UploadUtils.UploadResultType;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One upload of a message with optional photo, voice, video, doodle and location snap. It moves
 * through step 1, step 2 and step 3. Its state can be saved with buildUploadContext and restored
 * with setUploadContext, so an interrupted upload can resume at the step it reached.
 */
public class UploadMediaHelper {
    public static class DoodleItem {
        public String path;
        public String thumb;
        public String color;

        /**
         * getString throws on a missing key. Fields read before that key keep their values, later
         * ones stay null, and the exception is only printed.
         */
        public DoodleItem(JSONObject jObj)
        {
            try {
                this.path = jObj.getString("path");
                this.thumb = jObj.getString("thumb");
                this.color = jObj.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns an empty string if building the JSON fails.
         */
        public String toJson()
        {
            String JSON_STR = "";
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("path", this.path);
                jsonObj.put("thumb", this.thumb);
                jsonObj.put("color", this.color);
                JSON_STR = jsonObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return JSON_STR;
        }
    }

    /**
     * This enum is persisted by ordinal in the upload context. Append new values at the end;
     * reordering them misreads saved contexts.
     */
    public static enum FailReason {
        FAIL_NONE, FAIL_VOICE_UPLOAD, FAIL_VOICE_COMPLETE, FAIL_VIDEO_UPLOAD, FAIL_VIDEO_COMPLETE, FAIL_SMALL_UPLOAD, FAIL_SMALL_COMPLETE, FAIL_BIG_UPLOAD, FAIL_BIG_UPDATE, FAIL_BIG_COMPLETE
    }

    public interface UploadStateListener {
        void onStart(UploadMediaHelper uh);
        void onSuccess(UploadMediaHelper uh);
        void onFail(UploadMediaHelper uh);
        void onFinish(UploadMediaHelper uh);
    }

    /**
     * Both arguments are equal, so this evaluates to 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    static final long maxChunkSize = Math.max(5 * 1024 * 1024L, 5 * 1024 * 1024L);

    private Executor executor;
    private UploadUtils.MediaUploadInfo imageInfo;
    private UploadUtils.MediaUploadInfo bigImgInfo;
    private UploadUtils.MediaUploadInfo voiceInfo;
    private UploadUtils.MediaUploadInfo videoInfo;
    private String thumbnailUrl;
    private String originalUrl;
    private String voiceUploadUrl;
    private UploadUtils.MultipartInfo multipartInfo;
    private String photoCompleteUrl;
    private String voiceCompleteUrl;
    private String videoCompleteUrl;
    private Date photoTimeout;
    private Date voiceTimeout;
    private Date videoTimeout;
    private String smallImageUrl;
    private String bigImageUrl;
    private String voiceUrl;
    private String videoUrl;
    private String imageFilePath;
    private ImageItem photoItem;
    private String smallImagePath;
    private String bigImagePath;
    private String voiceFilePath;
    private VideoItem videoItem;
    private DoodleItem doodleItem;
    private String locationSnapPath;
    private String videoFilePath;
    private String albumId;
    private String voiceAlbumId;
    private String videoAlbumId;
    private MediaObject photoMediaObj;
    private MediaObject voiceMediaObj;
    private MediaObject videoMediaObj;
    private UploadStateListener callback;
    private UploadResultType photoStatus;
    private UploadResultType voiceResult;
    private UploadResultType videoResult;
    private MessageObj message;
    private String messageId;
    private String description;
    private String voiceDuration;
    private String videoDuration;
    private int smallImageProgress;
    private int bigImageProgress;
    private int voiceProgress;
    private int videoProgress;
    private String chatId;
    private String uploadContext;
    private boolean hasPhoto;
    private boolean hasVoice;
    private boolean hasVideo;
    private boolean hasMessage;
    private boolean hasDoodle;
    private boolean hasLocationSnap;
    private FailReason failReason;
    private boolean aborted; // Whether the upload has been aborted
    private Object abortLock; // Abort thread lock
    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore bigImgSemaphore;
    Semaphore connSmallSync;
    Semaphore bigImgConnSemaphore;
    Semaphore bigImageDoneSemaphore;

    private interface UploadCallback {
        void onProgress(MediaType type, int progress);

        void onComplete(UploadTask task, boolean success);
    }

    /**
     * A null context returns false and leaves the current state alone. Otherwise the string is
     * kept even when applying it fails.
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
     * Serializes all resumable state into JSON and caches it in uploadContext. The keys must match
     * those read in applyUploadContext. Nested objects are stored as JSON strings. Dates are
     * stored as epoch milliseconds and enums as ordinals. photoStatus, voiceResult, videoResult
     * and failReason must be non-null, because ordinal() is called on each.
     */
    private String buildUploadContext()
    {
        JSONObject mapObj;
        String uploadCtx = null;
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
        // A null timeout stays null rather than becoming 0, so applyUploadContext does not restore
        // a 1970 date.
        uploadContextMap.put("photoTimeout", photoTimeout != null ? photoTimeout.getTime() : null);
        uploadContextMap.put("photoCompleteURL", photoCompleteUrl);
        uploadContextMap.put("voiceUploadURL", voiceUploadUrl);
        uploadContextMap.put("voiceTimeout", voiceTimeout != null ? voiceTimeout.getTime() : null);
        uploadContextMap.put("voiceCompleteURL", voiceCompleteUrl);
        uploadContextMap.put("photoMediaObj", photoMediaObj != null ? photoMediaObj.toJsonString() : null);
        uploadContextMap.put("voiceMediaObj", voiceMediaObj != null ? voiceMediaObj.toJsonString() : null);
        // Ordinals are positional, so reordering UploadResultType changes how saved contexts
        // decode.
        uploadContextMap.put("photoStatus", photoStatus.ordinal());
        uploadContextMap.put("voiceStatus", voiceResult.ordinal());
        uploadContextMap.put("failReason", failReason.ordinal());
        uploadContextMap.put("messageID", messageId);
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
     * Restores fields from uploadContext. A key that is absent or JSON null leaves its field
     * unchanged. Returns false when there is no context, when parsing fails, or on any field
     * error. Fields assigned before a failing key keep their new values, so a failed apply can
     * leave a partly restored state.
     */
    private boolean applyUploadContext()
    {
        boolean bRet = false;
        if (uploadContext != null) {
            JSONObject jObj;
            String json = uploadContext;

            try {
                jObj = new JSONObject(json);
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
                    if (!jObj.isNull("imageItem")) {
                        // imageFilePath is not stored; it is always rebuilt from the restored
                        // image item.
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
                    if (!jObj.isNull("photoMediaObj")) {
                        // The small and big image URLs are not stored either. They come from the
                        // media object's thumbnail and original entries.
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
                    // The stored int indexes values() directly, so it must be a valid ordinal of
                    // the current enum.
                    if (!jObj.isNull("photoStatus"))
                        photoStatus = UploadResultType.values()[jObj.getInt("photoStatus")];
                    if (!jObj.isNull("voiceStatus"))
                        voiceResult = UploadResultType.values()[jObj.getInt("voiceStatus")];
                    if (!jObj.isNull("failReason"))
                        failReason = FailReason.values()[jObj.getInt("failReason")];
                    if (!jObj.isNull("messageID")) {
                        messageId = jObj.getString("messageID");
                        // The message is looked up again from MessageManager; only its id is
                        // persisted.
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
                    // The existing MultipartInfo is released before being replaced, so applying a
                    // context a second time does not drop the old one without releasing it.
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
     * Inside the anonymous Thread classes, this refers to the thread, so callbacks use getSelf()
     * to pass the helper.
     */
    private UploadMediaHelper getSelf() {
        return this;
    }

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
     * The four progress values are summed, not averaged.
     */
    public int getProgressCount()
    {
        return (smallImageProgress + bigImageProgress + voiceProgress + videoProgress);
    }

    public String getChatId()
    {
        return chatId;
    }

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
        // The two threads start with no join or ordering between them. prepareUploadMedia may
        // still be running while the step thread begins, and startUpload returns at once.
        new Thread() {
            @Override
            public void run() {
                UploadUtils.logInfo("Upload Performance","U.1 startUpload ==> prepareUploadMedia(); ======== start");
                boolean prepareResult = prepareUploadMedia();
                UploadUtils.logInfo("Upload Performance","U.1 startUpload ==> prepareUploadMedia(); ======== end == " + (( prepareResult) ? "OK" :  "NG"));
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: run() ");
                boolean bStep1Check = false;
                // Step 1 has to run again if any medium present in this upload failed it. Doodle,
                // location snap and photo all read photoStatus, so any one of them can trigger
                // this.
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
                // The window is 1000 * 60 * 10 = 600,000 ms, so any stored timeout earlier than
                // ten minutes from now counts as expired. For example, an upload URL that expires
                // in 9 minutes forces step 1 to run again even though step 1 already succeeded.
                Date now2 = new Date(now.getTime() + 1000 * 60 * 10);
                if( (voiceTimeout != null && voiceTimeout.before(now2)) || (videoTimeout != null && videoTimeout.before(now2)) ||
                        (photoTimeout != null && photoTimeout.before(now2)) ) {
                    UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: upload URL expired ### enforce step-1 to re-run");
                    bStep1Check = false;
                }

                if( !bStep1Check ) {
                    UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: upload_step1() ");
                    UploadResultType result = uploadStep1();
                    // onStart fires only when step 1 actually ran, whatever its result. A resumed
                    // upload that skips step 1 never calls it here.
                    if (callback != null) {
                        UploadUtils.logInfo("Upload Performance", "1.3 mCallback.onStep1Complete(); ======== start");
                        callback.onStart(getSelf());
                        UploadUtils.logInfo("Upload Performance", "1.3 mCallback.onStep1Complete(); ======== end");
                    }
                    // The abort check comes after onStart so the listener is told about the start
                    // before this thread stops.
                    if (checkToAbort())
                        return;
                    // Any result other than STEP_1_SUCCESS ends this thread without calling onFail
                    // or onFinish from here.
                    if (result != UploadResultType.STEP_1_SUCCESS) {
                        UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: ==== done #### fail result = " + result);
                        return;
                    }
                }
                else
                    UploadUtils.logInfo("UploadMediaHelperV2", "[startUpload]: upload_step1() ### skipped !!!");

                if (checkToAbort())
                    return;

                // Step 2 resumes when some medium finished step 1 or failed in step 2. Otherwise
                // the upload goes straight to step 3. Without a message, step 3 always follows.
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
     * Returns true only when aborted is set and abortLock exists. It also wakes every thread
     * waiting on abortLock, so a caller blocked on an abort can continue once this task stops.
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
}
