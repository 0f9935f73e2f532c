/*
 * Keeps the signed-in account in BeautyCirclePreferences, with a cached UserInfo, and links
 * sign-in requests to the code that finishes them. requestAccountToken either answers at once with
 * the stored token or parks one AccountCallback and opens sign-in. saveAccount or
 * onRegisterPageClosed later takes that callback and answers it. saveAccount, refreshUserInfo and
 * clearAccount change the stored state and notify AccountChangeListeners on the main thread, and
 * saveAccount also starts chat. The class lock guards the cached profile and the pending callback,
 * while the listener list has its own lock.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.uma.UMAUniqueID;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.NamedPreferences;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in beauty-circle account: its token and profile, kept in the BeautyCircle
 * preferences, the listeners told when it changes, and the sign-in asked for when a job needs an
 * account.
 */
public class AccountManager {
    /**
     * Preference keys. The token marks a signed-in account: getCurrentUserId and getUserInfo both
     * check for it.
     */
    private static final String KEY_TOKEN = "AccountToken";
    private static final String KEY_USER_INFO = "AccountUserInfo";
    /**
     * Holds -1 when no id is set; see setUserId.
     */
    private static final String KEY_USER_ID = "AccountUserId";
    private static final String KEY_SOURCE = "AccountSource";
    private static final String KEY_REGION = "AccountRegion";
    /**
     * Written by saveAccount but not removed by clearAccount, so getServerType keeps reporting the
     * server of the last sign-in.
     */
    private static final String KEY_SERVER = "AccountServer";

    /**
     * Guarded by its own monitor, not the class lock. notifyListeners copies it before calling
     * out.
     */
    private static final List<AccountChangeListener> listeners = new ArrayList<>();
    /**
     * Cache of the stored profile. getUserInfo fills it lazily, saveAccount and refreshUserInfo
     * replace it, and clearAccount empties it, each under the class lock.
     */
    private static UserInfo userInfo;
    /**
     * At most one sign-in waiter. requestAccountToken sets it, and saveAccount or
     * onRegisterPageClosed takes and clears it under the class lock, so whichever takes it first
     * answers it.
     */
    private static AccountCallback pendingCallback;

    public enum AccountSource {
        /**
         * Stored by name() and read back with valueOf, so renaming a constant makes an old stored
         * value fail to parse.
         */
        EMAIL, FACEBOOK, WECHAT, WEIBO
    }

    public interface AccountChangeListener {
        void onAccountChanged(UserInfo userInfo);
    }

    /** Told the outcome of a sign-in that a job asked for; override the spelling you need. */
    public abstract static class AccountCallback {
        /**
         * Each spelling forwards to the next: onSuccess to onAccessToken to onSignedIn to
         * onTokenReceived, which does nothing. Overriding any one catches calls made to it or to
         * any earlier spelling. This class itself calls only onSuccess and onCancel.
         */
        public void onSuccess(String token) {
            onAccessToken(token);
        }

        public void onAccessToken(String token) {
            onSignedIn(token);
        }

        public void onSignedIn(String token) { onTokenReceived(token); }
        public void onTokenReceived(String token) { }

        /**
         * Cancel chain: onCancel to onTokenCancel to onSignInCanceled, which is empty.
         */
        public void onCancel() { onTokenCancel(); }
        public void onTokenCancel() { onSignInCanceled(); }
        public void onSignInCanceled() { }

        /**
         * Failure chain: onFailure to onFail to onTokenFail to onSignInFailed, which is empty.
         * Nothing in this class calls it.
         */
        public void onFailure() { onFail(); }
        public void onFail() { onTokenFail(); }
        public void onTokenFail() { onSignInFailed(); }
        public void onSignInFailed() { }
    }

    private static NamedPreferences prefs() {
        return BeautyCirclePreferences.getInstance();
    }

    public static String getAccountToken() {
        // Null while signed out.
        return prefs().getString(KEY_TOKEN, null);
    }

    /**
     * Other names for getAccountToken.
     */
    public static String getToken() { return getAccountToken(); }
    public static String getUserToken() { return getAccountToken(); }
    public static String getAccessToken() { return getAccountToken(); }
    public static String getAccount() { return getAccountToken(); }

    public static Long getCurrentUserId() {
        // Example: after clearAccount removes the id key the read gives -1, so the result is null.
        // With id 42 stored but no token, the result is also null.
        long id = prefs().getLong(KEY_USER_ID, -1L);
        return id < 0 || getAccountToken() == null ? null : id;
    }

