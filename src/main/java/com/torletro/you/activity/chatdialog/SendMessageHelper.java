/*
 * Builds batches of outgoing chat messages for one or more groups and sends them, either as new
 * messages or as copies of existing ones. Callers queue text, post, photo and video messages (or
 * register groups plus messages to forward), optionally enable ack waiting, then call send(). New
 * messages are inserted into the local message store on a background thread, with blocked or
 * declined receivers skipped. Back on the main thread, text-like messages go to MessageSender,
 * photos and videos go to the upload queue, and the listener is told the outcome. Forwarding runs
 * one task per group that asks the server to copy referenced media into that group's album, copies
 * local files, stores fresh messages and delivers them.
 */
package com.torletro.you.activity.chatdialog;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torletro.you.MessageManager;
import com.torletro.you.AppSession;
import com.torletro.you.chat.ChatMessageUtils;
import com.torletro.you.chat.MessageSender;
import com.torletro.you.chat.WaitAckTask;
import com.torletro.you.database.Group;
import com.torletro.you.database.MediaObject;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.UploadMultipleChatMediaHelperQueue;
import com.torletro.you.pages.UploadUtils;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.FileUtility;
import com.pf.common.PfCommon;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * a helper class for sending specific messages to multi-group
 */
public class SendMessageHelper implements Serializable {
    private static final String TAG = SendMessageHelper.class.getSimpleName();
    /**
     * Used by InsertMessageTask and sendPendingMessages; ForwardMessageTask does not use it. It
     * must be replaced through setExecutor before send() for the change to apply.
     */
    private Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    /**
     * Messages queued by the send and add methods. The background insert step writes each entry's
     * errorType, and onPostExecute reads it afterwards, so entries must not be added while an
     * insert task is running.
     */
    private List<PendingMessage> sendMessageObjList = new ArrayList<>();
    /**
     * Every message in forwardMessageObjList is forwarded to every group here. These two lists are
     * used only when sendMessageObjList is empty.
     */
    private List<Group> forwardGroupList = new ArrayList<>();
    private List<MessageObj> forwardMessageObjList = new ArrayList<>();
    private OnSendMessageListener mOnSendMessageListener;
    private boolean mShowCompleteToast = false;
    private Context mContextForWaitActService;
    private boolean mEnableWaitAckTask = false; //Need to call enableWaitAck function to enable this function.
    /**
     * This flag and the two below are copied into the WaitAckTask and are set only by
     * enableShareWaitAck.
     */
    private boolean mIsShareVideo = false;
    private boolean mIsSharePhoto = false;
    private boolean mIsSharePost = false;

    /**
     * USER_BLOCKED is assigned in InsertMessageTask when the receiver friend is blocked or the
     * group status is "DECLINED". NONE means the message went into the store.
     */
    public enum ErrorType {
        USER_BLOCKED,
        NONE
    }

    /**
     * Pairs a target group with the message built for it. errorType starts as NONE and is changed
     * only by InsertMessageTask.doInBackground.
     */
    public class PendingMessage {
        public Group group;
        public MessageObj message;
        public ErrorType errorType = ErrorType.NONE;

        public PendingMessage(Group group, MessageObj messageObj) {
            this.group = group;
            this.message = messageObj;
        }
    }

    /**
     * All three callbacks are invoked from InsertMessageTask.onPostExecute, so they run on the
     * main thread, once per send() and even when a list is empty. onSucceeded and onCompleted get
     * the same list of unblocked non-media messages. onFailed gets the blocked ones. Media
     * messages are reported to none of them, and the forward path calls no callback.
     */
    public interface OnSendMessageListener {
        void onFailed(List<PendingMessage> pendingList);

        void onSucceeded(List<PendingMessage> pendingList);

        void onCompleted(List<PendingMessage> pendingList);
    }

    /**
     * Takes effect only for tasks started after this call.
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Only queues the message; nothing leaves until send() is called.
     */
    public void sendText(Group group, String text) {
        addMessage(group, MessageObj.MessageType.Text, text);
    }

