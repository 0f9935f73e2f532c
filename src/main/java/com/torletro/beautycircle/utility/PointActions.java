/*
 * Wraps network post and user calls in follow-up promised tasks that update PointHelper once the
 * network step resolves. It also shows point-hint toasts, sends signed post-view events, awards
 * pending shares and grants an open-app award at most once per local day. Share and open-app state
 * persist in preferences between calls: recordSharePost sets a flag that awardPendingShare later
 * consumes, and awardOpenApp stores a time before which it will not award again. The view event,
 * share record and open-app award are skipped when AccountManager has no device id.
 */
package com.torletro.beautycircle.utility;

import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Comment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.SubPost;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.model.network.ReEventSender;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.PfCommon;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.NamedPreferences;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Signer;

import java.util.ArrayList;
import java.util.Calendar;

public class PointActions {

    /**
     * Points are recorded only after the network like completes. They are recorded before
     * super.resolve, so downstream tasks see the point action already recorded.
     */
    public static PromisedTask<?, ?, Void> likePost(String ownerId, String postId, long tId) {
        return NetworkPost.likePost(ownerId, postId, tId)
                .then(new PromisedTask<Void, Void, Void>() {
                    @Override
                    protected Void run(Void aVoid) {
                        return null;
                    }

                    @Override
                    protected synchronized void resolve(Void aVoid) {
                        // Uses a zero target id and a false flag, unlike createPost, which passes
                        // the new post's id.
                        PointHelper.INSTANCE.recordPointAction(
                                PointActionSetting.LikePost,
                                0L,
                                false);
                        super.resolve(aVoid);
                    }
                });
    }

    @Deprecated
    public static PromisedTask<?, ?, Comment> createComment(String ownerId, String postId, long tId, String content, Tags t) {
        // Passes the created comment through unchanged; unlike the other wrappers it records no
        // point action.
        return NetworkPost.createComment(ownerId, postId, tId, content, t)
                .then(new PromisedTask<Comment, Void, Comment>() {
                    @Override
                    protected Comment run(Comment comment) {
                        return comment;
                    }

                    @Override
                    protected synchronized void resolve(Comment comment) {
                        super.resolve(comment);
                    }
                });
    }

    public static PromisedTask<?, ?, Void> followUser(String fromUserId, long targetId, final boolean isFollow) {
        return NetworkUser.followUser(fromUserId, targetId)
                .then(new PromisedTask<Void, Void, Void>() {
                    @Override
                    protected Void run(Void aVoid) {
                        return null;
                    }

                    @Override
                    protected synchronized void resolve(Void aVoid) {
                        // A follow records a point; an unfollow instead drops the FollowUser entry
                        // from the point cache, keyed by its code name, before the result is
                        // handed on.
                        if (isFollow) {
                            PointHelper.INSTANCE.recordPointAction(
                                    PointActionSetting.FollowUser,
                                    0L,
                                    false);
                        } else {
                            PointHelper.INSTANCE.getPointCache().remove(PointActionSetting.FollowUser.getCodeName());
                        }
                        super.resolve(aVoid);
                    }
                });
    }

    public static PromisedTask<?, ?, NetworkPost.CreatePostsResult> createPost(String userId, String title, String content,
                                                                                   Post p, ArrayList<SubPost> sp) {
        return NetworkPost.createPost(userId, title, content, p, sp)
                .then(new PromisedTask<NetworkPost.CreatePostsResult, Void, NetworkPost.CreatePostsResult>() {
                    @Override
                    protected NetworkPost.CreatePostsResult run(NetworkPost.CreatePostsResult createPostsResult) {
                        return createPostsResult;
                    }

                    @Override
                    protected synchronized void resolve(NetworkPost.CreatePostsResult result) {
                        // The created main post's id becomes the target id of the CreatePost
                        // action, and it is recorded before super.resolve hands the result on.
                        PointHelper.INSTANCE.recordPointAction(
                                PointActionSetting.CreatePost,
                                result.mainPost.postId,
                                false);
                        super.resolve(result);
                    }
                });
    }

    public static void logPostView(final String action, final Long postId) {
        String deviceId = AccountManager.getDeviceId();
        // No event is sent without a device id; the signature covers the same user, post, time and
        // action values that are sent.
        if (deviceId != null){
            Long curUserId = AccountManager.getCurrentUserId();
            Long timeStamp = System.currentTimeMillis();
            ReEventSender.sendReEvent(
                    deviceId,
                    action,
                    curUserId,
                    postId,
                    timeStamp,
                    buildSignature(action, curUserId, postId, timeStamp));
        }
    }

    public static void showPointHint(String key, int textRsId) {
        // Always asks for the small hint once the first-time hint for this key has been used up.
        showPointHintDialog(key, textRsId, true);
    }

