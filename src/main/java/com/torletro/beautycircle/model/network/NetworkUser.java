/*
 * Wraps the user endpoints: sign-in and sign-out, profile queries and updates, follow and
 * unfollow, and several paged user lists. Each call goes through ApiClient.send with name/value
 * pairs; calls that change state pass true. Bodies are parsed with ApiClient.toModel or toList, or
 * dropped by NetworkPost.done(). Two static volatile flags track session state. isReady combines
 * sessionValid with ApiClient.isReady, and a successful relogin sets sessionValid back to true.
 * RecommandUserResult converts its fields into the ListResponse shape that the other lists return.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.UserRecommend;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Locale;

/** User calls of the beauty-circle API: sign-in and out, profile, follow and the user lists. */
public class NetworkUser {
    /**
     * Starts true. It is cleared only through setSessionValid(false) and set again by
     * setSessionValid(true) or a successful relogin. It is volatile so that threads see each
     * other's writes.
     */
    private static volatile boolean sessionValid = true;
    private static volatile boolean pendingSignIn;

    public enum UserListType {
        FOLLOWER, FOLLOWING, CIRCLE_FOLLOWER, SEARCH, EVENT_SELECTED_USER, NOTIFY_REFERENCE, BRAND, CELEBRITIES,
        WEEKLY_STARS, EDITORIAL, FACEBOOK_FRIEND, RECOMMENDATION
    }

    /** The server's error statuses, as the messages show them. */
    public static class ErrorCode {
        public static String formatCode(int code) {
            // Example: 404 gives " (404)", with a leading space so it can be appended to a
            // message; Locale.US keeps the digits ASCII.
            return String.format(Locale.US, " (%d)", code);
        }
    }

    public static class StatusCode {
        /**
         * Same text as ErrorCode.formatCode.
         */
        public static String describe(int code) {
            return ErrorCode.formatCode(code);
        }
    }

    /** Whom a user follows: users and circles, each a page. */
    public static class ListFollowingResult extends Model {
        /**
         * The users part and the circles part each carry their own total and page of results,
         * filled from listFollowing's response.
         */
        public Users users;
        public Circles circles;

        public static class Users extends Model {
            /**
             * Total count on the server, which may exceed the size of the page in results.
             */
            public Integer totalSize;
            public ArrayList<UserInfo> results;
        }

        public static class Circles extends Model {
            public Integer totalSize;
            public ArrayList<CircleDetail> results;
        }
    }

    public static class RecommandUserResult extends Model {
        public Integer totalSize;
        public ArrayList<UserRecommend> results;

        /**
         * The results list is never null here (a missing one becomes empty), while totalSize is
         * copied as it is and may be null.
         */
        public NetworkCommon.ListResponse<UserRecommend> getResults() {
            NetworkCommon.ListResponse<UserRecommend> list = new NetworkCommon.ListResponse<>();
            list.totalSize = totalSize;
            list.results = results != null ? results : new ArrayList<UserRecommend>();
            return list;
        }
    }

    public static boolean isReady() {
        // Both this class's session flag and ApiClient must be ready.
        return sessionValid && ApiClient.isReady();
    }

    public static void setSessionValid(boolean valid) {
        sessionValid = valid;
    }

    public static void setPendingSignIn(boolean pending) {
        pendingSignIn = pending;
    }

    public static PromisedTask<?, ?, UserInfo.SignInResult> signIn(String email, String password) {
        // Sends the credentials to the sign-in endpoint and parses the SignInResult.
        return ApiClient.send(true, r -> r.user.signIn, "email", email, "password", password)
                .then(ApiClient.toModel(UserInfo.SignInResult.class));
    }

    /** Renews the session of a token; the session is valid again once it succeeds. */
    public static PromisedTask<?, ?, Void> relogin(String token) {
        // Uses the sign-in endpoint with only the token. The body is ignored, and sessionValid is
        // reset only when the chain reaches this step.
        return ApiClient.send(true, r -> r.user.signIn, "token", token).then(new PromisedTask<String, Void, Void>() {
            @Override
            protected Void run(String body) {
                sessionValid = true;
                return null;
            }
        });
    }

    public static PromisedTask<?, ?, Void> signOut(String token) {
        return ApiClient.send(true, r -> r.user.signOut, "token", token).then(NetworkPost.done());
    }

    public static PromisedTask<?, ?, Void> forgetPassword(String email) {
        return ApiClient.send(true, r -> r.user.forgetPassword, "email", email).then(NetworkPost.done());
    }

    public static PromisedTask<?, ?, UserInfo> queryUserInfo(Long userId, Long curUserId, String token) {
        return ApiClient.send(false, r -> r.user.userInfo, "userId", userId, "curUserId", curUserId, "token", token)
                .then(ApiClient.toModel(UserInfo.class));
    }

