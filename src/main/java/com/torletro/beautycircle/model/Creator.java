/*
 * Profile of a post or comment creator, which can be turned into a UserInfo.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

public class Creator extends Model {
    public long userId;
    public String displayName;
    public Uri avatar;
    public Uri cover;
    public String userType;
    public String description;
    public Boolean isFollowed;
    public Boolean starOfWeek;

    /**
     * Builds a new UserInfo field by field, mapping userId to id, avatar to avatarUrl and cover to
     * coverUrl. The Uri and Boolean references are shared rather than copied, and null values pass
     * straight through.
     */
    public UserInfo toUserInfo() {
        UserInfo userInfo = new UserInfo();
        userInfo.id = userId;
        userInfo.isFollowed = this.isFollowed;
        userInfo.displayName = this.displayName;
        userInfo.avatarUrl = this.avatar;
        userInfo.coverUrl = this.cover;
        userInfo.userType = this.userType;
        userInfo.description = this.description;
        userInfo.starOfWeek = this.starOfWeek;
        return userInfo;
    }
}