    public static void showPointHintDialog(final String prefKey, final int messageId, final boolean isSmall) {
        // Nothing happens until joinPointSystem completes; a failure is ignored and a false result
        // shows nothing.
        FutureCallbacks.addCallback(FeatureStubs.joinPointSystem(), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                showHintIfNeeded(result);
            }

            public void showHintIfNeeded(Boolean result) {
                if (result) {
                    // The preference defaults to true, so the first call for a key shows the full
                    // hint with the given message and then clears it; later calls show the small
                    // hint only when isSmall is set.
                    if (BeautyCirclePreferences.getInstance().getBoolean(prefKey, true)) {
                        ToastUtils.showToast(
                                R.layout.bc_dialog_get_point_hint,
                                R.id.bc_dialog_point_message,
                                messageId);
                        BeautyCirclePreferences.getInstance().putBoolean(prefKey, false);
                    } else {
                        PfCommon.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isSmall) {
                                    ToastUtils.showToast(R.layout.bc_dialog_get_point_hint_small);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    public static void showSmallPointHint() {
        FutureCallbacks.addCallback(FeatureStubs.joinPointSystem(), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isOpened) {
                showIfEnabled(isOpened);
            }

            public void showIfEnabled(Boolean isOpened) {
                // Shows the small hint whenever the point system reports it is open, with no
                // per-key first-time check.
                if (isOpened)
                    PfCommon.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(R.layout.bc_dialog_get_point_hint_small);
                        }
                    });
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /*
        Set preference as share activity done here,
        to indicate actual share action should be done later.
         */
    public static void recordSharePost(boolean isDone, Long shareId) {
        // Nothing is recorded or stored without a device id; a true isDone records the share with
        // its id at once and also leaves the flag set.
        if (AccountManager.getDeviceId() != null) {
            if (isDone) {
                PointHelper.INSTANCE.recordPointAction(PointActionSetting.ShareToOther, shareId, true);
            }
            BeautyCirclePreferences.getInstance().putBoolean("PREF_KEY_SHARE_POST", isDone);
        }
    }

    /*
        The share action done [later] somewhere in the code.
     */
    public static void awardPendingShare() {
        // Consumes the flag left by recordSharePost: it records one more ShareToOther action with
        // a zero id, then clears the flag through recordSharePost, which writes it only when a
        // device id exists.
        if (BeautyCirclePreferences.getInstance().getBoolean("PREF_KEY_SHARE_POST", false)) {
            PointHelper.INSTANCE.recordPointAction(PointActionSetting.ShareToOther, 0L, false);
            recordSharePost(false, 0L);
        }
    }

    public static Long toDayStart(Long timeMillis) {
        long dayMillis = 24 * 3600 * 1000L;
        // Floors to the start of the UTC day counted from the epoch, e.g. 90,000,000 ms becomes
        // 86,400,000 when dayMillis is 86,400,000.
        return timeMillis / dayMillis * dayMillis;
    }

    public static String buildSignature(String action, Long curUserId, Long postId, Long timeStamp) {
        // Keys are appended in alphabetical order and userId repeats curUserId, e.g. action view,
        // user 5, post 7, time 1000 gives
        // curUserId=5&targetId=7&timeStamp=1000&type=view&userId=5; null values are appended as
        // the text null.
        StringBuilder sb = new StringBuilder();
        sb.append("curUserId=");
        sb.append(curUserId);
        sb.append("&targetId=");
        sb.append(postId);
        sb.append("&timeStamp=");
        sb.append(timeStamp);
        sb.append("&type=");
        sb.append(action);
        sb.append("&userId=");
        sb.append(curUserId);
        return Signer.sign(sb.toString(), "YOUR_SIGNING_KEY", "");
    }

    public static void awardOpenApp() {
        NamedPreferences prefs = new NamedPreferences(PfCommon.getContext(), "BeautyCircle");
        final long lastTimeStamp = prefs.getLong("PREF_KEY_OPEN_APP_TIMESTAMP", 0L);
        final long curTimeStamp = System.currentTimeMillis();
        final Long curTimeStampFloor = toDayStart(curTimeStamp);
        // The stored value is a deadline, not the last open time: with the default 0 the first
        // open is always awarded, and later opens are awarded only once the stored time has
        // passed.
        if (curTimeStamp > lastTimeStamp) {
            String deviceId = AccountManager.getDeviceId();
            // Without a device id nothing is recorded and no deadline is stored, so a later call
            // may still award; the UTC day start from toDayStart is the action's target id.
            if (deviceId != null) {
                PointHelper.INSTANCE.recordPointAction(
                        PointActionSetting.OpenApp,
                        curTimeStampFloor,
                        false);
                // The calendar starts at the current local time and only the hour, minute and
                // second are set, so the stored deadline is 23:59:59 today; an open at 10:00 is
                // awarded and any further open that day is skipped.
                final Calendar tommorrow = Calendar.getInstance();
                tommorrow.set(Calendar.HOUR_OF_DAY, 23);
                tommorrow.set(Calendar.MINUTE, 59);
                tommorrow.set(Calendar.SECOND, 59);
                prefs.putLong("PREF_KEY_OPEN_APP_TIMESTAMP", tommorrow.getTimeInMillis());
            }
        }
    }
}
