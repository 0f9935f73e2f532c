/*
 * Each method names its endpoint by a lambda over the init document's notify, post or circle
 * group, hands it with its name, value pairs to ApiClient.send, and parses the body into one model
 * or a paged list. When the group is absent the lambda throws a NullPointerException that send
 * catches, so the call fails with NOT_INITIALIZED; an error status rejects with its code.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.NotificationList;
import com.torletro.beautycircle.model.NotificationNew;
import com.torletro.beautycircle.model.NotificationSetting;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.UserInfo;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

/** Notification and circle-detail calls of the beauty-circle API. */
public class CircleRequestApi {

    public static PromisedTask<?, ?, NotificationNew> getNotificationNew(Long userId) {
        // A GET, since the first argument of send is false; the body parses into one
        // NotificationNew.
        return ApiClient.send(false, r -> r.notify.checkNewNotify, "userId", userId).then(ApiClient.toModel(NotificationNew.class));
    }

    /** The user's notifications, newest first. */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<NotificationList>> listNotifications(String token, int offset, int limit) {
        return ApiClient.send(false, r -> r.notify.listNotify, "token", token, "offset", offset, "limit", limit)
                .then(ApiClient.toList(NotificationList.class));
    }

    public static PromisedTask<?, ?, NotificationSetting> getNotificationSetting(Long userId) {
        return ApiClient.send(false, r -> r.notify.getNotifySetting, "userId", userId).then(ApiClient.toModel(NotificationSetting.class));
    }

    /** Stops the notifications of the given types; the server answers its status text. */
    public static PromisedTask<?, ?, String> updateNonNotifyTypes(String token, ArrayList<String> types) {
        // A POST whose body comes back as raw text; the types go as one comma-joined value, so
        // ["like", "follow"] becomes "like,follow" and an empty list sends an empty string, while
        // a null list throws before any request is built.
        return ApiClient.send(true, r -> r.notify.setNotifySetting, "token", token, "nonNotifyType", String.join(",", types));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> fetchUserPosts(long userId, long curUserId, int offset, int limit) {
        return ApiClient.send(false, r -> r.post.listPostByUser, "userId", userId, "curUserId", curUserId, "offset", offset, "limit", limit)
                .then(ApiClient.toList(Post.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> listReferencedUsers(long referenceId, Long userId, int offset, int limit) {
        // The referenceId goes out under the parameter name refId.
        return ApiClient.send(false, r -> r.notify.listNotifyReference, "refId", referenceId, "userId", userId, "offset", offset, "limit", limit)
                .then(ApiClient.toList(UserInfo.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<CircleDetail>> listCircleDetails(long circleId, Long curUserId, int offset, int limit) {
        // Although it takes one circleId, this parses the body as a paged list of CircleDetail.
        return ApiClient.send(false, r -> r.circle.getCircleInfo, "circleId", circleId, "curUserId", curUserId, "offset", offset, "limit", limit)
                .then(ApiClient.toList(CircleDetail.class));
    }
}
