/*
 * Creates a chat group for a list of user ids, optionally uploads a photo into the new group's
 * album, and reports the outcome to a ResultListener. submit() deduplicates the ids, checks their
 * count against FriendManager.getMaxParticipants(), shows a progress dialog and sends the create
 * request. ChatroomCallback either reports success at once or hands the group to uploadAttachment
 * and startUpload, whose step callbacks end in findExistingGroup or failUpload. The progress
 * dialog is shared state: whether it is still showing decides if a photo failure still has an
 * outcome to report. groupName is read by submit(), while imagePath and the listener are read
 * later, when callbacks arrive.
 */
package com.torletro.you.activity.chatdialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.pf.common.PfCommon;
import com.torletro.you.ChatListHandler;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendGroupService;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.pages.UploadMediaHelper;
import com.torletro.you.pages.UploadUtils;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.utility.FileUtility;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateChatroomHelper {
    private static final String TAG = CreateChatroomHelper.class.getSimpleName();

    private Context context;
    private FriendManager friendManager;
    private List<Long> userIds;
    private String groupName;
    private String imagePath;
    private ResultListener listener;
    /**
     * Created in submit() and left showing while a photo upload runs, so finishWithoutPhoto can
     * tell whether an outcome is still pending.
     */
    private ProgressDialog progressDialog;

    public CreateChatroomHelper(Context context, FriendManager friendManager, List<Long> userIds) {
        this.context = context;
        this.friendManager = friendManager;
        this.userIds = userIds;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void submit() {
        // Deduplication happens before the checks, so the limit and the group type both use the
        // distinct count.
        if (userIds != null)
            removeDuplicates(userIds);
        int participantCnt = FriendManager.getMaxParticipants();
        // No dialog has been shown yet, so failures here only notify the listener.
        if (userIds == null || userIds.isEmpty()) {
            //Failure
            notifyFailure(null);

        } else if (userIds.size() > participantCnt) {
            //Failure
            notifyFailure("Too many participants");
        } else {
            // Counted after deduplication, so [7, 7] becomes [7] and gives "Dual", while [7, 8]
            // gives "Circle".
            String groupType = userIds.size() == 1 ? "Dual" : "Circle";
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.u_loading), true);
            ChatroomCallback callback = new ChatroomCallback(progressDialog);
            // The same callback object receives both the created group and any error.
            FriendGroupService.createGroup(friendManager, userIds, groupName, groupType, callback, callback).send();
        }
    }

    /**
     * Changes the given list in place, which is the caller's list stored by the constructor. The
     * order of the ids after this call follows HashSet iteration, not the input order.
     */
    private void removeDuplicates(List<Long> userIds) {
        Set<Long> deDupSet = new HashSet<Long>();
        deDupSet.addAll(userIds);
        userIds.clear();
        userIds.addAll(deDupSet);
    }

    private class ChatroomCallback implements FriendCallbacks.ResultCallback<Group>, FriendCallbacks.ErrorCallback {
        private ProgressDialog progressDialog;

        public ChatroomCallback(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void onResult(Group group) {
            if (group != null) {
                Log.d(TAG, "[OnCreateChatroomAndSendMessageCallback] Succes create chat group=" + group);
                ChatListHandler.onGroupCreated(group.groupId);
                // Without a photo, success is reported and the dialog closed here. With a photo,
                // the dialog stays open until the upload path ends.
                if (imagePath == null) {
                    //Attach photo path == null
                    //Success
                    notifySuccess(group);
                    if (progressDialog != null)
                        progressDialog.dismiss();

                } else {
                    //Attach photo path != null, upload the photo first
                    ImageItem imageItem = FileUtility.createImageItem(context, imagePath);
                    uploadAttachment(group, imageItem);
                }

            } else {
                //Failure
                notifyFailure(null);
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }

        @Override
        public void onError(String errMsg) {
            if (progressDialog != null)
                progressDialog.dismiss();

            //Failure
            notifyFailure(errMsg);
        }
    }

    /**
     * Does nothing when the context is not an Activity.
     */
    private void showServerError() {
        if (context instanceof Activity) {
            FileUtility.showMessageDialog((Activity) context, context.getString(R.string.u_error_server_response));
        }
    }

    /**
     * A missing item or path still counts as success for the group, just without a photo. The name
     * is the last path segment, so "/dir/pic.jpg" becomes "pic.jpg".
     */
    private void uploadAttachment(final Group group, ImageItem imageItem) {
        if (imageItem != null) {
            String imagePath = imageItem.getPath();
            if (imagePath != null) {
                File file = new File(imagePath);
                String fileName = file.getName();
                imageItem.setName(fileName);
                startUpload(group, imageItem);
            } else {
                finishWithoutPhoto(group);
            }
        } else {
            finishWithoutPhoto(group);
        }
    }

    private void startUpload(final Group group, ImageItem imageItem) {
        // The photo goes into the album of the newly created group.
        UploadMediaHelper uploadMediaHelper = new UploadMediaHelper(group.albumId, imageItem);
        uploadMediaHelper.setCallback(new UploadMediaHelper.UploadStateListener() {
            @Override
            public void onStep1Complete(UploadMediaHelper uploadMediaHelper) {
                UploadUtils.UploadResultType result = uploadMediaHelper.getPhotoStatus();
                // Only an explicit step 1 failure ends the flow here. Other results wait for the
                // later steps.
                if (result.equals(UploadUtils.UploadResultType.STEP_1_FAIL)) {
                    failUpload(group);
                }
            }

            @Override
            public void onStep2Complete(UploadMediaHelper uploadMediaHelper) {
                UploadUtils.UploadResultType result = uploadMediaHelper.getPhotoStatus();
                if (result.equals(UploadUtils.UploadResultType.STEP_2_SMALL_FAIL)) {
                    failUpload(group);
                }
            }

            @Override
            public void onStep3Complete(UploadMediaHelper uploadMediaHelper) {
                // Every result other than STEP_1_SUCCESS and STEP_3_SUCCESS is shown as a server
                // error.
                UploadUtils.UploadResultType result = uploadMediaHelper.getPhotoStatus();
                // A STEP_1_SUCCESS status at this point is ignored, so no outcome is reported from
                // this callback.
                if (!result.equals(UploadUtils.UploadResultType.STEP_1_SUCCESS))
                {
                    if (result.equals(UploadUtils.UploadResultType.STEP_3_SUCCESS))
                    {
                        //Upload done, fetch the group again before reporting success
                        findExistingGroup(group);
                        dismissProgress();

                    } else {
                        //Failure
                        failUpload(group);
                    }
                }
            }

            @Override
            public void onProgress(UploadMediaHelper uploadMediaHelper) {

            }
        });
        uploadMediaHelper.startUpload();
    }

    public interface ResultListener {
        void onSuccess(Group group);

        void onFailure(String errorMsg);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    private void notifySuccess(Group group) {
        if (listener != null)
            listener.onSuccess(group);
    }

    private void notifyFailure(String errorMsg) {
        if (listener != null)
            listener.onFailure(errorMsg);
    }

    /**
     * Always reports success. It prefers the first group returned by the query and falls back to
     * the group created earlier when the list is empty or the query fails.
     */
    private class ExistingGroupCallback implements FriendCallbacks.ResultCallback<List<Group>>, FriendCallbacks.ErrorCallback {

        private Group group;

        public ExistingGroupCallback(Group group) {
            this.group = group;
        }

        @Override
        public void onResult(List<Group> groups) {
            if (!groups.isEmpty()) {
                notifySuccess(groups.get(0));
            } else {
                notifySuccess(group);
            }
        }

        @Override
        public void onError(String errMsg) {
            notifySuccess(group);
        }
    }

    private void findExistingGroup(Group group) {
        ExistingGroupCallback callback = new ExistingGroupCallback(group);
        FriendGroupService.queryGroups(friendManager, group.groupId, callback, callback).send();
    }

    /**
     * The isShowing check makes repeated calls do nothing after the first one.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * The upload reports on its own threads: the error and the result are given on the main thread.
     */
    private void failUpload(final Group group) {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The error dialog is shown first, and the group is still reported as a success
                // without its photo.
                showServerError();
                finishWithoutPhoto(group);
            }
        });
    }

    private void finishWithoutPhoto(Group group) {
        // The check is captured before dismissing. If a step 2 failure has already closed the
        // dialog and reported the group, a later failure finds pending false and reports nothing
        // again.
        boolean pending = progressDialog != null && progressDialog.isShowing();
        dismissProgress();
        if (pending)
            notifySuccess(group);
    }
}