    /**
     * The post link is turned into message content by ChatMessageUtils and queued as a BCPost
     * message, with the send time set in addMessage.
     */
    public void sendBCPost(Group group, String postLink) {
        addMessage(group, MessageObj.MessageType.BCPost, ChatMessageUtils.generateBCPostContent(postLink));
    }

    /**
     * Each item is queued separately by queueVideo. Items that are null or whose file is missing
     * are dropped without notice.
     */
    public void sendVideos(Group group, List<VideoItem> videoList) {
        for (VideoItem videoItem : videoList) {
            queueVideo(group, videoItem);
        }
    }

    /**
     * Queues a Video message only if the file exists at this moment; a null item is ignored. Any
     * exception while building the content or message is printed and the video is dropped. Unlike
     * addMessage, no send time is set here. queueVideoUpload later parses the duration, videoId,
     * width and height properties of this message as numbers.
     */
    private void queueVideo(Group group, VideoItem videoItem) {
        String messageContent;
        if (videoItem != null) {
            try {
                UploadUtils.log("Upload Performance", "0.1 sendVideo(videoPath); ==== start");
                String videoPath = videoItem.getPath();
                //Check whether file is exist.
                if (new File(videoPath).exists()) {
                    UploadUtils.log("Upload Performance", "0.1. generateVideoContent();");

                    // Numeric fields are stored as strings, and the selection flag becomes "true"
                    // or "false". The second argument is null here, while the forward path fills
                    // that slot with the copied media id and passes null for the path.
                    messageContent = ChatMessageUtils.generateVideoContent(videoPath, null, String.valueOf(videoItem.getDuration()),
                            videoItem.getThumbnailPath(), String.valueOf(videoItem.getId()),
                            videoItem.getDisplayName(),
                            String.valueOf(videoItem.isSelected()),
                            String.valueOf(videoItem.getWidth()),
                            String.valueOf(videoItem.getHeight())
                    );
                    UploadUtils.log("Upload Performance", "0.1. generateMessage();");
                    MessageObj messageobj = ChatMessageUtils.generateMessage(String.valueOf(group.groupId), MessageObj.MessageType.Video, messageContent);
                    UploadUtils.log("Upload Performance", "0.1 sendVoice(messageObj);");
                    sendMessageObjList.add(new PendingMessage(group, messageobj));
                }
                UploadUtils.log("Upload Performance", "0.1 sendVoice(voicePath); ==== end");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each image goes through sendPhoto. A missing file skips that image only.
     */
    public void sendPhotos(Group group, List<ImageItem> imageList) {
        for (ImageItem imageItem : imageList)
            sendPhoto(group, imageItem);
    }


    /**
     * A Photo message is queued only when the file at getPath() exists. Otherwise the skip is just
     * logged.
     */
    public void sendPhoto(Group group, ImageItem imageItem) {
        UploadUtils.log("Upload Performance", "0.1 sendPhoto(ImageItem); ==== start");
        String messageContent;
        String imagePath = imageItem.getPath();

        if (new File(imagePath).exists()) {
            //image exists; clone the item and give it a new id
            if (imageItem.getEditedPath() != null && !imageItem.getEditedPath().isEmpty()) {
                try {
                    imageItem = new ImageItem(new JSONObject(imageItem.toJson()));
                } catch (JSONException je) {
                    Log.d(TAG, Log.getStackTraceString(je));
                }

                imageItem.setId(FileUtility.generateId());
            }
            String imageId = String.valueOf(imageItem.getId());

            UploadUtils.log("Upload Performance", "0.1 generateShareMediaContent();");
            // imagePath was read before any cloning, so the content always carries the original
            // getPath(), not the edited path.
            messageContent = ChatMessageUtils.generateShareMediaContent(imagePath, imageId, "-1");
            UploadUtils.log("Upload Performance", "0.1 generateMessage();");
            MessageObj messageobj = ChatMessageUtils.generateMessage(String.valueOf(group.groupId), MessageObj.MessageType.Photo, messageContent);
            UploadUtils.log("Upload Performance", "0.1 sendPhoto(messageObj);");
            sendMessageObjList.add(new PendingMessage(group, messageobj));
        } else {
            UploadUtils.log(TAG, "[sendPhoto] image is not exist");
        }

        UploadUtils.log("Upload Performance", "0.1 sendPhoto(ImageItem); ==== end");
    }

    /**
     * Appends without removing duplicates. getTargetGroups later collapses repeated groups, but
     * ForwardMessageTask is started once per list entry in send().
     */
    public void addForwardMessages(List<Group> group, List<MessageObj> forwardMsgList) {
        forwardGroupList.addAll(group);
        forwardMessageObjList.addAll(forwardMsgList);
    }

    /**
     * Stamps the send time with the current device time before queuing. sendText and sendBCPost
     * both come through here.
     */
    public void addMessage(Group group, MessageObj.MessageType messageType, String content) {
        MessageObj messageobj = ChatMessageUtils.generateMessage(String.valueOf(group.groupId), messageType, content);
        messageobj.setSendTime(new Date());
        sendMessageObjList.add(new PendingMessage(group, messageobj));
    }

    /**
     * New messages take precedence: while sendMessageObjList has entries, the forward lists are
     * ignored entirely. Neither list is cleared, so calling send() again processes the same
     * entries again. Forwarding needs both a group and a message to be present.
     */
    public void send() {
        if (!sendMessageObjList.isEmpty()) {
            Log.d(TAG, "[send] start message.");
            new InsertMessageTask().executeOnExecutor(executor);
        } else if (!forwardGroupList.isEmpty() && !forwardMessageObjList.isEmpty()) {
            Log.d(TAG, "[send] forward message.");
            for (Group group : forwardGroupList) {
                // One task per group, started with execute(), which uses AsyncTask's default
                // executor rather than the executor field.
                new ForwardMessageTask(group).execute();
            }
        }
    }

    /**
     * Must be called before send(), because both InsertMessageTask.onPostExecute and
     * onForwardResult check the flag when they finish.
     */
    public void enableWaitAck(Context context) {
        mContextForWaitActService = context;
        mEnableWaitAckTask = true;
    }

    /**
     * Same as enableWaitAck, but also asks the WaitAckTask to show a completion toast and passes
     * which kind of content is being shared.
     */
    public void enableShareWaitAck(Context context, boolean isShareVideo, boolean isSharePhoto, boolean isSharePost) {
        mContextForWaitActService = context;
        mEnableWaitAckTask = true;
        mShowCompleteToast = true;
        mIsSharePhoto = isSharePhoto;
        mIsShareVideo = isShareVideo;
        mIsSharePost = isSharePost;
    }

    /**
     * Used by the forward path with the copies created for one group. The task it starts still
     * receives every group from getTargetGroups, not only the current one.
     */
    private void startWaitAck(List<MessageObj> messageObjList) {
        ArrayList<String> sendMessageIdList = new ArrayList<>();
        for (MessageObj messageObj : messageObjList) {
            sendMessageIdList.add(messageObj.getMessageId());
        }
        startWaitAckTask(sendMessageIdList);
    }

    /**
     * Target groups come from getTargetGroups, so the same precedence applies: queued messages win
     * over forward groups.
     */
    private void startWaitAckTask(ArrayList<String> sendMessageIdList) {
        WaitAckTask eWaitAckTask = new WaitAckTask(getTargetGroups(), sendMessageIdList);
        eWaitAckTask.setShowCompleteToast(mShowCompleteToast);
        eWaitAckTask.setSharePhoto(mIsSharePhoto);
        eWaitAckTask.setShareVideo(mIsShareVideo);
        eWaitAckTask.setSharePost(mIsSharePost);
        eWaitAckTask.start();
    }

    /**
     * Repeated Group entries collapse in a HashSet, so the returned order follows the set, not the
     * order of queuing. Example: three messages queued for groups A, A and B give a two-element
     * list.
     */
    public ArrayList<Group> getTargetGroups() {
        // get the target group
        Set<Group> groupSet = new HashSet<>();
        if (!sendMessageObjList.isEmpty()) {
            for (PendingMessage pm : sendMessageObjList) {
                groupSet.add(pm.group);
            }
        } else {
            for (Group group : forwardGroupList) {
                groupSet.add(group);
            }
        }
        return new ArrayList<>(groupSet);
    }

    /**
     * For new messages the ids include blocked ones, because every queued entry is listed
     * regardless of errorType. For forwarding the ids are those of the source messages, not of the
     * copies made per group.
     */
    public ArrayList<String> getMessageIds() {
        // get the sent or forwarded message ids
        ArrayList<String> eachRoundMessageIdList = new ArrayList<>();
        if (!sendMessageObjList.isEmpty()) {
            for (PendingMessage pm : sendMessageObjList) {
                eachRoundMessageIdList.add(pm.message.getMessageId());
            }
        } else {
            for (MessageObj messageObj : forwardMessageObjList) {
                eachRoundMessageIdList.add(messageObj.getMessageId());
            }
        }
        return eachRoundMessageIdList;
    }


    /**
     * Sends one message straight to the given address, bypassing the queue, the store insert, ack
     * waiting and listener callbacks.
     */
    public void sendMessage(String to, MessageObj messageObj) {
        deliverMessage(to, messageObj);
    }

    /**
     * Sends run in order on the executor, off the main thread. needNotify is true only for the
     * last entry. Example: with three messages, only index 2 is sent with true. An empty list
     * sends nothing.
     */
    private void sendPendingMessages(final List<PendingMessage> pendingList) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < pendingList.size(); ++i) {
                    boolean needNotify = (i == pendingList.size() - 1);
                    PendingMessage pm = pendingList.get(i);
                    MessageSender.getInstance().sendMessage(pm.group.jid, pm.message, needNotify);
                }
                return null;
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Hands the whole list to MessageSender for one recipient in a single call.
     */
    private void deliverMessages(String to, List<MessageObj> messageObjects) {
        MessageSender.getInstance().sendMessages(to, messageObjects);
    }

    /**
     * Wraps the message in a one-element list, so a single send uses the same batch call as
     * deliverMessages.
     */
    private void deliverMessage(String to, MessageObj messageObject) {
        List<MessageObj> toSend = new ArrayList<>();
        toSend.add(messageObject);
        MessageSender.getInstance().sendMessages(to, toSend);
    }

    /**
     * Only Photo and Video types are routed. A message that isMediaMessage accepts but that is
     * neither of these is neither uploaded nor sent here.
     */
    private void dispatchMediaUploads(List<PendingMessage> pendingList) {
        for (PendingMessage pm : pendingList) {
            if (pm.message.getMessageType() == MessageObj.MessageType.Photo) {
                queuePhotoUpload(pm.group, pm.message);
            } else if (pm.message.getMessageType() == MessageObj.MessageType.Video) {
                queueVideoUpload(pm.group, pm.message);
            }
        }
    }

    /**
     * Resets the upload state before queuing. The file path comes from the message's "imageItem"
     * property and the id from "imageId", parsed as a long. A missing path or missing file is only
     * logged. Upload goes to the group's album and is addressed to the group jid.
     */
    private void queuePhotoUpload(Group group, MessageObj messageobj) {
        UploadUtils.log("Upload Performance", "0.2 sendPhoto(MessageObj); ==== start");
        if (messageobj != null) {
            messageobj.uploadFinished = false;
            messageobj.uploadProgress = 0;

            String fullImagePath = messageobj.getProperty("imageItem");
            String imgId = messageobj.getProperty("imageId");
            if (fullImagePath != null) {
                File file = new File(fullImagePath);
                if (file.exists()) {
                    // imgId is not checked for null; Long.parseLong throws on a null or
                    // non-numeric value, and nothing in this method catches it.
                    long id = Long.parseLong(imgId);
                    // Only the id, path and file name are filled in. The other fields get empty
                    // strings, 0 or -1.
                    ImageItem imageItem = new ImageItem("", id, "", fullImagePath, file.getName(), 0, -1, "");
                    String albumId = group.albumId;
                    UploadUtils.log("Upload Performance", "0.2 sendPhoto(MessageObj); ==== UploadMultipleChatMediaHelperQueue.addMedia()");
                    UploadMultipleChatMediaHelperQueue.getInstance().addMedia(albumId, imageItem, messageobj, group.jid);
                    UploadUtils.log("Upload Performance", "0.2 sendPhoto(MessageObj); ==== end");
                } else {
                    UploadUtils.log(TAG, "[sendPhoto] Image file is not exist.");
                }
            } else {
                UploadUtils.log(TAG, "[sendPhoto] Can't get image path");
            }
        }
    }

    /**
     * Rebuilds a VideoItem from the properties written when the message was queued and puts it on
     * the shared upload queue. A missing or non-numeric duration, videoId, width or height makes
     * valueOf throw, and this method does not catch it. Unlike the photo path, the file's
     * existence is not checked again here.
     */
    private void queueVideoUpload(Group group, MessageObj messageObj) {
        UploadUtils.log("Upload Performance", "0.2. sendVideo(MessageObj); ==== start");
        if (messageObj != null) {
            messageObj.uploadFinished = false;
            messageObj.uploadProgress = 0;

            String albumId = group.albumId;

            String videoPath = messageObj.getProperty("videoPath");
            long videoLength = Long.valueOf(messageObj.getProperty("duration"));
            String thumbPath = messageObj.getProperty("videoThumbPath");
            long videoId = Long.valueOf(messageObj.getProperty("videoId"));
            String title = messageObj.getProperty("displayName");
            int width = Integer.valueOf(messageObj.getProperty("width"));
            int height = Integer.valueOf(messageObj.getProperty("height"));

            //Add to upload queue
            VideoItem item = new VideoItem("", videoId, videoPath, thumbPath, title, videoLength, false, width, height);
            UploadUtils.log("Upload Performance", "0.2 sendVoice(MessageObj); ==== UploadMultipleChatMediaHelperQueue.addMedia()");
            UploadMultipleChatMediaHelperQueue.getInstance().addMedia(albumId, item, messageObj, group.jid);
            UploadUtils.log("Upload Performance", "0.2. sendVoice(MessageObj); ==== end");
        }
    }

    /**
     * Holds a single listener; a later call replaces the earlier one, and null turns notifications
     * off.
     */
    public void setOnSendMessageListener(OnSendMessageListener listener) {
        mOnSendMessageListener = listener;
    }

    private void notifyFailed(List<PendingMessage> pendingList) {
        if (mOnSendMessageListener != null)
            mOnSendMessageListener.onFailed(pendingList);
    }

    private void notifySucceeded(List<PendingMessage> pendingList) {
        if (mOnSendMessageListener != null)
            mOnSendMessageListener.onSucceeded(pendingList);
    }

    private void notifyCompleted(List<PendingMessage> pendingList) {
        if (mOnSendMessageListener != null)
            mOnSendMessageListener.onCompleted(pendingList);
    }


    /**
     * Two-phase processing of queued messages: store inserts on the executor thread, then routing
     * and callbacks on the main thread once every insert has returned.
     */
    private class InsertMessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("insert_messageObj");

            // Each message whose receiver is blocked or whose group status is "DECLINED" is marked
            // USER_BLOCKED and is not inserted into the database; the others are inserted.
            for (PendingMessage pm : sendMessageObjList) {
                // The receiver is looked up by the group's jid. If no friend is found, only the
                // group status can block the message.
                Friend receiver = MessageManager.getFriendDao().getFriend(pm.group.jid);
                if ((receiver != null && receiver.isBlocked) ||
                        "DECLINED".equals(pm.group.status)) {
                    pm.errorType = ErrorType.USER_BLOCKED;
                    continue;
                }

                MessageManager.getMessageDao().insert(pm.message);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Example: an unblocked text, an unblocked photo and a text to a blocked friend give
            // autoDispatchList [text], pendingList [photo] and failedList [blocked text].
            List<PendingMessage> autoDispatchList = new ArrayList<>();
            List<PendingMessage> failedList = new ArrayList<>();
            List<PendingMessage> pendingList = new ArrayList<>();

            for (int i = 0; i < sendMessageObjList.size(); ++i) {
                PendingMessage pm = sendMessageObjList.get(i);
                // Blocked messages go to failedList first. Unblocked media messages go to the
                // upload path and never reach onSucceeded or onCompleted.
                if (ErrorType.NONE != pm.errorType) {
                    failedList.add(pm);
                } else if (ChatMessageUtils.isMediaMessage(pm.message)) {
                    pendingList.add(pm);
                } else {
                    autoDispatchList.add(pm);
                }
            }

            // getMessageIds lists every queued message, so the wait-ack task also receives the ids
            // of blocked messages that were never inserted.
            if (mEnableWaitAckTask)
                startWaitAckTask(getMessageIds());

            // Called before sendPendingMessages even starts its background work, so success here
            // means stored and handed off, not delivered.
            notifySucceeded(autoDispatchList);
            sendPendingMessages(autoDispatchList);
            dispatchMediaUploads(pendingList);

            // onCompleted gets the same list object as onSucceeded, right after the sends and
            // uploads have been scheduled.
            notifyCompleted(autoDispatchList);
            notifyFailed(failedList);
        }
    }

    /**
     * Created once per forward group. The background step makes server-side copies and new local
     * messages, and the main-thread step delivers them.
     */
    private class ForwardMessageTask extends AsyncTask<Object, Void, ArrayList<MessageObj>> {
        private Group group;

        public ForwardMessageTask(Group group) {
            this.group = group;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<MessageObj> doInBackground(Object... o) {
            // Runs the copy API calls, store writes and file copies off the main thread.
            return copyForwardedMessages(group);
        }

        @Override
        protected void onPostExecute(ArrayList<MessageObj> messageObjList) {
            onForwardResult(messageObjList);
        }

        /**
         * The wait-ack task starts before the result is checked, so it also runs when the copy
         * list is null or empty. Delivery happens only for a non-empty list.
         */
        protected void onForwardResult(ArrayList<MessageObj> messageObjList) {

            if (mEnableWaitAckTask)
                startWaitAck(messageObjList);

            if (messageObjList != null && messageObjList.size() > 0) {
                deliverMessages(group.jid, messageObjList);
            } else {
                Log.d(TAG, "[onMultipleMessageShare] Null or zero copy message");
            }
        }

        /**
         * Returns null when the group is null or nothing was registered for forwarding. Otherwise
         * it returns new messages in the order of forwardMessageObjList, leaving out any item
         * whose processing threw. Photos and videos each get at most one copyMedia call per group.
         */
        private ArrayList<MessageObj> copyForwardedMessages(Group group) {
            ArrayList<MessageObj> copiedMessageObjectList;
            if (null != group) {
                //Handle multiple copy in bg.
                if (null != forwardMessageObjList && forwardMessageObjList.size() != 0) {
                    List<Long> fromPhotoIdList = new ArrayList<>();
                    List<Long> fromVideoIdList = new ArrayList<>();
                    List<Long> toIdList = new ArrayList<>();
                    List<MessageObj> tmpItems = new ArrayList<>();

                    copiedMessageObjectList = new ArrayList<>();

                    for (MessageObj itemI : forwardMessageObjList) {
                        MessageObj.MessageType messageType = itemI.getMessageType();
                        if (messageType == MessageObj.MessageType.Photo) {
                            // A mediaId that is missing or not a number gives -1, so it is not
                            // sent to the server, but the message is still kept in tmpItems.
                            final long photoId = NumberUtils.toLong(itemI.getProperty("mediaId"), -1);
                            if (photoId != -1) {
                                fromPhotoIdList.add(photoId);
                            }
                        } else if (messageType == MessageObj.MessageType.Video) {
                            final long videoId = NumberUtils.toLong(itemI.getProperty("mediaId"), -1);
                            if (videoId != -1) {
                                fromVideoIdList.add(videoId);
                            }
                        }

                        tmpItems.add(itemI);
                    }

                    //Fetch media copy list
                    FriendManager mgr = new FriendManager();
                    Pair<String, String> result;
                    JSONObject videoCopiedList = null;
                    if (fromVideoIdList.size() > 0) {
                        // The request repeats the mediaId parameter once per video, names the
                        // target album of this group, and turns all three include flags off.
                        List<RequestParam> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new RequestParam("token", AppSession.getInstance().getToken()));
                        for (int i = 0; i < fromVideoIdList.size(); ++i) {
                            nameValuePairs.add(new RequestParam("mediaId", String.valueOf(fromVideoIdList.get(i))));
                        }
                        nameValuePairs.add(new RequestParam("albumId", group.albumId));
                        nameValuePairs.add(new RequestParam("includeComments", String.valueOf(false)));
                        nameValuePairs.add(new RequestParam("includeDescription", String.valueOf(false)));
                        nameValuePairs.add(new RequestParam("includeMediaNotes", String.valueOf(false)));

                        // callApi returns a pair: the first element is checked as the status code,
                        // the second is parsed as a JSON body.
                        result = mgr.callApi("media", "copyMedia", nameValuePairs);
                        String errcode = result.first;
                        String jsonStr = result.second;
                        // Only the code "200" counts as success. On any other code or a parse
                        // failure, videoCopiedList stays null, so no video in this round gets a copied media
                        // object.
                        if (null != errcode && errcode.equals("200")) {
                            try {
                                videoCopiedList = new JSONObject(jsonStr);
                            } catch (JSONException e) {
                                Log.d(TAG, "[media.copyMedia] parse error jsonStr=" + jsonStr);
                            }
                        }
                    }

                    // Same request as for videos, but with photo ids. A code other than "200" or
                    // an unparseable body leaves photoCopiedList null, so no photo in this round
                    // gets a copied media object.
                    JSONObject photoCopiedList = null;
                    if (fromPhotoIdList.size() > 0) {
                        List<RequestParam> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new RequestParam("token", AppSession.getInstance().getToken()));

                        for (int i = 0; i < fromPhotoIdList.size(); ++i) {
                            nameValuePairs.add(new RequestParam("mediaId", String.valueOf(fromPhotoIdList.get(i))));
                        }

                        nameValuePairs.add(new RequestParam("albumId", group.albumId));
                        nameValuePairs.add(new RequestParam("includeComments", String.valueOf(false)));
                        nameValuePairs.add(new RequestParam("includeDescription", String.valueOf(false)));
                        nameValuePairs.add(new RequestParam("includeMediaNotes", String.valueOf(false)));

                        result = mgr.callApi("media", "copyMedia", nameValuePairs);
                        String errcode = result.first;
                        String jsonStr = result.second;
                        if (null != errcode && errcode.equals("200")) {
                            try {
                                photoCopiedList = new JSONObject(jsonStr);
                            } catch (JSONException e) {
                                Log.d(TAG, "[media.copyMedia] parse error jsonStr=" + jsonStr);
                            }
                        }
                    }

                    //Update database
                    for (MessageObj item : tmpItems) {
                        MessageObj.MessageType messageType = item.getMessageType();
                        MediaObject mediaObject = null;
                        try {
                            if (messageType == MessageObj.MessageType.Video) {
                                if (null != videoCopiedList) {
                                    long mediaId = NumberUtils.toLong(item.getProperty("mediaId"), -1);
                                    // The response maps each source media id, as a string key, to
                                    // the new id. Example: forwarding media 42 with the response
                                    // {"42": 108} copies the stored record for 42 into this
                                    // group's album as media 108. A missing key makes getLong
                                    // throw, and the item is dropped by the catch below.
                                    long mappingId = videoCopiedList.getLong(String.valueOf(mediaId));
                                    mediaObject = MessageManager.getMediaDao().getByMediaId(mediaId).copyTo(group.albumId, mappingId, false);
                                    // The creation time comes from the server clock via
                                    // FriendManager, not the device clock.
                                    mediaObject.setCreatedTime(new Date(FriendManager.getServerTime()));
                                    MessageManager.getMediaDao().insert(mediaObject);
                                }
                            } else if (messageType == MessageObj.MessageType.Photo) {
                                if (null != photoCopiedList) {
                                    long mediaId = NumberUtils.toLong(item.getProperty("mediaId"), -1);
                                    long mappingId = photoCopiedList.getLong(String.valueOf(mediaId));
                                    mediaObject = MessageManager.getMediaDao().getByMediaId(mediaId).copyTo(group.albumId, mappingId, false);
                                    mediaObject.setCreatedTime(new Date(FriendManager.getServerTime()));
                                    MessageManager.getMediaDao().insert(mediaObject);
                                }
                            }


                            //Copy the local file to the path of the new media id
                            if (null != mediaObject) {
                                String sourcePath = mediaObject.getOriginal().localPath;

                                if (sourcePath != null && !sourcePath.isEmpty()) {
                                    File file = new File(sourcePath);
                                    if (file.exists()) {
                                        String dst = FileUtility.getMediaFilePath(PfCommon.getContext(), String.valueOf(mediaObject.getMediaId()));
                                        File tmpFile = new File(dst);
                                        if (null == tmpFile || !tmpFile.exists()) {
                                            try {
                                                FileUtils.copyFile(file, tmpFile);
                                                mediaObject.getOriginal().localPath = dst;
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                            // flag stays None unless one of the branches below sets it.
                            MessageObj.MessageType flag = MessageObj.MessageType.None;
                            String content;

                            // Text, ReplyText and BCPost messages reuse the source content
                            // unchanged; no server call or file copy is made for them.
                            if (messageType == MessageObj.MessageType.Text) {
                                content = item.getContent();
                                flag = MessageObj.MessageType.Text;
                            } else if (messageType == MessageObj.MessageType.ReplyText) {
                                content = item.getContent();
                                flag = MessageObj.MessageType.ReplyText;
                            } else if (messageType == MessageObj.MessageType.BCPost) {
                                content = item.getContent();
                                flag = MessageObj.MessageType.BCPost;
                            } else if (messageType == MessageObj.MessageType.Video) {
                                if (null != mediaObject) {
                                    content = ChatMessageUtils.generateVideoContent(
                                            null,
                                            String.valueOf(mediaObject.getMediaId()),
                                            item.getProperty("duration"),
                                            item.getProperty("videoThumbPath"),
                                            item.getProperty("displayName"),
                                            null,
                                            null,
                                            null,
                                            null
                                    );
                                    flag = MessageObj.MessageType.Video;
                                } else {
                                    //No valid video id generated.
                                    content = null;
                                }
                            } else {
                                // Any type not matched above lands here, including Photo. When no
                                // media object was copied, getMediaId throws, and the catch below
                                // logs it and leaves the item out of the result.
                                content = ChatMessageUtils.generateShareMediaContent(null,
                                        null,
                                        String.valueOf(mediaObject.getMediaId()));
                                flag = MessageObj.MessageType.Photo;
                            }

                            copiedMessageObjectList.add(createMessage(group, flag, content));
                        } catch (Exception e) {
                            Log.d(TAG, "[handleMultipleMessageCopy]");
                        }
                    }
                } else {
                    Log.d(TAG, "[multipleMessageCopy] get sharedMediaMsgIdList null or zero");
                    copiedMessageObjectList = null;
                }
            } else {
                copiedMessageObjectList = null;
            }
            return copiedMessageObjectList;
        }

        /**
         * Builds the message for the group, attaches the packet XML made from the group type and
         * jid, marks media messages with status "3", and inserts the message into the store. Any
         * exception is printed and null is returned instead of a message.
         */
        private MessageObj createMessage(Group group, MessageObj.MessageType messageType, String messageContent) {
            MessageObj messageObject = null;
            try {
                messageObject = ChatMessageUtils.generateMessage(String.valueOf(group.groupId), messageType, messageContent);
                messageObject.setPacketXml(ChatMessageUtils.createPacket(group.groupType, group.jid, messageObject).toXML().toString());
                if (ChatMessageUtils.isMediaMessage(messageObject)) {
                    messageObject.setStatus("3");
                }

                MessageManager.getMessageDao().insert(messageObject);
            } catch (Exception e) {
                e.printStackTrace();
                messageObject = null;
            }
            return messageObject;
        }
    }
}
