package com.torletro.you.pages;
import com.torletro.you.database.MediaObject;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

/**
 * Helper class for uploading media files.
 * Callers implement "UploadStateListener" to receive callback notices.
 */
public class UploadMediaHelper {

    /**
     * Kind of item handed to UploadTask. VIDEO_IMG is the thumbnail uploaded ahead of a video.
     */
    public enum MediaType {
        VOICE,
        VIDEO,
        BIG_IMG,
        SMALL_IMG,
        VIDEO_IMG
    }

    /**
     * Step at which an earlier attempt stopped. A *_COMPLETE value makes a retry skip the upload
     * and repeat only the completion call. FAIL_NONE means every step runs.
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

    private int voiceProgress;
    private int videoProgress;
    /**
     * Progress of the photo or thumbnail upload. The code sets it to 100 when that part is
     * finished.
     */
    private int progressCountA; // for photo

    private boolean hasVoice;
    private boolean hasMessage;
    private boolean hasPhoto;
    private boolean hasDoodle;

    private UploadUtils.UploadResultType photoStatus;

    private UploadUtils.UploadResultType voiceResult;
    private UploadUtils.UploadResultType videoResult;

    private MediaObject photoDbHelper;
    private MediaObject smallImageDao;
    private MediaObject bigImageDao;

    private VideoItem videoItem;
    private ImageItem photoItem;

    /**
     * The upload currently being waited on, or null between steps.
     */
    private UploadTask activeTask;

    private Executor executor;
    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore bigImgSemaphore;
    /**
     * Guards bigImageDoneA. It signals when the small image's step-2 success lets the big image go
     * ahead.
     */
    private final Object bigImageLockA;
    private boolean bigImageDoneA;

    private UploadStateListener callback;

    private String voiceFilePath;
    private String videoFilePath;
    private String imagePath;
    private String bigImagePath;
    private boolean isAutoRetry;
    private String voicePath;
    private String albumId2;
    private String videoUrl;
    private String bigImageTag;

    private UploadCallback taskCallback;

    private FailReason failReason;

    private interface UploadCallback {
        void onComplete(UploadTask task, boolean result);
        void onProgress(MediaType type, int progress);
    }

