package com.torletro.you.pages;

import android.content.Context;

import com.torletro.you.AppSession;
import com.torletro.you.MessageManager;
import com.torletro.you.database.MediaObject;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.friends.NameValuePair;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.FileUtility;
import com.torletro.you.utility.MediaObjectParser;
import com.pf.common.PfCommon;
import com.pf.common.glide.GlideUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the completion requests for voice, video and photo uploads and stores each outcome in a
 * result field plus failReason. Each complete*Upload method blocks its calling thread on the
 * videoDbHelper monitor until the request callback calls notify.
 */
public class UploadMediaHelper {
    private UploadUtils.MediaUploadInfo imageInfo;
    private UploadUtils.MediaUploadInfo bigImgInfo;
    private UploadUtils.MediaUploadInfo voiceInfo;
    private UploadUtils.MultipartInfo multipartInfo;
    private String uploadUrl;
    private String voiceCompleteUrl;
    private String videoCompleteUrl;
    private Date startTime;
    private Date endTime;
    private Date videoTimeout;
    private String bigImageTag;
    private ImageItem photoItem;
    private String audioPath;
    private String bigImagePath;
    private String voiceFilePath;
    private VideoItem videoItem;
    private DoodleItem doodleItem;
    private String locationSnapPath;
    private String bigPhotoId;
    private String albumId;
    private String voiceAlbumId;
    private String videoAlbumId;
    private MediaObject photoDbHelper;
    private MediaObject smallImageDao;
    private MediaObject bigImageDao;
    private FriendManager videoDbHelper;
    private UploadUtils.UploadResultType photoStatus;
    private UploadUtils.UploadResultType voiceResult;
    private UploadUtils.UploadResultType videoResult;
    private String description;
    private boolean hasPhoto;
    private boolean hasVoice;
    private boolean hasVideo;
    private boolean hasMessage;
    private boolean hasDoodle;
    private boolean hasLocationSnap;
    private FailReason failReason;
    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore connSmallSync;
    Semaphore bigImgConnSemaphore;
    Semaphore bigImageDoneSemaphore;

    private interface UploadCallback {
        void onProgress(MediaType mediaType, int progress);

        void onComplete(UploadTask task, boolean exception);
    }

    /**
     * Names the stage that most recently failed. A completion step sets its own value before the
     * request and resets it to FAIL_NONE only on success.
     */
    public enum FailReason {
        // The helper executes successfully
        FAIL_NONE,

        FAIL_VOICE_UPLOAD,
        FAIL_VOICE_COMPLETE,

        FAIL_VIDEO_UPLOAD,
        FAIL_VIDEO_COMPLETE,

        FAIL_SMALL_UPLOAD,
        FAIL_SMALL_COMPLETE,

        FAIL_BIG_UPLOAD,
        FAIL_BIG_UPDATE,
        FAIL_BIG_COMPLETE,

    }

    /*
     * use http connection to Upload complete
     */
    private void completeVoiceUpload(String remoteThumPath, String remoteFilePath) {
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: ==== start");

        // An abort returns before any request, so voiceResult and failReason keep their earlier
        // values.
        if (checkToAbort()) {
            return;
        }

        String token = AppSession.getInstance().getToken();
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("token", token));
        nameValuePairs.add(new NameValuePair("thumbnail", remoteThumPath));
        nameValuePairs.add(new NameValuePair("original", remoteFilePath));

        UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");