    public static Long getUserId() { return getCurrentUserId(); }
    public static Long getAccountId() { return getCurrentUserId(); }

    public static void setUserId(Long id) {
        // Null is stored as the -1 value that getCurrentUserId reads as no id.
        prefs().putLong(KEY_USER_ID, id == null ? -1L : id);
    }

    public static synchronized UserInfo getUserInfo() {
        // The stored JSON is parsed once and then reused. While no JSON is stored the cache stays
        // null and the next call reads again; with no token, whatever is cached is returned.
        if (userInfo == null && getAccountToken() != null) {
            String json = prefs().getString(KEY_USER_INFO, null);
            userInfo = json == null ? null : Model.modelFromJsonString(UserInfo.class, json);
        }
        return userInfo;
    }

    public static UserInfo getCurrentUser() { return getUserInfo(); }
    public static UserInfo getAccountInfo() { return getUserInfo(); }

    public static AccountSource getAccountSource() {
        String source = prefs().getString(KEY_SOURCE, null);
        // valueOf throws when the stored name matches no constant.
        return source == null ? null : AccountSource.valueOf(source);
    }

    public static void setAccountSource(AccountSource source) {
        prefs().putString(KEY_SOURCE, source == null ? null : source.name());
    }

    public static String getLoginType() {
        AccountSource source = getAccountSource();
        return source == null ? null : source.name();
    }

    public static String getEmail() {
        UserInfo info = getUserInfo();
        return info == null ? null : info.email;
    }

    public static String getDefaultDisplayName() {
        String email = getEmail();
        // Gives the part of the stored email before '@': "abc@def" gives "abc", an email without
        // '@' is returned whole, and no email gives "".
        return email == null ? "" : email.substring(0, Math.max(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
    }

    /** Keeps the account and tells the listeners; the task gives whether it was kept. */
    public static PromisedTask<?, ?, Boolean> saveAccount(final String token, final UserInfo info, final boolean notify) {
        // The work runs in a task started at once with null input. The task resolves to false,
        // touching no storage, when the token is null or empty or info is null.
        return new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void v) {
                if (TextUtils.isEmpty(token) || info == null) {
                    return false;
                }
                // Token, profile and server mode are written in one locked step along with the
                // cache, so getUserInfo, which takes the same lock, sees them change together.
                synchronized (AccountManager.class) {
                    prefs().putString(KEY_TOKEN, token);
                    prefs().putString(KEY_USER_INFO, info.toString());
                    prefs().putString(KEY_SERVER, BcLib.getServerMode());
                    // A profile without an id leaves the previously stored id in place.
                    if (info.id != null) {
                        setUserId(info.id);
                    }
                    userInfo = info;
                }
                // Chat is started before listeners are told, and startChat reads the token just
                // stored.
                startChat();
                if (notify) {
                    notifyListeners(info);
                }
                final AccountCallback callback;
                // Taking and clearing the callback in one locked step means the sign-in answers it
                // once, and onRegisterPageClosed then finds nothing left to answer.
                synchronized (AccountManager.class) {
                    callback = pendingCallback;
                    pendingCallback = null;
                }
                if (callback != null) {
                    // Posted to the main thread rather than run in the task's body.
                    PfCommon.runOnMainThread(() -> callback.onSuccess(token));
                }
                return true;
            }
        }.start(null);
    }

