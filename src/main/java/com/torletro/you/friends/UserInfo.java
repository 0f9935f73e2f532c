/*
 * Maps the signed-in user's profile between JSON and public fields, with missing keys read as 0 or
 * empty strings. toJson writes the same five keys back, so its output can be read again by the
 * constructor.
 */
package com.torletro.you.friends;

import org.json.JSONObject;

/**
 * The signed-in user's chat profile as the command-url call returns it.
 */
public class UserInfo {
    public long userId;
    public String displayName;
    public String avatar;
    public String chatAccount;
    public String chatToken;

    public UserInfo(JSONObject o) {
        userId = o.optLong("userId");
        displayName = o.optString("displayName");
        avatar = o.optString("avatar");
        chatAccount = o.optString("chatAccount");
        chatToken = o.optString("chatToken");
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("userId", userId).put("displayName", displayName).put("avatar", avatar)
                    .put("chatAccount", chatAccount).put("chatToken", chatToken);
        } catch (Exception ignored) {
        }
        return o;
    }
}
