package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.Comparator;
import java.util.Date;

/** A beauty-circle user's profile, as the server sends it and the account keeps it. */
public class UserInfo extends Model {
    public Long id;
    public String displayName;
    public Uri avatarUrl;
    public Uri coverUrl;
    public String description;
    public String gender;
    public String region;
    public String birthDay;
    public String attribute;
    public String moreInfo;
    public String name;
    public String phone;
    public String email;
    public String receiveEmail;
    public String address;
    public String websiteUrl;
    public String uniqueId;
    public String userType;
    public String chatAccount;
    public Boolean isFollowed;
    public Boolean starOfWeek;
    public Integer followerCount;
    public Integer followingCount;
    public Long postCount;
    public Integer productFeatureCount;
    public Date lastModified;
    public SubscribeMail subscribeMail;
    public transient boolean visible = true;

    public static final Comparator<UserInfo> comparatorOfDisplayName = new Comparator<UserInfo>() {
        @Override
        public int compare(UserInfo a, UserInfo b) {
            String x = a.displayName == null ? "" : a.displayName;
            String y = b.displayName == null ? "" : b.displayName;
            return x.compareToIgnoreCase(y);
        }
    };

    /** The extra profile data that moreInfo holds as JSON text. */
    public static class MoreInfo extends Model {
        public String brandType;
    }

    public MoreInfo getMoreInfo() {
        return moreInfo == null ? null : Model.modelFromJsonString(MoreInfo.class, moreInfo);
    }

    /** 0 for a plain user; the other user types get a badge. */
    public int getUserTypeCode() {
        if (userType == null || "Normal".equalsIgnoreCase(userType) || "CL".equalsIgnoreCase(userType)) {
            return 0;
        }
        return 1;
    }

    /** The badge icon of the user type, or 0 when the type has none of its own. */
    public int getBadgeIconRes() {
        return 0;
    }

    public boolean hasGoodBadge() {
        return Boolean.TRUE.equals(starOfWeek);
    }

    public static class SignInResult extends Model {
        public String token;
        public UserInfo userInfo;
    }

    public static class UpdateUserResponse extends Model {
        public Long userId;
    }
}
