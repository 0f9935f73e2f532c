package com.torletro.you.pages;

import com.torletro.you.AppSession;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMediaHelper {

    private Executor executor;

    private String imagePath = null;
    private String albumId2 = null;
    private String voicePath = null;
    private UploadUtils.MultipartInfo multipartInfo;
    private String albumId = null;
    private String bigImagePath = null;
    private String locationSnapPath = null;
    private String audioPath = null;
    private ImageItem photoItem = null;
    private String bigPhotoId;
    private String bigImageUrl;
    private String voiceFilePath = null;
    private VideoItem videoItem = null;
    private DoodleItem doodleItem = null;
    private String bigImageTag;
    private String videoUrl;
    private String smallImageUrl;
    private String voiceAlbumId = null;
    private String videoAlbumId = null;

    private FriendManager friendManager;
    private UploadStateListener callback;

    private UploadUtils.UploadResultType photoStatus;
    private UploadUtils.UploadResultType voiceResult;
    private UploadUtils.UploadResultType videoResult;

    /**
     * Percentages, set to 100 once the matching media counts as done.
     */
    private int bigImageProgress;
    private int voiceProgress;

    private boolean hasPhoto;
    private boolean hasVoice;
    private boolean hasVideo;
    private boolean hasDoodle;
    private boolean hasLocationSnap;

    private FailReason failReason;

    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore bigImgSemaphore;
    Semaphore bigImgConnSemaphore;

    private UploadTask bigUploadTask;
    private UploadCallback taskCallback;

    public static class DoodleItem {
        public String path;
        public String thumb;
        public String color;

        /**
         * Keys are read in order. A missing key throws and is only logged, leaving that field and
         * every later one null.
         */
        public DoodleItem(JSONObject json) {
            try {
                path = json.getString("path");
                thumb = json.getString("thumb");
                color = json.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns an empty string if serialising fails. A null field has its key left out, since
         * JSONObject.put removes the mapping for a null value.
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

    private interface UploadCallback {
        void onProgress(MediaType type, int progress);

        void onComplete(UploadTask task, boolean result);
    }

    /**
     * Notified as each upload step finishes. onStep3Complete is called from the background thread
     * started in startUploadBig2.
     */
    public interface UploadStateListener {
        void onStep1Complete(UploadMediaHelper helper);

        void onStep2Complete(UploadMediaHelper helper);

        void onStep3Complete(UploadMediaHelper helper);

        void onProgressUpdate(UploadMediaHelper helper);
    }

    /**
     * Tags which media a task or connection carries; VIDEO_IMG is the video thumbnail.
     */
    public enum MediaType {
        VOICE,
        VIDEO,
        BIG_IMG,
        SMALL_IMG,
        VIDEO_IMG
    }

    /**
     * Records which stage failed. startUploadBig2 reads FAIL_BIG_COMPLETE and FAIL_BIG_UPDATE to
     * skip running the big image task.
     */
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
        FAIL_BIG_COMPLETE,
    }

    private void startUploadBig2() {
        UploadUtils.logDebug("Upload Performance", "3.1 UploadMediaHelper.startUploadBig(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[startUploadBig]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        if (checkToAbort()) {
            return;
        }

        // The work runs on a new thread, so the caller returns at once and onStep3Complete is
        // delivered on this background thread. Abort is checked again inside because it may be
        // requested before the thread starts.
        Thread mThread = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("startUploadBig thread");
                if (checkToAbort()) {
                    return;
                }

                // On these fail reasons, or with a location snapshot, no big image task runs:
                // progress is set to 100 and finishUpload is called directly. The
                // non-short-circuit | evaluates all three operands.
                boolean createBigImage = failReason == FailReason.FAIL_BIG_COMPLETE;
                boolean isUpdateBig = failReason == FailReason.FAIL_BIG_UPDATE;
                if (createBigImage | isUpdateBig | hasLocationSnap) {
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    bigImageProgress = 100;
                    callback.onProgressUpdate(getSelf());
                    // notify upload done
                    finishUpload();
                } else {
                    // update progress
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    callback.onProgressUpdate(getSelf());

                    UploadUtils.logDebug("Upload Performance", "P2.3 startUploadBig()==> UploadTask(); ======== start");
                    bigUploadTask = new UploadTask(MediaType.BIG_IMG);
                    bigUploadTask.setCallback(taskCallback);
                    try {
                        // get() blocks this worker thread until the task ends, so onStep3Complete
                        // below fires only after the big image upload has finished or failed.
                        // Every exception is only logged, and the flow still goes on to step 3.
                        bigUploadTask.executeOnExecutor(executor, imagePath, albumId2).get();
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
                    // Cleared once the task has ended, whatever the outcome, so the field holds a
                    // task only while one is running.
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


    private void uploadVoiceStep1() {
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVoice_step1(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 start");
        // Preset to failure, so a non-200 status, a null status or an unparsable reply all leave
        // the step failed. Only a parsed 200 reply sets STEP_1_SUCCESS.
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
        boolean res = friendManager.sendRequest("media", "uploadMedia", reqParams, new FriendManager.SendRequestCallback() {
            @Override
            public void onResponse(String s, String subPath, String statusCode, String resultString) {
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
                        // buildConnection2 later returns.
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVoice_step1 ==> buildConnection(); voice ======== start");
                                boolean res = buildConnection2(voicePath, MediaType.VOICE);
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVoice_step1 ==> buildConnection(); voice ======== end == " + (res ? "OK" : "NG"));
                            }

                        }.start();
                    }
                }

                // Wakes the thread waiting in uploadVoiceStep1. This runs on every response,
                // success or not, so the waiter is released even on a null or non-200 status.
                synchronized (friendManager) {
                    friendManager.notify();
                }
                UploadUtils.logDebug("Upload Performance", "P3 SendRequest(" + "voice) ==== end ");
            }
        });
        // Blocks this thread until the response callback calls notify on the same friendManager
        // monitor. The step then returns only after voiceResult has its final value. It waits only
        // when sendRequest returned true; on false no callback is awaited and voiceResult stays
        // STEP_1_FAIL.
        try {
            synchronized (friendManager) {
                if (res) friendManager.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadVoice_step1] InterruptedException =", e.getMessage());
        }

        if (checkToAbort()) {
            return;
        }
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 done");
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVoice_step1(); ======== end");
    }

    private void uploadVideoStep1() {
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVideo_step1(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 start");
        // Preset to failure for the same reason as the voice step. Only a parsed 200 reply turns
        // it into STEP_1_SUCCESS.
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
        String fileName = (videoItem != null) ? videoItem.getName() : "Unknown";
        List<RequestParam> reqParams = new ArrayList<>();
        reqParams.add(new RequestParam("token", mToken));
        reqParams.add(new RequestParam("albumId", videoAlbumId));
        reqParams.add(new RequestParam("mediaType", "Video"));
        reqParams.add(new RequestParam("mediaName", fileName));
        // wait until the video parts have been prepared
        try {
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
            // Acquiring and then releasing at once only waits until a permit is free, meaning the
            // video parts are ready, and hands the permit back so other waiters can pass too. An
            // interrupt returns with videoResult still STEP_1_FAIL.
            videoSemaphore.acquire(1);
            videoSemaphore.release(1);
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
            return;
        }

        // Read only after the semaphore wait, because partAmount is known only once the parts are
        // prepared.
        reqParams.add(new RequestParam("partAmount", String.valueOf(multipartInfo.partAmount)));

        UploadUtils.logDebug("Upload Performance", "P3 SendRequest(" + "video) ==== start ");
        boolean res = friendManager.sendRequest("media", "uploadMedia", reqParams, new FriendManager.SendRequestCallback() {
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
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video thumbnail ======== start");
                                // The video thumbnail is taken from imagePath and tagged
                                // VIDEO_IMG.
                                boolean res = buildConnection2(imagePath, MediaType.VIDEO_IMG);
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video thumbnail ======== end == " + (res ? "OK" : "NG"));
                            }

                        }.start();
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video ======== start");
                                boolean res = true;
                                // Only part 1 is sent here. If the multipart info is already
                                // completed nothing is sent and res stays true; a missing part 1
                                // gives false.
                                if (!multipartInfo.isCompleted) {
                                    UploadUtils.MultipartInfo.PartInfo currentPart = multipartInfo.getPart(1);
                                    res = (currentPart != null) ? buildConnection2(currentPart.filePath, MediaType.VIDEO) : false;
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

        // Same wait as in uploadVoiceStep1: the callback's notify releases it, and it waits only
        // when sendRequest returned true.
        try {
            synchronized (friendManager) {
                if (res) friendManager.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadVideo_step1] InterruptedException =", e.getMessage());
        }

        if (checkToAbort()) {
            return;
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 done");
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVideo_step1(); ======== end");
    }

    private UploadUtils.UploadResultType uploadStep1() {
        UploadUtils.logDebug("Upload Performance", "1. UploadMediaHelper.upload_step1(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_step1]: ==== STEP-1 start");
        UploadUtils.UploadResultType mStatus = UploadUtils.UploadResultType.STEP_1_SUCCESS;
        // Photo, doodle or location snapshot go first. Voice runs only if that succeeded, and
        // video only if everything before it succeeded. The first failing status is returned and
        // later media are not tried. With no media at all the result is STEP_1_SUCCESS.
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

    private void uploadFromStep2ToEnd() {
        UploadUtils.logDebug("Upload Performance", "2. UploadMediaHelper.upload_fromStep2toEnd(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd]: ==== start");

        if (checkToAbort()) {
            return;
        }

        // Exactly one starter runs per call, chosen in the order voice, then small image, then
        // video. A media is picked when its step 1 succeeded or it failed at step 2.
        if (hasVoice && (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || voiceResult == UploadUtils.UploadResultType.STEP_2_VOICE_FAIL)) {
            startUploadVoice2();
        } else if ((hasPhoto || hasDoodle || hasLocationSnap) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL)) {
            startUploadSmall2();
        } else if (hasVideo && (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL || videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) {
            // STEP_1_SUCCESS and STEP_2_SMALL_FAIL restart from the thumbnail, while
            // STEP_2_VIDEO_FAIL resumes at the video itself.
            if (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                startUploadVideoThumb2();
            } else {
                startUploadVideo2();
            }
        } else {
            UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd] status no match.......something wrong !!!! (mVoiceStatus)=" + voiceResult + " (mPhotoStatus)=" + photoStatus);
        }
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd]: ==== done !!!!");
        UploadUtils.logDebug("Upload Performance", "2. UploadMediaHelper.upload_fromStep2toEnd(); ======== end");
    }

    private void uploadFromStep3ToEnd() {
        UploadUtils.logDebug("Upload Performance", "3. UploadMediaHelper.upload_fromStep3toEnd(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd]: ==== start");

        if (checkToAbort()) {
            return;
        }

        if (hasVoice && (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || voiceResult == UploadUtils.UploadResultType.STEP_3_VOICE_FAIL)) {
            startUploadVoice2();
        } else if ((hasPhoto || hasDoodle) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_3_SMALL_FAIL)) {
            startUploadSmall2();
        } else if ((hasPhoto || hasDoodle) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_3_BIG_FAIL)) {
            startUploadBig2();
        } else if (hasVideo && (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL || videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) {
            if (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                startUploadVideoThumb2();
            } else {
                startUploadVideo2();
            }
        } else {
            UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd] status no match.......something wrong !!!! (mVoiceStatus)=" + voiceResult + " (mPhotoStatus)=" + photoStatus);
        }
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd]: ==== done !!!!");
        UploadUtils.logDebug("Upload Performance", "3. UploadMediaHelper.upload_fromStep3toEnd(); ======== end");
    }
}
