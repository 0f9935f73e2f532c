/* Stand-in for the Weibo SDK (not served here): the Weibo app is never installed, so sign-in fails and nothing is shared. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** A Weibo access token: the token, the user id and when it expires. */
public class Oauth2AccessToken {
    private String token = "";
    private String uid = "";
    private long expiresTime;

    /** Reads a token saved as JSON (access_token, uid, expires_in in seconds from now or expires_time); null when it can't. */
    public static Oauth2AccessToken parseAccessToken(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Oauth2AccessToken t = new Oauth2AccessToken();
            t.token = object.optString("access_token", "");
            t.uid = object.optString("uid", "");
            t.expiresTime = object.has("expires_time") ? object.optLong("expires_time")
                    : System.currentTimeMillis() + object.optLong("expires_in") * 1000L;
            return t;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isSessionValid() {
        return !token.isEmpty() && System.currentTimeMillis() < expiresTime;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", token);
        bundle.putString("uid", uid);
        bundle.putLong("expires_time", expiresTime);
        return bundle;
    }
}
