/*
 * Runs media uploads one at a time on a single background thread, shared through getInstance. Each
 * queued task starts an UploadMediaHelper, then blocks its thread on a latch until a step reports
 * failure, step 3 completes or five minutes pass. The next upload starts only after that. The task
 * then reads the photo or video media object, chosen by the message type. On success it stamps the
 * message with the media id and sends it through MessageSender; otherwise it marks the message
 * unfinished and logs both statuses.
 */
package com.torletro.you.pages;

import com.torletro.you.chat.MessageSender;
import com.torletro.you.database.MediaObject;
import com.torletro.you.database.MessageObj;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the media of chat messages one after another; once a media item is stored on the
 * server, its message gets the media id and is sent to the chat.
 */
public class UploadMultipleChatMediaHelperQueue {

    private static final UploadMultipleChatMediaHelperQueue instance = new UploadMultipleChatMediaHelperQueue();
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    public static UploadMultipleChatMediaHelperQueue getInstance() {
        return instance;
    }

    public void addMedia(String albumId, ImageItem imageItem, MessageObj message, String jid) {
        enqueue(new UploadMediaHelper(albumId, imageItem, null, null, null, null, message, message.getGroupId()), message, jid);
    }

    public void addMedia(String albumId, VideoItem videoItem, MessageObj message, String jid) {
        // The video item goes in the sixth slot with albumId repeated in the fifth, and the image
        // slot stays null. The image overload fills only the second slot.
        enqueue(new UploadMediaHelper(albumId, null, null, null, albumId, videoItem, message, message.getGroupId()), message, jid);
    }

    private void enqueue(final UploadMediaHelper helper, final MessageObj message, final String jid) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                // A count of one: the first callback that reports a failure or completion releases
                // the wait.
                final CountDownLatch done = new CountDownLatch(1);
                helper.setCallback(new UploadMediaHelper.UploadStateListener() {
                    @Override
                    public void onStep1Complete(UploadMediaHelper task) {
                        if (status(task) == UploadUtils.UploadResultType.STEP_1_FAIL) done.countDown();
                    }

                    @Override
                    public void onStep2Complete(UploadMediaHelper task) {
                        // After step 2, any status whose name ends in "_FAIL" ends the wait, while
                        // after step 1 only STEP_1_FAIL does.
                        if (status(task).name().endsWith("_FAIL")) done.countDown();
                    }

                    @Override
                    public void onStep3Complete(UploadMediaHelper task) {
                        done.countDown();
                    }

                    @Override
                    public void onProgress(UploadMediaHelper task) {
                        // Copies the helper's progress count into the message as it changes.
                        message.uploadProgress = task.getProgressCount();
                    }

                    private UploadUtils.UploadResultType status(UploadMediaHelper task) {
                        return message.getMessageType() == MessageObj.MessageType.Video ? task.getVideoStatus() : task.getPhotoStatus();
                    }
                });
                helper.startUpload();
                try {
                    // The timeout result is ignored. After five minutes the code carries on as if
                    // finished, and success then depends only on whether a media object exists.
                    done.await(5, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    // An interrupt drops the task without updating the message or sending it.
                    return;
                }
                MediaObject media = message.getMessageType() == MessageObj.MessageType.Video
                        ? helper.getVideoMediaObj() : helper.getPhotoMediaObj();
                if (media != null) {
                    message.setProperty("mediaId", String.valueOf(media.getMediaId()));
                    message.uploadFinished = true;
                    // Set to 100 before sending, so the sent message shows a complete upload
                    // whatever the last progress callback reported.
                    message.uploadProgress = 100;
                    MessageSender.getInstance().sendMessage(jid, message, true);
                } else {
                    message.uploadFinished = false;
                    UploadUtils.log("UploadQueue", "[upload] failed, message " + message.getMessageId()
                            + " photo=" + helper.getPhotoStatus() + " video=" + helper.getVideoStatus());
                }
            }
        });
    }
}
