/*
 * Builds and sends a BC_PostID analytics event as soon as it is constructed. The shorter
 * constructors fill fields from a Post where one is given and pass null or -1 for the rest to the
 * full constructor, which adds sign-in state and, except for show and related_post_show, the first
 * A/B test id and group from NetworkCase. A second path reports stay times instead. Both paths
 * finish by appending the shop-look source from static state, which setShopLookSource sets and
 * which stays in place for later events until set again.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.text.TextUtils;

import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCase;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.DeviceIdentity;
import com.pf.common.utility.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class PostIdEvent extends DeviceIdentity {

    /**
     * Takes soldOut and eventLocale from the caller rather than from the Post; only post type and
     * live status come from the Post, and a null Post leaves them null.
     */
    public PostIdEvent(String source, String operation, Long postId, Long userId,
                       String formerAction, String waterfall, String referralPostId, String searchKeyword, String srcNoti, String entranceOfPost, String entranceOfPostId, Post post, Boolean soldOut, String eventLocale) {
        this(   source,
                operation,
                postId,
                userId,
                formerAction,
                waterfall,
                referralPostId,
                searchKeyword,
                srcNoti,
                entranceOfPost,
                entranceOfPostId,
                null,
                null,
                post != null ? post.postType : null,
                post != null ? post.getLiveStatus() : null,
                null,
                soldOut,
                eventLocale,
                -1);
    }

    /**
     * Same as the above but sold-out state and event locale also come from the Post; post index is
     * -1, so no post_index key is sent.
     */
    public PostIdEvent(String source, String operation, Long postId, Long userId,
                       String formerAction, String waterfall, String referralPostId, String searchKeyword, String srcNoti, String entranceOfPost, String entranceOfPostId, Post post) {
        this(
                source,
                operation,
                postId,
                userId,
                formerAction,
                waterfall,
                referralPostId,
                searchKeyword,
                srcNoti,
                entranceOfPost,
                entranceOfPostId,
                null,
                null,
                post != null ? post.postType : null,
                post != null ? post.getLiveStatus() : null,
                null,
                post != null ? post.isSoldOut() : null,
                post != null ? post.getEventLocale() : null,
                -1
        );
    }

    /**
     * Adds a post index; a value of 0 or more is reported as post_index.
     */
    public PostIdEvent(String source, String operation, Long postId, Long userId,
                       String formerAction, String waterfall, String referralPostId, String searchKeyword, String srcNoti, String entranceOfPost, String entranceOfPostId, Post post, int postIndex) {
        this(source, operation, postId, userId, formerAction, waterfall, referralPostId, searchKeyword, srcNoti, entranceOfPost, entranceOfPostId,
                null, null, post != null ? post.postType : null, post != null ? post.getLiveStatus() : null,
                null, post != null ? post.isSoldOut() : null, post != null ? post.getEventLocale() : null, postIndex);
    }

    /**
     * Used where no Post object exists: the caller gives horoscope type, id and post type, while
     * live status, product id, sold-out state and locale are left null.
     */
    public PostIdEvent(String source, String operation, Long postId, Long userId,
                       String formerAction, String waterfall, String referralPostId, String searchKeyword, String srcNoti, String entranceOfPost, String entranceOfPostId, String horoscopeType, Long horoscopeId, String postType) {
        this(
                source,
                operation,
                postId,
                userId,
                formerAction,
                waterfall,
                referralPostId,
                searchKeyword,
                srcNoti,
                entranceOfPost,
                entranceOfPostId,
                horoscopeType,
                horoscopeId,
                postType,
                null,
                null,
                null,
                null,
                -1
        );
    }

    public PostIdEvent(String source,
                       String operation,
                       Long postId,
                       Long userId,
                       String formerAction,
                       String waterfall,
                       String referralPostId,
                       String searchKeyword,
                       String srcNoti,
                       String entranceOfPost,
                       String entranceOfPostId,
                       String horoscopeType,
                       Long horoscopeId,
                       String postType,
                       String live_status,
                       Long product_id,
                       Boolean soldOut,
                       String eventLocale,
                       int postIndex) {
        super("BC_PostID");
        // Only the first entry of each NetworkCase list is used; an empty list gives null.
        final String case_id = !CollectionUtils.isEmpty(NetworkCase.caseIds) ? NetworkCase.caseIds.get(0) : null;
        final String group_id = !CollectionUtils.isEmpty(NetworkCase.cases) ? NetworkCase.cases.get(0).result : null;
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("formeraction", formerAction);
        params.put("waterfall", waterfall);
        params.put("operation", operation);
        params.put("post_type", postType);

        if (postId != null)
            params.put("postID", postId.toString());
        if (userId != null)
            params.put("userID", userId.toString());
        // Keys with null values are still put into the map, as HashMap allows nulls.
        params.put("referral_post_id", referralPostId);
        params.put("search_keyword", searchKeyword);
        params.put("source_notification", srcNoti);

        // show and related_post_show events carry no test or group id.
        if (!"show".equals(operation) && !"related_post_show".equals(operation)) {
            params.put("test_id", case_id);
            params.put("group_id", group_id);
        }

        params.put("entrance_of_post", entranceOfPost);
        // sign_in is "1" whenever an account token exists.
        params.put("sign_in", AccountManager.getAccountToken() == null ? "0" : "1");
        params.put("entrance_of_post_id", entranceOfPostId);

        params.put("horoscope_type", horoscopeType);
        if (horoscopeId != null)
            params.put("horoscope_id", horoscopeId.toString());
        if (product_id != null)
            params.put("product_id", product_id.toString());
        params.put("live_status", live_status);
        // A null soldOut omits look_status; true maps to "soldout", false to "normal".
        if (soldOut != null)
            params.put("look_status", soldOut ? "soldout" : "normal");

        params.put("event_locale", eventLocale);

        // The -1 passed by the shorter constructors keeps post_index out.
        if(postIndex >= 0) {
            params.put("post_index", Integer.toString(postIndex));
        }

        params.put("ver", "21");
        setParams(appendShopLookParams(params));
        sendEvent();
    }


    /**
     * Static, so the last values set apply to every later event from either constructor.
     */
    private static String shopLookSourceId, shopLookSourceType;

    /**
     * Reports time spent on a post and on its related posts, in the units the caller measured,
     * without operation, ids or test groups.
     */
    public PostIdEvent(long staytime,
                       long relatedPostStaytime,
                       String postType,
                       String live_status,
                       String entranceOfPost,
                       String entranceOfPostId, String eventLocale) {
        super("BC_PostID");
        Map<String, String> params = new HashMap<>();
        params.put("staytime", Long.toString(staytime));
        params.put("related_post_staytime", Long.toString(relatedPostStaytime));
        params.put("post_type", postType);
        params.put("live_status", live_status);
        params.put("entrance_of_post", entranceOfPost);
        params.put("entrance_of_post_id", entranceOfPostId);

        params.put("event_locale", eventLocale);

        params.put("ver", "21");
        setParams(appendShopLookParams(params));
        sendEvent();
    }

    /**
     * Sets both values together; passing nulls clears them.
     */
    public static void setShopLookSource(String sourceType, String sourceId) {
        shopLookSourceType = sourceType;
        shopLookSourceId = sourceId;
    }

    /**
     * Adds to and returns the same map. shop_look_source_type is always put, even as null; the id
     * is added only when non-empty and the type is one of the supported values, e.g. type
     * "ymk_launcher_tile" with id "42" adds both keys, while type "deeplink" adds only the type.
     */
    static Map<String, String> appendShopLookParams(Map<String, String> params){
        params.put("shop_look_source_type", shopLookSourceType);
        if (!TextUtils.isEmpty(shopLookSourceId) && isShopLookSourceSupported())
            params.put("shop_look_source_id", shopLookSourceId);
        return params;
    }

    private static boolean isShopLookSourceSupported(){
        // Exact, case-sensitive match against five source types.
        return "ymk_top_banner".equals(shopLookSourceType) ||
                "ymk_launcher_tile".equals(shopLookSourceType) ||
                "ycp_launcher_tile".equals(shopLookSourceType) ||
                "Push_Notification".equals(shopLookSourceType) ||
                "Broadcast_Room".equals(shopLookSourceType);
    }

}