    /**
     * Voice step of the chain. It uploads on a new thread and then hands over to the small image
     * when a photo or doodle follows. Returns at once if an abort is pending.
     */
    private void startUploadVoice2() {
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
                // The voice file itself already went up in an earlier attempt, so this retry skips
                // the upload and only repeats the completion step. Progress is forced to 100 for
                // that reason.
                if (failReason == FailReason.FAIL_VOICE_COMPLETE) {
                    voiceProgress = 100;
                    callback.onProgressUpdate(getSelf());
                    uploadVoiceComplete();
                } else {
                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVoice()==> UploadTask(); ======== start");
                    activeTask = new UploadTask(MediaType.VOICE);
                    activeTask.setCallback(taskCallback);

                    try {
                        // get() blocks this worker thread until the task ends. That keeps the
                        // steps in order: the result checks and the next upload below only run
                        // after the voice task has finished, failed or been cancelled.
                        activeTask.executeOnExecutor(executor, voiceFileId, voicePath).get();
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
                    // Cleared on every exit from the wait, including the exceptions above, so
                    // activeTask is non-null only while a task is running.
                    activeTask = null;
                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVoice()==> UploadTask(); ======== end");
                }

                // Abort is checked again after each blocking step, because it may have been
                // requested while this thread was waiting on the task.
                if (checkToAbort()) {
                    return;
                }

                if (callback != null) {
                    if (hasMessage) {
                        // With a message, any result other than step-2 success is reported at
                        // once. On success the report waits for the photo chain, unless there is
                        // no photo or doodle to follow.
                        if (voiceResult != UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            callback.onStep2Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        } else {
                            // Voice is the last item here, so step 2 and step 3 are reported back
                            // to back. voiceResult is promoted to STEP_3_SUCCESS between the two
                            // calls so the listener sees the final state in onStep3Complete.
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

                // A voice failure ends the chain here, so no image is uploaded after it.
                if (voiceResult == UploadUtils.UploadResultType.STEP_2_VOICE_FAIL
                        || voiceResult == UploadUtils.UploadResultType.STEP_3_VOICE_FAIL) {
                    return;
                }

                if (checkToAbort()) {
                    return;
                }

                // Photo and doodle both go through the small-image upload. startUploadSmall2()
                // starts its own thread, so this thread ends right after.
                if (hasPhoto || hasDoodle) {
                    startUploadSmall2();
                }
            }
        }.start(); // end of thread...
        UploadUtils.logDebug("Upload Performance", "2.1 UploadMediaHelper.startUploadVoice(); ======== end");
    }

    /**
     * Video chain: thumbnail first, then startUploadVideo2(), each on its own thread.
     */
    private void startUploadVideoThumb2() {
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
                // Retry after the video itself was uploaded: both thumbnail and video progress
                // count as done, and only the completion step runs.
                if (failReason == FailReason.FAIL_VIDEO_COMPLETE) {
                    videoProgress = 100;
                    progressCountA = 100;
                    callback.onProgressUpdate(getSelf());
                    uploadVideoComplete();
                } else {
                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVideoThumb()==> UploadTask(); ======== start");
                    activeTask = new UploadTask(MediaType.VIDEO_IMG);
                    activeTask.setCallback(taskCallback);

                    try {
                        // The thumbnail is uploaded as VIDEO_IMG from imagePath before the video,
                        // with an empty second argument.
                        activeTask.executeOnExecutor(executor, imagePath, "").get();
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

                // A thumbnail failure is recorded with the SMALL_FAIL values. It stops the chain
                // before the video upload.
                if (videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL
                || videoResult == UploadUtils.UploadResultType.STEP_3_SMALL_FAIL) {
                    return;
                }

                if (checkToAbort()) {
                    return;
                }

                // The video upload starts only after the thumbnail wait above has ended, on a new
                // thread.
                startUploadVideo2();

            }
        }.start(); // end of thread...
        UploadUtils.logDebug("Upload Performance", "2.1 UploadMediaHelper.startUploadVideoThumb(); ======== end");
    }

    /**
     * Uploads the video after its thumbnail and reports the final step callbacks.
     */
    private void startUploadVideo2() {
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
                if (failReason == FailReason.FAIL_VIDEO_COMPLETE) {
                    videoProgress = 100;
                    progressCountA = 100;
                    if (callback != null) {
                        callback.onProgressUpdate(getSelf());
                    }
                    uploadVideoComplete();
                } else {
                    // The thumbnail step has finished by the time this runs, so photo progress is
                    // shown as complete before the video starts.
                    progressCountA = 100;
                    if (callback != null) {
                        callback.onProgressUpdate(getSelf());
                    }

                    UploadUtils.logDebug("Upload Performance", "P2.1 startUploadVideo()==> UploadTask(); ======== start");
                    activeTask = new UploadTask(MediaType.VIDEO);
                    activeTask.setCallback(taskCallback);

                    try {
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
     * Small-image step. With a message it also releases the big-image wait on step-2 success.
     */
    private void startUploadSmall2() {
        UploadUtils.logDebug("Upload Performance", "2.2 UploadMediaHelper.startUploadSmall(); ======== start");
        UploadUtils.logDebug("UploadMediaHelperV2", "[startUploadSmall]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        if (checkToAbort()) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // Named so this worker can be told apart in thread dumps and logs.
                Thread.currentThread().setName("startUploadSmall thread");
                if (checkToAbort()) {
                    return;
                }

                // Retry after the small image was uploaded: only the completion step runs. Voice,
                // if present, finished before this step, so its progress is shown as 100 too.
                if (failReason == FailReason.FAIL_SMALL_COMPLETE) {
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    progressCountA = 100;
                    callback.onProgressUpdate(getSelf());
                    uploadSmallComplete();
                } else {
                    // Voice always completes before the small image starts, so its progress bar is
                    // filled before this upload begins.
                    if (hasVoice) {
                        voiceProgress = 100;
                        callback.onProgressUpdate(getSelf());
                    }

                    UploadUtils.logDebug("Upload Performance", "P2.2 startUploadSmall()==> UploadTask(); ======== start");
                    // A class-initialisation failure of UploadTask is logged here instead of
                    // ending the thread. The null check below then guards the execute call.
                    try {
                        activeTask = new UploadTask(MediaType.SMALL_IMG);
                        activeTask.setCallback(taskCallback);
                    } catch (ExceptionInInitializerError e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] ExceptionInInitializerError =", e.getMessage());
                    }

                    try {
                        if (activeTask != null) {
                            activeTask.executeOnExecutor(executor, imagePath, albumId2).get();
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
                        // Without a message, step 3 is reported unless the photo has already
                        // reached STEP_3_SUCCESS.
                        if (photoStatus != UploadUtils.UploadResultType.STEP_3_SUCCESS) {
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                            callback.onStep3Complete(getSelf());
                            UploadUtils.logDebug("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                            UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                        }
                    }
                }

                // A small-image failure ends this thread.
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
        // startUploadBig2() returns, so only the first call with the flag set starts the big image
        // from here.
        if (isAutoRetry) {
            startUploadBig2();
            isAutoRetry = false;
        }
    }

}
