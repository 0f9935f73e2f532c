package com.torletro.you.pages;

import android.util.Log;

import com.torletro.you.AppSession;
import com.torletro.you.database.MediaObject;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.pf.common.utility.CountFormatter;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/** Uploads photos, doodles, voice and video to the server in steps. */
public class UploadMediaHelper {
    /**
     * Chunk size for multipart video upload: 5 * 1024 * 1024 = 5242880 bytes.
     */
    private static final long MIN_CHUNKSIZE = 5 * 1024 * 1024;
    private static final long MAX_CHUNKSIZE = MIN_CHUNKSIZE;
    /**
     * Both bounds are equal, so this is always 5242880. parseMediaUploadVideo splits the video
     * into parts of this size.
     */
    static final long maxChunkSize = Math.max(MIN_CHUNKSIZE, MAX_CHUNKSIZE);

    /** Photo fields */
    private String imagePath;
    private String albumId2;  // upload URL of the big image
    private String uploadUrl;
    private UploadUtils.MediaUploadInfo imageInfo;
    private UploadUtils.MediaUploadInfo bigImgInfo;
    private Date startTime;
    private String bigPhotoId;
    private String bigImageUrl;
    private String photoThumbUrl;

    /** Voice fields */
    private String voicePath;
    private String voiceCompleteUrl;
    private UploadUtils.MediaUploadInfo voiceInfo;
    private Date endTime;
    private String voiceUrl;
    private String voiceFilePath;
    private String voiceDuration;

    /** Video fields */
    private String videoAlbumId;
    private UploadUtils.MultipartInfo multipartInfo;
    private String videoCompleteUrl;
    private UploadUtils.MediaUploadInfo videoInfo;
    private Date videoTimeout;
    private String videoUrl;
    private String videoDuration;

    /** common fields */
    private String audioPath;
    private String bigImagePath;
    private String albumId;
    private boolean hasPhoto;
    private boolean hasMessage;
    private boolean hasDoodle;
    private boolean hasLocationSnap;
    private String locationSnapPath;
    private DoodleItem doodleItem;

    private ImageItem photoItem;
    private VideoItem videoItem;

    private UploadUtils.UploadResultType photoStatus;
    private UploadUtils.UploadResultType voiceResult;
    private UploadUtils.UploadResultType videoResult;

    private MediaObject photoDbHelper;
    private MediaObject bigImageDao;
    private MediaObject smallImageDao;

    private FailReason failReason;
    private String bigImageTag;

    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore bigImgSemaphore;
    Semaphore connSmallSync;
    Semaphore bigImgConnSemaphore;

    private final Object bigImageLockA;
    private final Object bigImageLockB;
    private boolean bigImageDoneA;
    private boolean bigImageDoneB;
    private FriendManager friendManager;

    /** Receives progress and completion of upload tasks. */
    private interface UploadTaskListener {
        void onProgress(MediaType type, int progress);

        void onTaskDone(UploadTask task, boolean success);
    }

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

