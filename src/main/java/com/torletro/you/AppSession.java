/*
 * Keeps the signed-in user's chat state in two places: fields of a lazily created singleton
 * (profile, version, locale, country, server mode, flags), which last only for the process, and a
 * private SharedPreferences file named "UModuleSession" for ids, folders, settings and pack lists.
 * Each preference access reopens that file through PfCommon's context, and every write uses apply,
 * so it returns before the value reaches disk. The chat profile is read from the field first and
 * from its saved JSON otherwise. logout drops only the user's entries and the chat connection,
 * while cleanFiles empties the message store and every preference.
 */
package com.torletro.you;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.you.chat.ChatConnector;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.friends.UserInfo;
import com.pf.common.PfCommon;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The signed-in user's chat session: what init hands over (token, server mode, locale, folders),
 * the chat profile and the user's settings, kept in the module's preferences.
 */
public class AppSession {

    /**
     * A cached pool creates a new thread whenever none is idle and reuses idle ones, so tasks
     * submitted here never wait for a free thread.
     */
    public static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Where sticker requests run.
     */
    public static final Executor requestExecutor = TASK_EXECUTOR;

    private static final String PREFS = "UModuleSession";
    private static AppSession instance;

    private UserInfo selfInfo;
    private String version;
    private String locale;
    private String country;
    private String serverMode;
    private boolean developerMode;
    private boolean newInstalled;

    /**
     * Synchronized so that two threads calling this for the first time at once cannot each create
     * an instance.
     */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PfCommon.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasInitTime() {
        return prefs().contains("initTime");
    }

    public void setInitTime(long time) {
        prefs().edit().putLong("initTime", time).apply();
    }

    public void setUserId(String id) {
        prefs().edit().putString("userId", id).apply();
    }

    public String getUserId() {
        // Returns the empty string, not null, before a user id has been set or after logout
        // removes it.
        return prefs().getString("userId", "");
    }

    /**
     * The user id the module was given is the user's token for the server.
     */
    public String getToken() {
        return getUserId();
    }

    public void setRegistrationId(String id) {
        prefs().edit().putString("registrationId", id).apply();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLocale(String locale) {
        this.locale = locale;
        // The locale only seeds the stored language code when none is stored yet, so a code set
        // earlier through setLanguageCode is kept.
        if (getLanguageCode().isEmpty() && locale != null) {
            setLanguageCode(locale);
        }
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The field is always updated; persist decides whether the flag is also written to
     * preferences.
     */
    public void setNewInstalled(boolean newInstalled, boolean persist) {
        this.newInstalled = newInstalled;
        if (persist) {
            prefs().edit().putBoolean("newInstalled", newInstalled).apply();
        }
    }

    public void setServerMode(String serverMode) {
        this.serverMode = serverMode;
    }

    public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public void setSavePhotoFolderPath(String path) {
        prefs().edit().putString("savePhotoFolderPath", path).apply();
    }

    public void setSaveVideoFolderPath(String path) {
        prefs().edit().putString("saveVideoFolderPath", path).apply();
    }

    public void setNotificationEnabled(boolean enable) {
        prefs().edit().putBoolean("notificationEnabled", enable).apply();
    }

    public boolean isNotificationEnabled() {
        // Notifications count as enabled until they are turned off.
        return prefs().getBoolean("notificationEnabled", true);
    }

    public String getLanguageCode() {
        return prefs().getString("languageCode", "");
    }

    public void setLanguageCode(String code) {
        prefs().edit().putString("languageCode", code).apply();
    }

    public void setUserPackIds(String ids) {
        prefs().edit().putString("userPackIds", ids).apply();
    }

    public String getUserPackIds() {
        return prefs().getString("userPackIds", "");
    }

    public void setVisiblePackIds(String ids) {
        prefs().edit().putString("visiblePackIds", ids).apply();
    }

    public String getVisiblePackIds() {
        return prefs().getString("visiblePackIds", "");
    }

    /**
     * The user's packs are fetched once; a changed locale fetches them again (StickerUserPackSync).
     */
    public boolean needsStickerSync() {
        // An empty stored list, as after cleanFiles, means a sync is needed.
        return getUserPackIds().isEmpty();
    }

    public void onCommandUrlLoaded() {
        prefs().edit().putBoolean("commandUrlLoaded", true).apply();
    }

    public UserInfo getSelfInfo() {
        return selfInfo;
    }

    public void setSelfInfo(UserInfo info) {
        selfInfo = info;
    }

    public void saveSelfInfo(UserInfo info) {
        selfInfo = info;
        // Unlike setSelfInfo, this also saves the profile's JSON so loadSelfInfo can restore it in
        // a later process.
        prefs().edit().putString("selfInfo", info.toJson().toString()).apply();
    }

    public UserInfo loadSelfInfo() {
        String s = prefs().getString("selfInfo", null);
        try {
            // Any failure to parse the saved JSON or to build the UserInfo yields null, the same
            // result as when nothing was saved.
            return s == null ? null : new UserInfo(new JSONObject(s));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The signed-in user's numeric id, 0 before the chat profile is loaded.
     */
    public long getSelfUserId() {
        // The in-memory profile wins; otherwise the saved one is parsed on every call and is not
        // put back into selfInfo.
        UserInfo info = selfInfo != null ? selfInfo : loadSelfInfo();
        return info == null ? 0 : info.userId;
    }

    public String getChatAccount() {
        UserInfo info = selfInfo != null ? selfInfo : loadSelfInfo();
        return info == null ? null : info.chatAccount;
    }

    public String getChatToken() {
        UserInfo info = selfInfo != null ? selfInfo : loadSelfInfo();
        return info == null ? null : info.chatToken;
    }

    public FriendManager getMessenger(Context context) {
        return new FriendManager(context);
    }

    public File getMediaFolder() {
        return new File(PfCommon.getContext().getFilesDir(), "umodule");
    }

    /**
     * Ends the chat connection and forgets the user; stored messages and files stay until
     * cleanFiles.
     */
    public void logout() {
        ChatConnector.getInstance().setEnabled(false);
        ChatConnector.getInstance().disconnect();
        selfInfo = null;
        // Only the user id, the profile and the command-url flag are removed; settings, folders,
        // the language code and the pack lists stay in preferences.
        prefs().edit().remove("userId").remove("selfInfo").remove("commandUrlLoaded").apply();
    }

    public void cleanFiles() {
        MessageManager.getInstance().clear();
        // clear() wipes every key in the module's preferences file, the settings and the init time
        // included, after MessageManager's in-memory tables are emptied.
        prefs().edit().clear().apply();
    }
}
