package com.torletro.you.pages;

import com.torletro.you.database.MediaObject;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class UploadMediaHelper {

    private interface UploadCallback {
        void onProgress(MediaType mediaType, int progressPercent);

        void onComplete(UploadTask task, boolean isResultSuccess);
    }

    public interface UploadStateListener {
        void onUploadStart(UploadMediaHelper helper);

        void onUploadSuccess(UploadMediaHelper helper);

        void onUploadFail(UploadMediaHelper helper);

        void onProgressUpdate(UploadMediaHelper helper);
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
        FAIL_BIG_COMPLETE,
    }
    /**
     * Both arguments are equal, so the limit is 5242880 bytes, which is 5 * 1024 * 1024.
     */
    static final long maxChunkSize = Math.max(5242880L, 5242880L);
    private static int maxRetryCount = 2;
    /**
     * Two worker threads, so at most two upload tasks run at the same time.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    private UploadUtils.MediaUploadInfo imageInfo = null;
    private UploadUtils.MediaUploadInfo bigImgInfo = null;
    private UploadUtils.MediaUploadInfo voiceInfo = null;
    private UploadUtils.MediaUploadInfo videoInfo = null;
    private String imagePath = null;
    private String albumId2 = null;
    private String voicePath = null;
    private UploadUtils.MultipartInfo multipartInfo = null;
    private String uploadUrl = null;
    private String voiceCompleteUrl = null;
    private String videoCompleteUrl = null;

    private Date startTime = null;
    private Date endTime = null;
    private Date videoTimeout = null;

    private String photoThumbUrl = null;
    private String bigImageUrl = null;
    private String voiceUrl = null;
    private String videoUrl = null;
    private String bigImageTag = null;

    private ImageItem photoItem = null;
    private String audioPath = null;

    private String bigImagePath = null;
    private String voiceFilePath = null;
    private VideoItem videoItem = null;
    private DoodleItem doodleItem = null;
    private String locationSnapPath = null;


    private String bigPhotoId = null;
    private String albumId = null;
    private String voiceAlbumId = null;
    private String videoAlbumId = null;

    private MediaObject photoDbHelper = null;
    private MediaObject smallImageDao = null;
    private MediaObject bigImageDao = null;

    private FriendManager friendManager = new FriendManager(1);
    private UploadStateListener callback = null;

    /**
     * Each result starts as STEP_1_FAIL and keeps that value until a later step overwrites it.
     */
    private UploadUtils.UploadResultType photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;

    private MessageObj message = null;
    private String messageContent = null;
    private String description = null;
    private String voiceDuration = null;
    private String videoDuration = null;

    private int progressCountA = 0;
    private int bigImageProgress = 0;
    private int voiceProgress = 0;
    private int videoProgress = 0;
    private String chatId = null;


    private String  description2 = null;
    private boolean hasPhoto = false;
    private boolean hasVoice = false;
    private boolean hasVideo = false;
    private boolean hasMessage = false;
    private boolean hasDoodle = false;
    private boolean hasLocationSnap = false;
    private FailReason failReason = FailReason.FAIL_NONE;
    private boolean aborted = false;
    private Object abortLock = null;
    private UploadTask activeTask = null;

    private HttpURLConnection voiceConnection = null;
    private DataOutputStream bigImageStream = null;

    private HttpURLConnection videoConnection = null;
    private DataOutputStream smallImageStream = null;

    private HttpURLConnection smallImgConn = null;
    private DataOutputStream smallImgOut = null;

    private HttpURLConnection bigImgConnection = null;
    private DataOutputStream bigImgOut = null;

    /**
     * These start with zero permits, so acquire() blocks until some other thread calls release().
     * Fairness hands permits out in the order callers waited.
     */
    final Semaphore voiceSemaphore = new Semaphore(0, true);
    final Semaphore videoSemaphore = new Semaphore(0, true);
    final Semaphore imageSemaphore = new Semaphore(0, true);
    Semaphore bigImageSemaphore = null;
    Semaphore bigImgSemaphore = null;
    Semaphore connSmallSync = null;
    Semaphore bigImgConnSemaphore = null;
    Semaphore bigImageDoneSemaphore = null;
    private int completedSteps = 0;
    private UploadTask bigUploadTask = null;
    /**
     * Paired with bigImageDoneA and bigImageDoneB. The flag lets a failing big-image callback skip
     * the wait when the signal has already been given.
     */
    private final Object bigImageLockA = new Object();
    private final Object bigImageLockB = new Object();
    private boolean bigImageDoneA = false;
    private boolean bigImageDoneB = false;
    private boolean uploadEnabled = true;

    /**
     * Builds an upload for a message and an optional location snapshot. No photo, voice or video
     * flags are set here.
     */
    public UploadMediaHelper(String counterIn, MessageObj messageIn, String chatIdIn, String locationSnapPathIn) {
        albumId = counterIn;
        message = messageIn;
        chatId = chatIdIn;
        locationSnapPath = locationSnapPathIn;
        if (locationSnapPath != null) {
            File file = new File(locationSnapPath);
            if ((file != null) || file.exists()) {
                hasLocationSnap = true;
            }
        }

        // hasMessage is true exactly when a message object was passed in. If reading the content
        // throws, the error is logged and messageContent stays null.
        hasMessage = (message == null) ? false : true;
        if (message != null) {
            try {
                messageContent = message.getContent();
            } catch (Exception ex) {
                ex.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[UploadMediaHelper] Exception =", ex.getMessage());
            }
        }
    }

    public UploadMediaHelper(String counterIn, ImageItem photoItemIn) {
        albumId = counterIn;
        photoItem = photoItemIn;
        if (photoItem != null) {
            hasPhoto = true;
            bigImageTag = photoItem.getTag();
        }
    }

    /**
     * Delegates first so the photo fields and hasPhoto are set before the voice, video and message
     * fields are added.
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

        if (voiceFilePath != null) {
            File file = new File(voiceFilePath);
            if ((file != null) || file.exists()) {
                hasVoice = true;
            }
        }

        if (videoItem != null) {
            String videoPath = videoItem.getPath();
            File file = new File(videoPath);
            if ((file != null) || file.exists()) {
                hasVideo = true;
                multipartInfo = new UploadUtils.MultipartInfo();
            }
            // The duration is kept as text. bigPhotoId is set to the video file path, not to a
            // photo id.
            videoDuration = String.valueOf(videoItem.getDuration());
            bigPhotoId = videoItem.getPath();
        }
        hasMessage = (message == null) ? false : true;

        if (message != null) {
            try {
                // If either read throws, the other field may be left null. Construction still
                // completes.
                description = message.getAttribute("description");
                messageContent = message.getContent();
            } catch (Exception ex) {
                ex.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[UploadMediaHelper] Exception =", ex.getMessage());
            }
        }
    }

    /**
     * Routes each finished task by its media type. It stores the returned eTag as the media URL
     * and starts the matching completion step, or records the failure reason.
     */
    private UploadCallback taskCallback = new UploadCallback() {
        @Override
        public void onComplete(UploadTask task, boolean isResultSuccess) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete]: ==== start");
            if (task.mediaType == MediaType.VOICE) {
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Voice, input result="+isResultSuccess);
                if (isResultSuccess) {
                    voiceUrl = task.eTag;
                    uploadVoiceComplete();
                } else {
                    // With a message the failure is reported as a step-2 result, without one as
                    // step-3. The same split is used for video, thumbnail and small-photo
                    // failures.
                    voiceResult = hasMessage?
                                        UploadUtils.UploadResultType.STEP_2_VOICE_FAIL:
                                        UploadUtils.UploadResultType.STEP_3_VOICE_FAIL;
                    // failReason holds only the last failure written by any task, and stays
                    // FAIL_NONE while none has failed.
                    failReason = FailReason.FAIL_VOICE_UPLOAD;
                }
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Voice, done");
            } else if (task.mediaType == MediaType.VIDEO) {
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, input result="+isResultSuccess);
                if (isResultSuccess) {
                    videoUrl = task.eTag;
                    uploadVideoComplete();
                } else {
                    videoResult = hasMessage?
                                    UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL:
                                    UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL;
                    failReason = FailReason.FAIL_VIDEO_UPLOAD;
                }
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, done");
            } else if (task.mediaType == MediaType.VIDEO_IMG) {
                // The video thumbnail result is recorded on the video result
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, input result="+isResultSuccess);
                if (isResultSuccess) {
                    photoThumbUrl = task.eTag;
                    videoResult = UploadUtils.UploadResultType.STEP_2_SUCCESS;
                } else {
                    videoResult = hasMessage?
                                    UploadUtils.UploadResultType.STEP_2_SMALL_FAIL:
                                    UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                    failReason = FailReason.FAIL_SMALL_UPLOAD;
                }
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, done");
            } else if (task.mediaType == MediaType.SMALL_IMG) {
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Small Photo, input result="+isResultSuccess);
                if (isResultSuccess) {
                    photoThumbUrl = task.eTag;
                    uploadSmallComplete();
                } else {
                    photoStatus = hasMessage?
                                    UploadUtils.UploadResultType.STEP_2_SMALL_FAIL:
                                    UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                    failReason = FailReason.FAIL_SMALL_UPLOAD;
                }
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Small Photo, done");
            } else {
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Big Photo, input result="+isResultSuccess);
                if (isResultSuccess) {
                    bigImageUrl = task.eTag;
                    uploadBigComplete();
                } else {
                    if (hasMessage) {
                        // Wait for the notification on this lock unless it was already signalled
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
                        // Wait for the notification on this lock unless it was already signalled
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
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Big Photo, done");
            }
            UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete]: ==== done !!!");
        }

        @Override
        public void onProgress(MediaType mediaType, int progressPercent) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== start");
            // With no listener registered, progress is dropped, not stored, so the percentage
            // fields keep their old values.
            if (callback == null) {
                UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== done ==== mCallback == null ");
                return;
            }

            if (mediaType == MediaType.VOICE) {
                voiceProgress = progressPercent;
            } else if (mediaType == MediaType.SMALL_IMG || mediaType == MediaType.VIDEO_IMG) {
                progressCountA = progressPercent;
            } else if (mediaType == MediaType.BIG_IMG) {
                bigImageProgress = progressPercent;
            } else {
                videoProgress = progressPercent;
            }

            callback.onProgressUpdate(getSelf());
            UploadUtils.logDebug("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== done !!!");
        }
    };

    /**
     * completedSteps is a plain int with no locking, so callers must reset and increment it from
     * one thread at a time.
     */
    public void resetCounter() {
        completedSteps = 0;
    }

    public void incrementCounter() {
        completedSteps ++;
    }

    public int getCounter() {
        return completedSteps;
    }

    public int getMaxRetries() {
        return maxRetryCount;
    }

    /**
     * Returns description2 as left by buildUploadContext(), which runs on every call.
     */
    public String getResultMessage() {
        buildUploadContext();
        return description2;
    }
}