    /**
     * Starts the chat module for the stored account, on the chat server that the init document
     * names (message.domainUrl); without one there is no chat. The chat's switches show from then on.
     */
    public static void startChat() {
        // The token is captured now and compared again once ApiClient is ready. A sign-out or
        // account switch in between therefore keeps chat from starting for the old token.
        final String token = getAccountToken();
        if (token == null) {
            return;
        }
        ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Void>() {
            @Override
            protected Void run(ApiClient client) {
                if (ApiClient.isChatEnabled() && token.equals(getAccountToken())) {
                    com.torletro.you.UmoduleController.init(new com.torletro.you.BroadcastConfig.Builder().setApplication((android.app.Application) PfCommon.getContext()).setToken(token).setServerMode(BcLib.getServerMode()).setDomainUrl(ApiClient.config.message.domainUrl).build());
                    BcLib.setHasBcMessage(true);
                }
                return null;
            }
        });
    }

    /** Drops the account and tells the listeners. */
    public static synchronized void clearAccount() {
        prefs().remove(KEY_TOKEN);
        prefs().remove(KEY_USER_INFO);
        prefs().remove(KEY_USER_ID);
        prefs().remove(KEY_SOURCE);
        userInfo = null;
        // Chat is logged out and its switches hidden whether or not chat was started.
        com.torletro.you.UmoduleController.logout();
        BcLib.setHasBcMessage(false);
        // Listeners receive null, meaning signed out.
        notifyListeners(null);
    }

    public static PromisedTask<?, ?, Void> clearAccountInfo(boolean clearToken, boolean notify, String serverMode) {
        return new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void v) {
                // Runs clearAccount inside a task started at once with null input.
                clearAccount();
                return null;
            }
        }.start(null);
    }

    public static PromisedTask<?, ?, Void> closeSignIn(boolean clearToken, boolean notify, String serverMode) {
        // Another name for clearAccountInfo.
        return clearAccountInfo(clearToken, notify, serverMode);
    }

    /** Fetches the signed-in user's profile again and keeps it. */
    public static PromisedTask<?, ?, UserInfo> refreshUserInfo(boolean notify, boolean force, String serverMode) {
        // The token is captured before the request. The answer is stored and announced only if
        // that same token is still stored when it arrives, so a profile fetched before a sign-out
        // or switch does not overwrite the newer state. The fetched info is returned in either
        // case.
        final String token = getAccountToken();
        return NetworkUser.queryUserInfo(getCurrentUserId(), getCurrentUserId(), token).then(new PromisedTask<UserInfo, Void, UserInfo>() {
            @Override
            protected UserInfo run(UserInfo info) {
                if (info != null && token != null && token.equals(getAccountToken())) {
                    synchronized (AccountManager.class) {
                        userInfo = info;
                        prefs().putString(KEY_USER_INFO, info.toString());
                    }
                    notifyListeners(info);
                }
                return info;
            }
        });
    }

    /** Sets the follower or following count of the signed-in user; null leaves a count as it is. */
    public static synchronized void setFollowCounts(Integer followers, Integer following) {
        // Edits the cached object in place, so anyone holding the same UserInfo sees the new
        // counts at once, then stores it. Listeners are not told.
        UserInfo info = getUserInfo();
        if (info != null) {
            if (followers != null) {
                info.followerCount = followers;
            }
            if (following != null) {
                info.followingCount = following;
            }
            prefs().putString(KEY_USER_INFO, info.toString());
        }
    }

    /**
     * Gives the account token to the callback, asking the user to sign in first when there is
     * none; the sign-in's end (saveAccount or onRegisterPageClosed) answers the callback.
     */
    public static void requestAccountToken(Activity activity, String title, AccountCallback callback) {
        // With a stored token the callback is answered at once on the caller's thread, and no
        // sign-in screen opens.
        String token = getAccountToken();
        if (token != null) {
            callback.onSuccess(token);
            return;
        }
        AccountCallback previous;
        synchronized (AccountManager.class) {
            // A newer request replaces the waiting callback and the older one is cancelled, so at
            // most one callback waits.
            previous = pendingCallback;
            pendingCallback = callback;
        }
        if (previous != null) {
            // Called outside the lock, so the cancelled callback can call back into this class.
            previous.onCancel();
        }
        Intents.openSignIn(activity, title);
    }

    public static void requestToken(Activity activity, String title, AccountCallback callback) { requestAccountToken(activity, title, callback); }
    public static void promptRegister(Activity activity, String title, AccountCallback callback) { requestAccountToken(activity, title, callback); }
    public static void requestSignIn(Activity activity, String title, AccountCallback callback) { requestAccountToken(activity, title, callback); }
    /** The forms with a source tag and a user id only sign in the same way; the extras are for tracking. */
    public static void requestAccountToken(Activity activity, String title, AccountCallback callback, String source, long userId) { requestAccountToken(activity, title, callback); }
    /**
     * Same as requestSignIn(activity, title, callback); the source and user id are not forwarded.
     */
    public static void requestSignIn(Activity activity, String title, AccountCallback callback, String source, long userId) { requestAccountToken(activity, title, callback); }
    /**
     * Forms without a title pass an empty one.
     */
    public static void requestAccountToken(Activity activity, AccountCallback callback) { requestAccountToken(activity, "", callback); }
    public static void ensureSignedIn(Activity activity, String title, AccountCallback callback) { requestAccountToken(activity, title, callback); }
    public static void requireLogin(Activity activity, AccountCallback callback) { requestAccountToken(activity, "", callback); }
    public static void requestAccessToken(Activity activity, AccountCallback callback) { requestAccountToken(activity, "", callback); }

    /** The sign-in screen closed: a callback still waiting is cancelled. */
    public static void onRegisterPageClosed() {
        AccountCallback callback;
        synchronized (AccountManager.class) {
            callback = pendingCallback;
            pendingCallback = null;
        }
        if (callback != null) {
            // If a token is stored when the screen closes, the waiter gets onSuccess with it;
            // otherwise it gets onCancel.
            if (getAccountToken() != null) {
                callback.onSuccess(getAccountToken());
            } else {
                callback.onCancel();
            }
        }
    }

    public static void addAccountChangeListener(AccountChangeListener listener) {
        synchronized (listeners) {
            // contains uses equals, so adding the same listener twice keeps a single entry.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void addListener(AccountChangeListener listener) { addAccountChangeListener(listener); }
    public static void addAccountListener(AccountChangeListener listener) { addAccountChangeListener(listener); }

    public static void removeAccountChangeListener(AccountChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void removeListener(AccountChangeListener listener) { removeAccountChangeListener(listener); }
    public static void removeAccountListener(AccountChangeListener listener) { removeAccountChangeListener(listener); }

    /** Tells the listeners on the main thread, where they show the change. */
    private static void notifyListeners(final UserInfo info) {
        final List<AccountChangeListener> copy;
        synchronized (listeners) {
            // The copy lets listeners add or remove themselves while being called, without
            // changing the list being looped over.
            copy = new ArrayList<>(listeners);
        }
        // Listeners are called one after another on the main thread, in the order they were added.
        PfCommon.runOnMainThread(() -> {
            for (AccountChangeListener listener : copy) {
                listener.onAccountChanged(info);
            }
        });
    }

    public static String getRegion() {
        // With no stored region the device's country code is used, such as US.
        return prefs().getString(KEY_REGION, Locale.getDefault().getCountry());
    }

    public static void setRegion(String region, boolean notify) {
        // Stores the region and nothing else; notify has no effect in this method.
        prefs().putString(KEY_REGION, region);
    }

    public static void updateRegion(String region) { setRegion(region, false); }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getAccountLocale() { return getLocale(); }
    public static String getAppLocale() { return getLocale(); }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The server the account signed in on. */
    public static String getServerType() {
        // Falls back to the current server mode when nothing has been stored.
        return prefs().getString(KEY_SERVER, BcLib.getServerMode());
    }

    /** Appended to cache keys so that accounts never share an entry. */
    public static String getCacheKeySuffix() {
        Long id = getCurrentUserId();
        // Example: with id 42 and server mode S the suffix is "_42_S"; signed out it is
        // "_guest_S".
        return "_" + (id == null ? "guest" : id) + "_" + getServerType();
    }

    public static String getDeviceId() {
        return UMAUniqueID.getUniqueId(PfCommon.getContext());
    }

    public static String getAid() { return getDeviceId(); }

    /** The push registration token of this device, empty while there is none. */
    public static String getApnsToken() {
        // Read from the same preferences under the key registration_id.
        return prefs().getString("registration_id", "");
    }

    public static String getPushKey() { return getApnsToken(); }

    /** The beauty advisor id of the account: its user id. */
    public static Long getBaId() { return getCurrentUserId(); }

    public static boolean isFacebookAvailable() {
        return false;
    }

    public static boolean useWeChatLogin() {
        // Locale.CHINA's country is CN, so this is true only when the region, stored or taken from
        // the device, is CN.
        return Locale.CHINA.getCountry().equals(getRegion());
    }

    /** A login deep link from the sign-in page: signs in with the token that it carries. */
    public static void loginWith(final String token) {
        // Both ids are null, so only the token identifies the user. The answer becomes the account
        // with source EMAIL, and saveAccount keeps nothing if the answer is null.
        NetworkUser.queryUserInfo(null, null, token).then(new PromisedTask<UserInfo, Void, Void>() {
            @Override
            protected Void run(UserInfo info) {
                setAccountSource(AccountSource.EMAIL);
                saveAccount(token, info, true);
                return null;
            }
        });
    }

    public static void loadAvatar(ImageView view, String avatar) {
        // Glide ties the load to the view, with the avatar string as the source.
        Glide.with(view).load(avatar).into(view);
    }
}