        final FriendManager.ResultCallback resultCallback = new FriendManager.ResultCallback() {
            @Override
            public void onResult(String requestUrl, String resultStr, String errorCode, String message) {
                // The fail state is written first and replaced only on a 200 response whose body
                // parses. A null code, a non-200 code or a parse failure all leave
                // FAIL_VOICE_COMPLETE. Voice counts as step 2 when a message or photo is also
                // sent, and as step 3 otherwise.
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

                    if (parseVoiceUploadResponse(message)) { // update db
                        voiceResult = (hasMessage || hasPhoto) ?
                                UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                    }
                }

                // This notify is the only thing that wakes the thread waiting below, so every path
                // through onResult has to reach it.
                synchronized (videoDbHelper) {// release synchronization
                    videoDbHelper.notify();
                }

                UploadUtils.log("Upload Performance", "P3 completeUploadMedia(); ==== end ");
            }
        };

        //http method
        videoDbHelper.sendPostRequest(voiceCompleteUrl, nameValuePairs, resultCallback);

        // for synchronous
        try {
            synchronized (videoDbHelper) {
                // Blocks until the callback above calls notify. On interrupt the method only logs
                // and returns, and voiceResult keeps whatever value it had before.
                videoDbHelper.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_voice] InterruptedException =", e.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: ==== done !!!");
    }

    private void completeVideoUpload(String remoteThumPath, String remoteFilePath) {
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: ==== start");

        if (checkToAbort()) {
            return;
        }

        String token = AppSession.getInstance().getToken();
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("token", token));
        nameValuePairs.add(new NameValuePair("thumbnail", remoteThumPath));
        nameValuePairs.add(new NameValuePair("original", remoteFilePath));
        // multipartInfo must be non-null here; the part count is sent so the server can join the
        // uploaded parts.
        nameValuePairs.add(new NameValuePair("partAmount", String.valueOf(multipartInfo.partAmount)));
        // The transcode flag is sent only when the video item asks for it; without it the key is
        // left out entirely.
        if (videoItem != null && videoItem.needsTranscode()) {
            nameValuePairs.add(new NameValuePair("transcode", "1"));
        }

        UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
        final FriendManager.ResultCallback resultCallback = new FriendManager.ResultCallback() {
            @Override
            public void onResult(String requestUrl, String resultStr, String errorCode, String message) {
                // Unlike voice, video counts as step 2 only when a message is sent; a photo does
                // not change the step.
                videoResult = hasMessage ?
                        UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL : UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL;
                failReason = FailReason.FAIL_VIDEO_COMPLETE;
                if (errorCode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: statuscode == null");
                } else if (!errorCode.equals("200")) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: statusCode = " + errorCode);
                } else {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: statusCode = 200 OK!!");

                    if (parseVideoUploadResponse(message)) { // update db
                        videoResult = hasMessage ?
                                UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                    }
                }

                synchronized (videoDbHelper) {
                    videoDbHelper.notify();
                }

                UploadUtils.log("Upload Performance", "P3 completeUploadMedia(); ==== end ");
            }
        };

        videoDbHelper.sendPostRequest(videoCompleteUrl, nameValuePairs, resultCallback);

        // for synchronous
        try {
            synchronized (videoDbHelper) {
                videoDbHelper.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_video] InterruptedException =", e.getMessage());
        }
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: ==== done !!!");
    }

    private void completeSmallUpload(String remoteThumPath, String remoteFilePath) {
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: ==== start");
        if (checkToAbort()) {
            return;
        }

        // Small-image completion only goes to the server when a message is sent. Without one it
        // records a failure and returns without any request. Because hasMessage is false inside
        // this branch, the ternary always yields STEP_3_SMALL_FAIL.
        if (!hasMessage) {
            photoStatus = hasMessage ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
            failReason = FailReason.FAIL_SMALL_COMPLETE;
            UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small] out === none message case");
            return;
        }

        // smallImageDao is assigned only by parseVoiceUploadResponse, so when hasVoice is set the
        // voice completion must succeed before this runs. Otherwise getMediaId() is called on a
        // null reference.
        String mediaNotes = hasVoice ? String.valueOf(smallImageDao.getMediaId()) : null;
        String descriptionText = description;

        String token = AppSession.getInstance().getToken();
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("token", token));
        nameValuePairs.add(new NameValuePair("thumbnail", remoteThumPath));
        nameValuePairs.add(new NameValuePair("original", remoteFilePath));
        if (descriptionText != null) {
            nameValuePairs.add(new NameValuePair("description", descriptionText));
        }
        if (mediaNotes != null) {
            nameValuePairs.add(new NameValuePair("mediaNotes", mediaNotes));
        }

        UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
        final FriendManager.ResultCallback resultCallback = new FriendManager.ResultCallback() {
            @Override
            public void onResult(String requestUrl, String resultStr, String errorCode, String message) {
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

                synchronized (videoDbHelper) {
                    videoDbHelper.notify();
                }

                UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== end ");
            }
        };

        videoDbHelper.sendPostRequest(uploadUrl, nameValuePairs, resultCallback);

        // for synchronous
        try {
            synchronized (videoDbHelper) {
                videoDbHelper.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_small] InterruptedException =", e.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: ==== done !!!");
    }

    private void completeBigUpload(String remoteThumPath, String remoteFilePath) {
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: ==== start");
        if (checkToAbort()) {
            return;
        }

        // The big-image completion is the no-message counterpart of completeSmallUpload. With a
        // message present it only logs, and photoStatus and failReason are left unchanged.
        if (hasMessage) {
            UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: ==== should not run into this path !!!!");
        }else {

            // Same dependency as the small path: with hasVoice set, smallImageDao must already
            // hold the parsed voice object.
            String mediaNotes = hasVoice ? String.valueOf(smallImageDao.getMediaId()) : null;
            String descriptionText = description;

            String token = AppSession.getInstance().getToken();
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new NameValuePair("token", token));
            nameValuePairs.add(new NameValuePair("thumbnail", remoteThumPath));
            nameValuePairs.add(new NameValuePair("original", remoteFilePath));
            if (descriptionText != null) {
                nameValuePairs.add(new NameValuePair("description", descriptionText));
            }
            if (mediaNotes != null) {
                nameValuePairs.add(new NameValuePair("mediaNotes", mediaNotes));
            }

            // This is a second abort check, made right before the network call, after the
            // parameters are built.
            if (checkToAbort()) {
                return;
            }

            UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
            final FriendManager.ResultCallback resultCallback = new FriendManager.ResultCallback() {
                @Override
                public void onResult(String requestUrl, String resultStr, String errorCode, String message) {
                    // The big path has no step-2 variant; it always reports step 3.
                    photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                    failReason = FailReason.FAIL_BIG_COMPLETE;
                    if (errorCode == null) {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: statuscode == null");
                    } else if (!errorCode.equals("200")) {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big] statusCode=" + errorCode);
                    } else {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: statusCode = 200 OK!!");
                        if (parsePhotoUploadResponse(message, false)) { // update db
                            photoStatus = UploadUtils.UploadResultType.STEP_3_SUCCESS;
                            failReason = FailReason.FAIL_NONE;
                        }
                    }

                    synchronized (videoDbHelper) {
                        videoDbHelper.notify();
                    }

                    UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== end ");
                }
            };

            videoDbHelper.sendPostRequest(uploadUrl, nameValuePairs, resultCallback);

            // for synchronous
            try {
                synchronized (videoDbHelper) {
                    videoDbHelper.wait();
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
        boolean isSuccess = false;
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== start");

        // An abort here counts as a parse failure, so the caller keeps its fail status.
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
            // isSuccess is set optimistically here. It is reset to false if the parser returns
            // null or if any step below throws, which includes a null thumbnail, original or
            // source item.
            isSuccess = true;
            this.photoDbHelper = MediaObjectParser.parse(albumId, result);
            MediaObject mediaObject = photoDbHelper;
            if (mediaObject != null) {
                // The measured size of the big image takes priority. Without it, the small image's
                // size is scaled so its longer side is 1280. For example, 4000x3000 gives ratio
                // 0.32 and is stored as 1280x960. 3000x4000 gives 960x1280. A square image falls
                // into the else branch and becomes 1280x1280.
                if (bigImgInfo != null) {
                    mediaObject.setWidth(bigImgInfo.width);
                    this.photoDbHelper.setHeight(bigImgInfo.height);
                } else if (imageInfo != null) {
                    // scale the longer side to 1280
                    float ratio = 1280.0F / (imageInfo.width > imageInfo.height ? imageInfo.width : imageInfo.height);
                    if (imageInfo.width > imageInfo.height) {
                        this.photoDbHelper.setWidth(1280);
                        this.photoDbHelper.setHeight(Math.round(ratio * imageInfo.height));
                    } else {
                        this.photoDbHelper.setWidth(Math.round(ratio * imageInfo.width));
                        this.photoDbHelper.setHeight(1280);
                    }
                }
                // update image cache
                if (smallImage) {
                    final String downloadURL = photoDbHelper.getThumbnail().downloadUrl;
                    Context context = PfCommon.getContext();
                    // The local file is registered in the image cache under the server URL before
                    // it is deleted. Reversing these two calls would cache a file that no longer
                    // exists.
                    GlideUtils.cacheLocalFile(context, downloadURL, audioPath);
                    UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== small = downloadURL = " + downloadURL);
                    FileUtility.deleteFile(audioPath);
                    audioPath = null;
                    String sourcePath = null;
                    // The local path points back to the source the thumbnail came from, checked in
                    // this order: doodle first, then location snap, then the picked photo.
                    if (hasDoodle) {
                        sourcePath = doodleItem.thumbnailPath;
                    } else if (hasLocationSnap) {
                        sourcePath = locationSnapPath;
                    } else {
                        sourcePath = photoItem.getPath();
                    }
                    photoDbHelper.getThumbnail().localPath = sourcePath;
                } else {
                    final String downloadURL = photoDbHelper.getOriginal().downloadUrl;
                    Context context = PfCommon.getContext();
                    GlideUtils.cacheLocalFile(context, downloadURL, bigImagePath);
                    UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== big = downloadURL = " + downloadURL);
                    FileUtility.deleteFile(bigImagePath);
                    bigImagePath = null;
                    String sourcePath = null;
                    // The original has no location-snap case; anything that is not a doodle falls
                    // back to the picked photo.
                    if (hasDoodle) {
                        sourcePath = doodleItem.originalPath;
                    } else {
                        sourcePath = photoItem.getPath();
                    }
                    photoDbHelper.getOriginal().localPath = sourcePath;
                }

                // The media object is saved only after its dimensions and local path are filled
                // in, so the stored record already points at the local source.
                MessageManager.getInstance().saveMediaObject(photoDbHelper);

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
            this.smallImageDao = MediaObjectParser.parse(voiceAlbumId, result);
            MediaObject mediaObject = smallImageDao;
            if (mediaObject != null) {
                Context context = PfCommon.getContext();
                String sourcePath = voiceFilePath;
                // Only the recorded path changes, to the same file name inside the voice folder.
                // This method does not move or copy the file.
                String fileName = new File(sourcePath).getName();
                String destFilePath = FileUtility.getVoiceFolder(context) + File.separator + fileName;
                smallImageDao.getOriginal().localPath = destFilePath;
                MessageManager.getInstance().saveMediaObject(smallImageDao);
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

            this.bigImageDao = MediaObjectParser.parse(videoAlbumId, result);
            MediaObject mediaObject = bigImageDao;
            if (mediaObject != null) {
                // The video original's local path is taken from bigPhotoId as it stands.
                bigImageDao.getOriginal().localPath = bigPhotoId;
                MessageManager.getInstance().saveMediaObject(bigImageDao);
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

    public boolean prepareUploadMedia2() {
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMedia]: ==== start");
        // Every enabled preparation runs even after an earlier one fails, because &= does not
        // short-circuit. The result is true only if all of them succeed.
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

    public boolean prepareUploadMediaVoice() {
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== start");
        boolean result = false;

        try {
            // A missing voice file is not an error. voiceInfo is left as it was and the method
            // still returns true.
            if (hasVoice && new File(voiceFilePath).exists()) {
                if (voiceInfo == null) {
                    voiceInfo = new UploadUtils.MediaUploadInfo();
                }
                voiceInfo.fileKey = UploadUtils.getFileKey(voiceFilePath);
                voiceInfo.fileName = new File(voiceFilePath).getName();
                voiceInfo.name = new File(voiceFilePath).getName();
                // The checksum is computed from the file key, not from the raw path.
                voiceInfo.md5 = computeFileMd5(voiceInfo.fileKey);

            }

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaVoice] Exception =", e.getMessage());
            result = false;
        }


        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== smfPrepareVoiceSync.release(1) ==== ");
        // The semaphore is released on every path, including after an exception or a missing file,
        // so a thread waiting on voiceSemaphore is always let through. It is released even when
        // hasVoice is false.
        voiceSemaphore.release(1);
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== done !!!!");
        return result;
    }
}
