/*
 * Drives Weibo sign-in through the Sina SDK's single-sign-on handler, then reads the signed-in
 * user's public profile. authorize first restores a saved token from preferences if none is held
 * in memory. It starts the SSO flow only when no valid token exists, and persists any newly
 * granted token's bundle as a JSON string. The hosting Activity must forward its results to
 * onActivityResult so the SSO handler can finish. fetchAccountInfo uses the held token and uid to
 * request the profile and caches it in accountInfo, which getAccountInfo and fillUserInfo read
 * afterwards.
 */
package com.torletro.beautycircle.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.WeiboAccountInfo;
import com.torletro.beautycircle.model.network.ApiClient;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeiboLoginHelper {
    /**
     * The app key and redirect URL are read from resources once, when the class loads, through the
     * shared PfCommon context, so that context must be set up before first use.
     */
    private static final String weiboAppKey = PfCommon.getContext().getResources().getString(R.string.share_weibo_app_key);
    private static final String weiboDirectUrl = PfCommon.getContext().getResources().getString(R.string.share_weibo_direct_url);
    private Context context;
    private SsoHandler ssoHandler;
    /**
     * Token held in memory; it is null until restored from preferences or granted by the SSO flow,
     * and while null getToken and getUid fall back to empty strings.
     */
    private Oauth2AccessToken accessToken;
    private WeiboAccountInfo accountInfo;

    /**
     * Outcome callbacks shared by authorize and fetchAccountInfo; a null callback is accepted
     * everywhere and simply not invoked.
     */
    public interface WeiboAuthCallback {
        void onSuccess();
        void onCancel();
        void onFailure();
    }

    public WeiboLoginHelper(Context context) {
        this.context = context;

        // Installs the SDK with the app key and redirect URL before the SSO handler below is
        // created.
        WbSdk.install(context,new AuthInfo(context, weiboAppKey, weiboDirectUrl, ""));

        // The cast means the context passed in must be an Activity, otherwise construction throws
        // ClassCastException.
        ssoHandler = new SsoHandler((Activity)this.context);
    }

    public void authorize(final WeiboAuthCallback callback) {
        // Lazy restore: the saved JSON string is parsed only when nothing is in memory, and the
        // empty-string default returned when nothing was saved skips parsing.
        if (accessToken == null) {
            String s = getSavedToken();
            if (!s.isEmpty()) {
                accessToken = Oauth2AccessToken.parseAccessToken(s);
            }
        }

        // The SSO flow runs only if the token is absent or no longer valid per isTokenValid;
        // otherwise the else branch reports success at once without contacting Weibo.
        if (ssoHandler != null && (accessToken == null || !isTokenValid())) {
            ssoHandler.authorize(new WbAuthListener() {
                @Override public void onSuccess(final Oauth2AccessToken token) {
                    // A null token in onSuccess leaves the callback uninvoked.
                    if (token != null) {
                        accessToken = token;
                        // The bundle is persisted off the calling thread, so it may not be stored
                        // yet when onSuccess runs.
                        saveTokenBundle(token.getBundle());
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }

                @Override public void cancel() {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }

                @Override public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Serializes each bundle entry into one JSON object on a background PromisedTask and stores it
     * under KEY_WEIBO_TOKEN, the same key getSavedToken reads. The per-key try means an entry that
     * fails to convert is skipped without stopping the rest.
     */
    private void saveTokenBundle(final Bundle bundle) {
        new PromisedTask<Void, Void, Void>() {
            @SuppressLint("NewApi")
            @Override
            protected Void run(Void input) {
                JSONObject json = new JSONObject();
                for (String key : bundle.keySet()) {
                    try {
                        // Before KitKat, JSONObject.wrap is not available, so toJsonValue does the
                        // same conversion by hand.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            json.put(key, toJsonValue(bundle.get(key)));
                        } else {
                            json.put(key, JSONObject.wrap(bundle.get(key)));
                        }
                    } catch (Exception e) {
                    }
                }
                String s = json.toString();
                BeautyCirclePreferences.getInstance().putString("KEY_WEIBO_TOKEN", s);
                return null;
            }
        }.start(null);
    }

    private String getSavedToken() {
        return BeautyCirclePreferences.getInstance().getString("KEY_WEIBO_TOKEN", "");
    }

    public void fetchAccountInfo(final WeiboAuthCallback callback) {
        // The request is built only after ApiClient.init completes; it is then posted without
        // retries, and the response body is turned into a string before parsing.
        ApiClient.init()
                .then(new PromisedTask<ApiClient, Void, NetRequest>() {
                    @Override protected NetRequest run(ApiClient apiClient) {
                        NetRequest request = new NetRequest("https://api.weibo.com/2/users/show.json");
                        request.addParam("access_token", getToken());
                        request.addParam("uid", getUid());
                        return request;
                    }
                    @Override protected void onError(TaskError e) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                })
                .then(NetTask.postNoRetry())
                .then(ApiClient.toResponseString())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override protected Void run(String json) {
                        accountInfo = Model.modelFromJsonString(WeiboAccountInfo.class, json);
                        if (callback != null) {
                            // Success also depends on a token being held at parse time; if
                            // accessToken is null, the request carried empty credentials and
                            // failure is reported even though a response arrived.
                            if (accessToken == null) {
                                callback.onFailure();
                            } else {
                                callback.onSuccess();
                            }
                        }
                        return null;
                    }
                    @Override protected void onError(TaskError e) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
    }

    public boolean isTokenValid() {
        return accessToken != null && accessToken.isSessionValid();
    }

    public WeiboAccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * Copies profile fields into userInfo and does nothing if either side is null. Gender codes
     * "m" and "f" map to "Male" and "Female"; any other value leaves userInfo.gender unchanged.
     */
    public void fillUserInfo(UserInfo userInfo) {
        if (userInfo == null || accountInfo == null)
            return;

        userInfo.displayName = accountInfo.screen_name;
        userInfo.description = accountInfo.description;
        if (accountInfo.gender != null) {
            if (accountInfo.gender.equals("m")) {
                userInfo.gender = "Male";
            } else if (accountInfo.gender.equals("f")) {
                userInfo.gender = "Female";
            }
        }
    }

    /**
     * Must be called from the hosting Activity's onActivityResult with the unchanged arguments, so
     * the SSO handler can deliver the result to the listener registered in authorize.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    public String getToken() {
        return accessToken != null ? accessToken.getToken() : "";
    }

    private String getUid() {
        return accessToken != null ? accessToken.getUid() : "";
    }

    // Converts a bundle value to a JSON-compatible value on platforms without JSONObject.wrap
    private Object toJsonValue(final Object value) {
        // Follows JSONObject.wrap: null becomes JSONObject.NULL, JSON types pass through,
        // collections, arrays and maps become JSON containers, and boxed primitives and strings
        // are kept. Other java.* objects become their toString. Anything else, or a conversion
        // that throws, yields null, and json.put with a null value removes the key.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        }
        if (value.equals(JSONObject.NULL)) {
            return value;
        }
        try {
            if (value instanceof Collection) {
                return new JSONArray((Collection) value);
            } else if (value.getClass().isArray()) {
                JSONArray jsonArray = new JSONArray();
                final int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    jsonArray.put(toJsonValue(Array.get(value, i)));
                }
                return jsonArray;
            } else if (value instanceof Map) {
                return new JSONObject((Map) value);
            } else if (value instanceof Boolean ||
                    value instanceof Byte ||
                    value instanceof Character ||
                    value instanceof Double ||
                    value instanceof Float ||
                    value instanceof Integer ||
                    value instanceof Long ||
                    value instanceof Short ||
                    value instanceof String) {
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception ex) {
        }
        return null;
    }
}