    public static PromisedTask<?, ?, UserInfo.UpdateUserResponse> updateUser(String token, String displayName, long coverId, long avatarId,
            String description, String gender, String region, String birthDay, String attribute, String name, String phone,
            String receiveEmail, String address, String websiteUrl, String uniqueId) {
        // A negative coverId or avatarId, for example -1, is sent as null instead of as the
        // number. All other fields pass through unchanged.
        return ApiClient.send(true, r -> r.user.updateUser, "token", token, "displayName", displayName,
                "coverId", coverId < 0 ? null : coverId, "avatarId", avatarId < 0 ? null : avatarId, "description", description,
                "gender", gender, "region", region, "birthDay", birthDay, "attribute", attribute, "name", name, "phone", phone,
                "receiveEmail", receiveEmail, "address", address, "websiteUrl", websiteUrl, "uniqueId", uniqueId)
                .then(ApiClient.toModel(UserInfo.UpdateUserResponse.class));
    }

    /** Changes the mail subscriptions; a null value leaves that setting as it is. */
    public static PromisedTask<?, ?, Void> updateEmailSettings(String token, String email, Boolean isSubscribe, Boolean isNewsLetter, Boolean isPromote) {
        // The Boolean parameters are boxed so that null can be passed for each of them separately.
        return ApiClient.send(true, r -> r.user.subscribeMail, "token", token, "email", email, "isSubscribe", isSubscribe,
                "isNewsLetter", isNewsLetter, "isPromote", isPromote).then(NetworkPost.done());
    }

    public static PromisedTask<?, ?, Void> followUser(String token, long targetId) {
        return ApiClient.send(true, r -> r.user.followUser, "token", token, "targetId", targetId).then(NetworkPost.done());
    }

    public static PromisedTask<?, ?, Void> unfollowUser(String token, long targetId) {
        return ApiClient.send(true, r -> r.user.unfollowUser, "token", token, "targetId", targetId).then(NetworkPost.done());
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> listFollower(long userId, Long curUserId, int offset, int limit) {
        return ApiClient.send(false, r -> r.user.listFollower, "userId", userId, "curUserId", curUserId, "offset", offset, "limit", limit)
                .then(ApiClient.toList(UserInfo.class));
    }

    /** Whom a user follows; followType is "User", "Circle" or "All". */
    public static PromisedTask<?, ?, ListFollowingResult> listFollowing(long userId, Long curUserId, String followType, int offset, int limit) {
        // The result holds separate user and circle pages; see ListFollowingResult.
        return ApiClient.send(false, r -> r.user.listFollowing, "userId", userId, "curUserId", curUserId, "followType", followType,
                "offset", offset, "limit", limit).then(ApiClient.toModel(ListFollowingResult.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> listByType(Long curUserId, int offset, int limit, ArrayList<String> userTypes) {
        // The types are joined with commas: ["A","B"] becomes "A,B", an empty list becomes "", and
        // null stays null.
        return ApiClient.send(false, r -> r.user.listByType, "curUserId", curUserId, "userType", userTypes == null ? null : String.join(",", userTypes),
                "offset", offset, "limit", limit).then(ApiClient.toList(UserInfo.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> listUsersByType(Long curUserId, int offset, int limit, ArrayList<String> userTypes) {
        // Another name for listByType.
        return listByType(curUserId, offset, limit, userTypes);
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> listWeeklyStars(Long curUserId, int offset, int limit) {
        // Fixed to the StarOfWeek badge type.
        return ApiClient.send(false, r -> r.user.listByBadgeType, "curUserId", curUserId, "badgeType", "StarOfWeek",
                "offset", offset, "limit", limit).then(ApiClient.toList(UserInfo.class));
    }

    /** Users matching a criterion (such as a look source) and keywords. */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> listUsers(String criterion, String keywords, Long curUserId, int offset, int limit) {
        // Sent to the look-source endpoint, with the criterion and keywords passed as given.
        return ApiClient.send(false, r -> r.user.listByLookSource, "criterion", criterion, "keywords", keywords, "curUserId", curUserId,
                "offset", offset, "limit", limit).then(ApiClient.toList(UserInfo.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> listFriends(long userId, String type, int offset, int limit) {
        return ApiClient.send(false, r -> r.user.listFriend, "userId", userId, "type", type, "offset", offset, "limit", limit)
                .then(ApiClient.toList(UserInfo.class));
    }

    public static PromisedTask<?, ?, RecommandUserResult> getRecommendUsers(String type, Long userId, Integer offset, int limit) {
        // offset is boxed, so a null offset can be passed through.
        return ApiClient.send(false, r -> r.user.recommandUser, "type", type, "userId", userId, "offset", offset, "limit", limit)
                .then(ApiClient.toModel(RecommandUserResult.class));
    }

    public static PromisedTask<?, ?, RecommandUserResult> listRecommendUsers(String type, Long userId, Integer offset, int limit) {
        // Another name for getRecommendUsers.
        return getRecommendUsers(type, userId, offset, limit);
    }
}
