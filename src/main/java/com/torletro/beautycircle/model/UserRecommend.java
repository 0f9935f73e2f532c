/*
 * Describes a recommended user together with the source of the recommendation, sample posts and a
 * follower count. getSourceText turns the source into a localized label using the app-wide
 * PfCommon context. getUserInfo builds a UserInfo from the same fields on first call and caches
 * it.
 */
package com.torletro.beautycircle.model;

import android.content.Context;
import android.net.Uri;

import com.torletro.beautycircle.R;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;

import java.util.List;

public class UserRecommend extends Model{
    static public final String FACEBOOK = "facebook";
    static public final String WEIBO = "weibo";
    static public final String FOLLOWING = "following";
    static public final String FOLLOWER = "follower";
    static public final String FEATURE_STAR = "feature_star";
    static public final String LIVE_CASTER = "live_caster";
    static public final String PGC = "PGC";
    static public final String UGC = "UGC";

    public Long user_id;
    public String user_name;
    public String unique_id;
    public Uri avatar_url;
    public List<Post> post;
    public String source;
    public String source_user_name;
    public Integer source_user_count;
    public Integer follower_count;

    /**
     * Returns null when there is no context or no source. Following and follower share one label,
     * which has source_user_name formatted into it. Feature star, PGC, UGC and any unknown source
     * all give the popular label; for example "Facebook" with a capital letter matches no case and
     * falls to that default.
     */
    public String getSourceText() {
        int textId;
        Context context = PfCommon.getContext();
        if (context == null || this.source == null) {
            return null;
        }

        switch (this.source) {
            case FACEBOOK:
                textId = R.string.bc_recommendation_facebook;
                return context.getString(textId);
            case WEIBO:
                textId = R.string.bc_recommendation_weibo;
                return context.getString(textId);
            case FOLLOWING:
            case FOLLOWER:
                textId = R.string.bc_recommendation_followed;
                return context.getString(textId, this.source_user_name);
            case LIVE_CASTER:
                textId = R.string.bc_recommendation_live_caster;
                return context.getString(textId);
            case FEATURE_STAR:
            case PGC:
            case UGC:
                textId = R.string.bc_recommendation_popular;
                return context.getString(textId);
            default:
                textId = R.string.bc_recommendation_popular;
                return context.getString(textId);
        }
    }

    /**
     * Reports user_id as the model id, so the id is null until user_id is set.
     */
    @Override
    public Long getId() {
        return user_id;
    }

    /**
     * Cache filled by the first getUserInfo call; changes to the fields made after that call are
     * not reflected in it.
     */
    private transient UserInfo userInfo;

    public UserInfo getUserInfo() {
        if (userInfo != null) {
            return userInfo;
        }
        userInfo = new UserInfo();
        userInfo.id = this.user_id;
        userInfo.uniqueId = this.unique_id;
        // Starts as not followed, since this model carries no follow state to copy.
        userInfo.isFollowed = false;
        userInfo.displayName = this.user_name;
        userInfo.avatarUrl = this.avatar_url;
        userInfo.followerCount = this.follower_count;
        return userInfo;
    }

    // post info
    public static class Post extends Model {
        public Long post_id;
        public Uri post_img;
    }
}
