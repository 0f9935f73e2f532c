/*
 * Each call finds its endpoint in the init document's circle group through ApiClient.send; list
 * calls parse the body into a paged NetworkCommon.ListResponse, while follow and unfollow POST
 * with the user's token and hand the body to NetworkPost.done(). A missing circle group fails the
 * call with NOT_INITIALIZED.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CircleBasic;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.UserInfo;
import com.pf.common.utility.PromisedTask;

/** Circle calls of the beauty-circle API: circle types, a user's circles and a circle's followers. */
public class NetworkCircle {

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<CircleType>> listCircleTypes(int offset, int limit) {
        return ApiClient.send(false, r -> r.circle.listCircleType, "offset", offset, "limit", limit).then(ApiClient.toList(CircleType.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<CircleBasic>> listCircle(Long userId, Long curUserId) {
        // Without offset and limit this uses the listCircleByUser endpoint and parses CircleBasic;
        // the four-argument overload below uses the listCircle endpoint and parses CircleDetail.
        return ApiClient.send(false, r -> r.circle.listCircleByUser, "userId", userId, "curUserId", curUserId).then(ApiClient.toList(CircleBasic.class));
    }

    /**
     * The same call as the two-argument listCircle.
     */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<CircleBasic>> listCircles(Long userId, Long curUserId) { return listCircle(userId, curUserId); }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> listCircleFollower(long circleId, Long ownerId, Long curUserId, int offset, int limit) {
        // ownerId and curUserId are boxed and are passed to the request as given.
        return ApiClient.send(false, r -> r.circle.listFollowerByCircle, "circleId", circleId, "ownerId", ownerId, "curUserId", curUserId,
                "offset", offset, "limit", limit).then(ApiClient.toList(UserInfo.class));
    }

    public static PromisedTask<?, ?, Void> followCircle(String token, long circleId) {
        // A POST carrying the token and circleId; unfollowCircle below differs only in its
        // endpoint.
        return ApiClient.send(true, r -> r.circle.followCircle, "token", token, "circleId", circleId).then(NetworkPost.done());
    }

    public static PromisedTask<?, ?, Void> unfollowCircle(String token, long circleId) {
        return ApiClient.send(true, r -> r.circle.unfollowCircle, "token", token, "circleId", circleId).then(NetworkPost.done());
    }

    /** A page of a user's circles with their details (post count, thumbnails, follow state). */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<com.torletro.beautycircle.model.CircleDetail>> listCircle(Long userId, Long curUserId, int offset, int limit) {
        // Picked over the two-argument form by its paging arguments, so offset 0 and limit 20 asks
        // for the first twenty circles with their details.
        return ApiClient.send(false, r -> r.circle.listCircle, "userId", userId, "curUserId", curUserId, "offset", offset, "limit", limit)
                .then(ApiClient.toList(com.torletro.beautycircle.model.CircleDetail.class));
    }
}