    /**
     * Asks the server for upload URLs for the photo, doodle or location snap. On a good response
     * it starts the small-image upload, and for a photo or doodle the big-image upload, each on
     * its own thread. The caller is blocked until the response listener has run. photoStatus
     * starts as STEP_1_FAIL and becomes STEP_1_SUCCESS only when the response parses.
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
        // With nothing image-like to send, it returns before any request goes out.
        if (!hasPhoto && !hasDoodle && !hasLocationSnap) {
            UploadUtils.log("UploadMediaHelperV2", "[uploadPhoto_step1]: ==== (Photo) STEP-1 done ===== no photo or doodle or location snap");
            return UploadUtils.UploadResultType.STEP_1_FAIL;
        }

        // send request
        String token = AppSession.getInstance().getToken();
        // Precedence is photo, then doodle, then location snap, and a location snap is sent with
        // media type "Photo". mediaName follows the same order, so photoItem must be set when
        // hasPhoto is true, and locationSnapPath must be set when only hasLocationSnap is true.
        String mediaType = hasPhoto ? "Photo" : (hasDoodle ? "Doodle" : (hasLocationSnap ? "Photo" : null));
        String mediaName = hasPhoto ? photoItem.getFileName() : (hasDoodle ? "Doodle" : (hasLocationSnap ? new File(locationSnapPath).getName() : null));
        List<RequestParam> requestParams = new ArrayList<>();
        requestParams.add(new RequestParam("token", token));
        requestParams.add(new RequestParam("albumId", albumId));
        requestParams.add(new RequestParam("mediaType", mediaType));
        requestParams.add(new RequestParam("mediaName", mediaName));
        photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
        UploadUtils.log("Upload Performance", "P3 SendRequest(photo) ==== start ");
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
                        // got uploadUrl now
                        photoStatus = UploadUtils.UploadResultType.STEP_1_SUCCESS;
                        // The small-image transfer runs on its own thread, so the listener returns
                        // and wakes the caller without waiting for the transfer to finish.
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); small image ======== start");
                                boolean result = buildConnection2(imagePath, MediaType.SMALL_IMG);
                                UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); small image ======== end == " + (result ? "OK" : "NG"));
                            }
                        }.start();

                        // A location snap on its own gets no big-image upload. Only a photo or
                        // doodle uploads to albumId2.
                        if (hasPhoto || hasDoodle) {
                            new Thread() {
                                @Override
                                public void run() {
                                    UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); big image ======== start");
                                    boolean result = buildConnection2(albumId2, MediaType.BIG_IMG);
                                    UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); big image ======== end == " + (result ? "OK" : "NG"));
                                }
                            }.start();
                        }
                    }
                }
                // This runs for every status code, including null and non-200, so the caller
                // waiting below is woken after a failed response as well.
                synchronized (friendManager) {
                    friendManager.notify();
                }
                UploadUtils.log("Upload Performance", "P3 SendRequest(photo) ==== end ");
            }
        });

        try {
            synchronized (friendManager) {
                // It waits only if sendRequest reported the request as sent. Otherwise no response
                // would arrive to notify it.
                if (requestSent) {
                    friendManager.wait();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and the method carries on to its return.
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadPhoto_step1] InterruptedException =", e.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[uploadPhoto_step1]: ==== (Photo) STEP-1 done");
        UploadUtils.log("Upload Performance", "P1.1 UploadMediaHelper.uploadPhoto_step1(); ======== end");
        return UploadUtils.UploadResultType.STEP_1_SUCCESS;
    }

    /**
     * Fills imagePath from thumbnail "1", albumId2 from original "1", uploadUrl from "complete",
     * and startTime from "timeout". Any missing key returns false. Fields read before the failing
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
            JSONObject mediaObj = obj.getJSONObject("thumbnail");
            imagePath = mediaObj.getString("1");
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'small url' =" + imagePath);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'small' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            JSONObject mediaObj = obj.getJSONObject("original");
            albumId2 = mediaObj.getString("1");
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'original url' =" + albumId2);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            uploadUrl = obj.getString("complete");
            // The timeout is taken as seconds since the epoch, and Date needs milliseconds. For
            // example, 60 becomes 60000.
            long now = obj.getLong("timeout") * 1000; //second -> millisecond
            startTime = new Date(now);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done !!!");
        return true;
    }

    /**
     * Needs original "1", "complete" and "timeout". These fill voicePath, voiceCompleteUrl and
     * endTime, and any missing key returns false.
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
            voicePath = mediaObj.getString("1");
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
            endTime = new Date(now);
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoice]: ==== done !!!");
        return true;
    }

    /**
     * The thumbnail URL goes to imagePath, as for photos. "original" holds one URL per part, keyed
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
            imagePath = mediaObj.getString("1");
        } catch (JSONException e) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhoto]: ==== done" + " ==== 'small' missing. JSONstr=" + jsonStr);
            return false;
        }

        try {
            mediaObj = obj.getJSONObject("original");

            if (multipartInfo.multipart) {
                // The server must return exactly one URL per part. Any other count fails the parse
                // before multipartInfo is changed.
                if (mediaObj.length() != multipartInfo.partCount) {
                    UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideo]: ==== done" + " ==== Url size is no expected: " + mediaObj.length());
                    return false;
                }
                // Clears chunks from any earlier parse, so parts are not added twice.
                multipartInfo.reset();
                for(int i = 1; i <= multipartInfo.partCount; i++){
                    try {
                        int index = Integer.parseInt(String.valueOf(i));
                        long chunkSize = maxChunkSize;
                        // Only the last part may be short. For a 12 MiB (12582912-byte) video in 3
                        // parts, sizes are 5242880, 5242880 and 2097152. A size that is an exact
                        // multiple keeps a full-size last part.
                        if (i == multipartInfo.partCount && videoInfo.size%maxChunkSize != 0) {
                            chunkSize = videoInfo.size%maxChunkSize;
                        }
                        // maxChunkSize is a long, so the product cannot overflow int. Because i
                        // starts at 1, the value is never negative. For the example above, offsets
                        // are 0, 5242880 and 10485760.
                        long offset = Math.max(0, (i-1) * maxChunkSize);
                        multipartInfo.addChunk(MediaType.VIDEO, index, mediaObj.getString(String.valueOf(i)), chunkSize, offset, false);
                    } catch (NumberFormatException e) {
                        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideo]: ==== done" + " ==== Cannot parse url index to int: " + e);
                        return false;
                    }
                }
            } else {
                try {
                    int index = Integer.parseInt(String.valueOf(1));
                    // A single-part upload sends one chunk covering the whole file, starting at
                    // offset 0.
                    multipartInfo.addChunk(MediaType.VIDEO, index, mediaObj.getString("1"), videoInfo.size, 0, false);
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
     * When a message goes along, this builds the small and big payloads and sends the complete
     * call. Otherwise it only marks the small step done and wakes uploadBigComplete, which is
     * waiting on bigImageLockB.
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
            if ((photoThumbUrl != null) && (imageInfo != null) && !photoThumbUrl.equals(imageInfo.md5)) {
                UploadUtils.log("UploadMediaHelperV2", "[uploadSmall_complete]: ==== small image MD5 mismatch !!!"
                        + " [" + photoThumbUrl + "] vs [" + imageInfo.md5 + "]");
            }

            // build Media Info
            imagePayload = UploadUtils.buildMediaInfo(imageInfo, audioPath, photoThumbUrl);

            // build bigImageInfo(if any)
            if (bigImgInfo != null) {
                // This is inside the non-null check, so it is always bigImgInfo.md5.
                bigImageUrl = (bigImgInfo == null) ? null : bigImgInfo.md5;
                // An existing tag is kept. A key is computed only when the tag is null or empty.
                if ((bigImageTag == null) || bigImageTag.isEmpty()) {
                    bigImageTag = UploadUtils.computeKey((bigImgInfo == null) ? "" : bigImgInfo.path, bigImagePath);
                }
                // doodleItem must be set when hasDoodle is true.
                bigImgPayload = UploadUtils.buildBigInfo(bigImgInfo, bigImagePath, bigImageUrl, bigImageTag, hasDoodle ? doodleItem.color : null);
            } else {
                bigImgPayload = UploadUtils.emptyPayload();
            }
            completeSmallUpload(imagePayload, bigImgPayload);   // ==== CALL to upload complete
        } else {
            synchronized (bigImageLockB) {
                // The flag is set under the lock before notify. That way uploadBigComplete
                // proceeds whether it reaches its wait before or after this point.
                bigImageDoneB = true;
                photoStatus = UploadUtils.UploadResultType.STEP_1_SUCCESS;
                failReason = FailReason.FAIL_NONE;
                bigImageLockB.notify();
            }
        }
        UploadUtils.log("UploadMediaHelperV2", "[uploadSmall_complete]: ==== done !!!");
        UploadUtils.log("Upload Performance", "P3.2 uploadSmall_complete(); ======== end");
    }

    private void uploadVoiceComplete() {
        UploadUtils.log("Upload Performance", "P3.1 uploadVoice_complete(); ======== start");
        UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_complete]: ==== start");
        if (checkToAbort()) {
            return;
        }
        String bigImgPayload = UploadUtils.emptyPayload();
        String voicePayload;
        // A missing duration is sent as "0".
        String voiceLength = (voiceDuration != null) ? voiceDuration : "0";

        // A mismatch is only logged and the upload goes on. voiceInfo must be non-null here.
        if ((voiceUrl != null) && !voiceUrl.equals(voiceInfo.md5)) {
            UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_complete]: ==== voice file MD5 mismatch !!!"
                    + " [" + voiceUrl + "] vs [" + voiceInfo.md5 + "]");
        }
        voicePayload = UploadUtils.buildVoiceInfo(voiceInfo, voiceFilePath, voiceUrl, voiceLength, "Audio");

        completeVoiceUpload(bigImgPayload, voicePayload);
        UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_complete]: ==== done !!!");
        UploadUtils.log("Upload Performance", "P3.1 uploadVoice_complete(); ======== end");
    }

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
        // This replaces a null field with "", so later reads of audioPath see an empty string.
        if (audioPath == null) {
            audioPath = "";
        }
        imagePayload = UploadUtils.buildMediaInfo(imageInfo, audioPath, photoThumbUrl);
        videoLength = (videoDuration != null) ? videoDuration : "0";
        // With no md5, the comparison is skipped. Otherwise videoUrl must be non-null.
        if (CountFormatter.isEmpty(videoInfo.md5)) {
            UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_complete]: ==== there is no video file MD5 in mVideoUploadMedia  !!!");
        } else if(!videoUrl.equals(videoInfo.md5)){
            UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_complete]: ==== video file MD5 mismatch !!!"
                    + " [" + videoUrl + "] vs [" + videoInfo.md5 + "]");
        }
        // The trim range stays 0 to 0 unless a valid videoItem supplies start and end times.
        if (videoItem != null) {
            if (videoItem.isValid()) {
                trimIn = videoItem.getStartTime();
                trimOut = videoItem.getEndTime();
            }
        }

        // build video url
        videoPayload = UploadUtils.buildVideoInfo(videoInfo,
                bigPhotoId, videoUrl, videoLength, "None", trimIn, trimOut);

        completeVideoUpload(imagePayload, videoPayload);
        UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_complete]: ==== done !!!");
        UploadUtils.log("Upload Performance", "P3.1 uploadVideo_complete(); ======== end");
    }

    /**
     * Final step for the big image. With a message, it waits on bigImageLockA until the message is
     * sent and then marks STEP_3_SUCCESS without sending a complete call here. Without a message,
     * it builds both payloads and waits for the small step before sending the complete call.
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
                // Checking the flag first covers a notify that came before this wait, which would
                // otherwise block forever.
                if (!bigImageDoneA) {
                    try {
                        Log.d("UploadMediaHelperQueue", "[uploadBig_complete] wait for sending message");
                        bigImageLockA.wait();
                        Log.d("UploadMediaHelperQueue", "[uploadBig_complete] message sent");
                        photoStatus = UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                        Log.d("UploadMediaHelperQueue", "[uploadBig_complete] end, mPhotoStatus = " + photoStatus);
                    } catch (InterruptedException e) {
                        // On interrupt, photoStatus and failReason keep their earlier values.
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
            if (audioPath != null) {
                imagePayload = UploadUtils.buildMediaInfo(imageInfo, audioPath, photoThumbUrl);
            }

            // build bigImageInfo(if any)
            if ((bigImageTag == null) || bigImageTag.isEmpty()) {
                bigImageTag = UploadUtils.computeKey((bigImgInfo == null) ? "" : bigImgInfo.path, bigImagePath);
            }
            bigImgPayload = UploadUtils.buildBigInfo(bigImgInfo, bigImagePath, bigImageUrl, bigImageTag, hasDoodle ? doodleItem.color : null);

            // wait until the small image step has finished
            synchronized (bigImageLockB) {
                // bigImageDoneB is set only by uploadSmallComplete, so this waits for that step.
                if (!bigImageDoneB) {
                    try {
                        bigImageLockB.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // This is called while holding bigImageLockB. It runs only after the small step
                // has set bigImageDoneB, or after an interrupted wait.
                completeBigUpload(imagePayload, bigImgPayload);   // ==== CALL to upload complete
            }
        }
        UploadUtils.log("UploadMediaHelperV2", "[uploadBig_complete]: ==== done !!!");
        UploadUtils.log("Upload Performance", "P3.3 uploadBig_complete(); ======== end");
    }
}
