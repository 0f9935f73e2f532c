package com.torletro.you.pages;

import com.torletro.you.database.MediaObject;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMediaHelper {

    public enum MediaType {
        VOICE, VIDEO, BIG_IMG, SMALL_IMG, VIDEO_IMG
    }

    public enum FailReason {
        FAIL_NONE, FAIL_VOICE_UPLOAD, FAIL_VOICE_COMPLETE, FAIL_VIDEO_UPLOAD, FAIL_VIDEO_COMPLETE, FAIL_SMALL_UPLOAD, FAIL_SMALL_COMPLETE, FAIL_BIG_UPLOAD, FAIL_BIG_UPDATE, FAIL_BIG_COMPLETE
    }

    // Chunk size used for multipart uploads: 5 MB.
    final static long maxChunkSize = Math.max(5242880L, 5242880L);

    public static class DoodleItem {
        public String path;
        public String color;
        public String thumb;

        /**
         * Keys are read in the order path, thumb, color. A missing key stops at that point: for
         * example, a missing "thumb" leaves path set and thumb and color null.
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
         * Returns an empty string if building the JSON fails.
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

    public interface UploadStateListener {
        void onStart(UploadMediaHelper task);

        void onSuccess(UploadMediaHelper task);

        void onFail(UploadMediaHelper task);

        void onFinish(UploadMediaHelper task);
    }

    private interface UploadCallback {

        // Progress: 0 - 100
        void onProgress(MediaType type, int progress);

        void onComplete(UploadTask task, boolean completed);
    }

    private static int THREAD_COUNT = 2;
    /**
     * At most two uploads run at the same time; further submitted tasks wait in the pool's queue.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    private UploadUtils.UploadInfo imageInfo = null;
    private UploadUtils.UploadInfo bigImgInfo = null;
    private UploadUtils.UploadInfo voiceInfo = null;
    private UploadUtils.UploadInfo videoInfo = null;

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
     * Results start as STEP_1_FAIL, so a result that no callback ever updates reads as a failure.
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
    private String description2 = null;
    private boolean hasPhoto = false;
    private boolean hasVoice = false;
    private boolean hasVideo = false;
    private boolean hasMessage = false;
    private boolean hasDoodle = false;

    private boolean hasLocationSnap = false;

    /**
     * Stays FAIL_NONE until an upload callback records a failure.
     */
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

    // for thread communication
    final Semaphore voiceSemaphore = new Semaphore(0, true);
    /**
     * Each semaphore starts with zero permits, so an acquire blocks until another thread releases.
     * Fairness hands permits to waiters in arrival order.
     */
    final Semaphore videoSemaphore = new Semaphore(0, true);
    final Semaphore imageSemaphore = new Semaphore(0, true);
    Semaphore bigImageSemaphore = null;
    Semaphore bigImgSemaphore = null;
    Semaphore connSmallSync = null;
    Semaphore bigImgConnSemaphore = null;
    Semaphore bigImageDoneSemaphore = null;
    private int completedSteps = 0;

    private UploadTask bigUploadTask = null;

    private final Object bigImageLockA = new Object();
    private final Object bigImageLockB = new Object();
    /**
     * Read in the upload callback only while holding the matching bigImageLock, which is also the
     * object waited on there.
     */
    private boolean bigImageDoneA = false;
    private boolean bigImageDoneB = false;
    private boolean isAutoRetry = true;

    private UploadCallback taskCallback = new UploadCallback() {

        @Override
        public void onComplete(UploadTask task, boolean completed) {
            UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete]: ==== start");

            // On success each branch stores the task's eTag as the media URL and then runs that
            // type's complete step. On failure only the result and failReason are set. A later
            // failure overwrites an earlier failReason.
            if (task.mediaType == MediaType.VOICE) {
                UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Voice, input result="
                        + completed);

                if (completed) {
                    voiceUrl = task.eTag;
                    uploadVoiceComplete();
                } else {
                    // hasMessage selects the STEP_2 failure variant; without a message the STEP_3
                    // variant is used.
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

        @Override
        public void onProgress(MediaType media_type, int progress) {
            UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== start");

            // With no listener registered, progress values are not stored at all, so the fields
            // below keep their last values.
            if (null == callback) {
                UploadUtils.log("UploadMediaHelperV2",
                        "[onUploadTaskCallback.onProgress]: ==== done ==== mCallback == null ");
                return;
            }

            if (media_type == MediaType.VOICE) {
                voiceProgress = progress;
            } else if (media_type == MediaType.SMALL_IMG || media_type == MediaType.VIDEO_IMG) {
                progressCountA = progress;
            } else if (media_type == MediaType.BIG_IMG) {
                bigImageProgress = progress;
            } else {
                videoProgress = progress;
            }

            callback.onFinish(getSelf());
            UploadUtils.log("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== done !!!");
        }
    };

    public UploadMediaHelper() {
    }

    public UploadMediaHelper(String uploadContext) {
        setUploadContext(uploadContext);
    }

}
