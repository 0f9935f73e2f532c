/*
 * Holds a user's id, follow state and display name, and builds a cached UserInfo from them on
 * first request.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class UserRelation extends Model {
    public long id;
    public Boolean isFollowed;
    public String displayName;

    private transient UserInfo userInfo;

    public UserInfo getUserInfo() {
        if (userInfo != null) {
            return userInfo;
        }
        userInfo = new UserInfo();
        userInfo.id = this.id;
        userInfo.isFollowed = this.isFollowed;
        userInfo.displayName = this.displayName;
        return userInfo;
    }

}
