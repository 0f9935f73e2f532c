/*
 * A static entry point that configures a chat and broadcast module from a BroadcastConfig and
 * offers share, notification and logout calls to the host app. init copies the config's URLs into
 * FriendManager and its settings into AppSession. When a token is present, it then asks
 * FriendManager to load command URLs, and CommandUrlCallback reacts to that result by resolving
 * self info, possibly connecting ChatConnector, and starting sticker sync. init then starts the
 * service launcher, chat engine and app helper, and queues a background task. That task parses
 * stored new messages into Smack stanzas and feeds them to ChatConnector.
 */
package com.torletro.you;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.torletro.you.activity.ForwardActivity;
import com.torletro.you.activity.SharePostActivity;
import com.torletro.you.chat.ChatConnector;
import com.torletro.you.chat.ChatEngine;
import com.torletro.you.chat.PacketParser;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.service.ServiceLauncher;
import com.torletro.you.sticker.StickerUserPackSync;
import com.torletro.you.utility.ULogUtility;

import java.util.Date;
import java.util.List;

public class UmoduleController {

    private final static String TAG = UmoduleController.class.getSimpleName();

    /**
     * True only for a non-null string with at least one character, so a whitespace-only token such
     * as " " still counts as present.
     */
    private static boolean isNotEmpty(String v) {
        if (v != null && !v.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Logs the value read back from FriendManager rather than the argument, so the log shows what
     * was actually stored.
     */
    private static void setDomainUrl(String domainUrl) {
        FriendManager.setDomainUrl(domainUrl);
        logDebug("[setDomainUrl] domainUrl=" + FriendManager.getDomainUrl());
    }

    /**
     * The type list is stored by reference in a static field, so later changes to the caller's
     * list are visible through FriendManager.typeList.
     */
    private static void setUrlAndList(String searchUrl, List<String> typeList) {
        FriendManager.setUrl(FriendManager.GROUP_SEARCH, FriendManager.KEY_SEARCH, searchUrl);
        FriendManager.typeList = typeList;
    }

    /**
     * This and the next two setters store their URLs in the same GROUP_BROADCAST group, each under
     * a distinct key.
     */
    private static void setListBroadcastMessagesUrl(String listBroadcastMessagesUrl) {
        FriendManager.setUrl(FriendManager.GROUP_BROADCAST, FriendManager.KEY_LIST_BROADCAST_MESSAGES, listBroadcastMessagesUrl);
    }

    private static void setHeartbeatOfBroadMessagesUrl(String heartbeatOfBroadMessagesUrl) {
        FriendManager.setUrl(FriendManager.GROUP_BROADCAST, FriendManager.KEY_HEARTBEAT_OF_BROAD_MESSAGES, heartbeatOfBroadMessagesUrl);
    }

    private static void setQueryBroadcastMessagesUrl(String queryBroadcastMessagesUrl) {
        FriendManager.setUrl(FriendManager.GROUP_BROADCAST, FriendManager.KEY_QUERY_BROADCAST_MESSAGES, queryBroadcastMessagesUrl);
    }

    /**
     * The init time is set at most once: only with a non-empty token and only if AppSession has
     * none yet, so a repeated init keeps the first epoch-millisecond timestamp.
     */
    private static void recordInitTime(BroadcastConfig config) {
        if (isNotEmpty(config.token) && !AppSession.getInstance().hasInitTime()) {
            AppSession.getInstance().setInitTime(new Date().getTime());
        }
    }

    /**
     * The token doubles as the user id; a null token becomes an empty string, so AppSession never
     * receives null here.
     */
    private static void setUserId(BroadcastConfig config) {
        String id = "";
        if (config.token != null) {
            id = config.token;
        }
        AppSession.getInstance().setUserId(id);
    }

    /**
     * A null registrationId leaves any previously stored value in place instead of clearing it.
     */
    private static void setOptionalValue(BroadcastConfig config) {
        if (config.registrationId != null) {
            AppSession.getInstance().setRegistrationId(config.registrationId);
        }
    }

    private static void initApplication(Application app) {
        AppHelper.getInstance().init(app);
    }

    private static void startConnection(String chatAccount, String userId) {
        // Enabling comes before connect, so the connector is already switched on when connect is
        // called.
        ChatConnector.getInstance().setEnabled(true);
        ChatConnector.getInstance().connect(chatAccount, userId, false, null);
    }

    /**
     * Share bc post with Umodule.
     *
     * @param context is the caller Activity context
     * @param post    is the post content
     */
    public static void shareBcPost(Context context, String post) {
        Intent intent = new Intent(context, SharePostActivity.class);
        // The post text travels to SharePostActivity under the extra key "post".
        intent.putExtra("post", post);
        context.startActivity(intent);
        logDebug("[shareBCPost] start. post=" + post);
    }


    /**
     * Launch an Activity for user to share media message to Umodule contacts.
     *
     * @param context is the caller Activity context
     * @param intent  is the share intent, relaunched as ForwardActivity
     */
    public static void shareMediaMessage(Activity context, Intent intent) {
        logDebug("[shareMediaMessage] start. intent=" + dumpIntentExtras(intent));
        // The caller's intent is modified in place and keeps its extras and action, so the extras
        // logged above are what ForwardActivity receives.
        intent.setClass(context, ForwardActivity.class);
        context.startActivity(intent);
    }

    /**
     * Enable/disable notification.
     *
     * @param context is the caller Activity context
     * @param enable  To enable notification or not
     */
    public static void setNotificationEnabled(Context context, boolean enable) {
        AppSession.getInstance().setNotificationEnabled(enable);
        logDebug("[setNotificationEnable] start. enable=" + enable);
    }

    /**
     * Logout current user
     */
    public static void logout() {
        AppSession.getInstance().logout();
        logDebug("[logout] start.");
    }


    public interface LogoutCallback {

        /**
         * Notify that file cleanup is finished.
         */
        void onCleanupFinished();
    }

    /**
     * Logout current user and clean stored files
     */
    public static void logoutAndCleanFiles(final Context context, final LogoutCallback callback) {
        // Cleanup runs on the shared thread pool. The callback is therefore invoked on a
        // background thread, and any UI work in it must be posted to the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // FriendManager files are cleaned before AppSession files, and the callback fires
                // only after both return.
                FriendManager.cleanFiles();
                AppSession.getInstance().cleanFiles();
                if (callback != null) {
                    callback.onCleanupFinished();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                logDebug("[logout] cleanFiles done.");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // This runs right after scheduling, before cleanup has finished; onPostExecute logs
        // completion later on the main thread.
        logDebug("[logout] cleanFiles.");
    }


    private static void logDebug(String message) {
        Log.d(TAG, message);
        ULogUtility.writeLog("Umodule", message);
    }

    /**
     * Builds one "key=value" line per extra, or a bare key when the value is null; e.g. extras
     * {a=1, b=null} give "a=1\nb\n", in keySet order. A null intent or an intent with no extras
     * yields "".
     */
    private static String dumpIntentExtras(Intent intent) {
        String statusString = "";
        if (null != intent) {
            StringBuilder builder = new StringBuilder();
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (null != value) {
                        builder.append(String.format("%s=%s\n", key, value.toString()));
                    } else {
                        builder.append(key).append("\n");
                    }
                }
            }
            statusString = builder.toString();
        }
        return statusString;
    }

    private static class CommandUrlCallback implements FriendManager.CommandCallback {

        /**
         * Holds the config token, which is passed on to connect as the user id.
         */
        private String userId;

        public CommandUrlCallback(String userId) {
            super();
            this.userId = userId;
        }

        @Override
        public void onSuccess() {
            logDebug("[CommandUrlCallback] success");
            // Prefers the self info cached in AppSession; otherwise a temporary FriendManager
            // reads it, the result is cached (even if null), and the instance is closed.
            UserInfo selfInfo = AppSession.getInstance().getSelfInfo();
            if (selfInfo == null) {
                FriendManager f = new FriendManager();
                selfInfo = f.getSelfInfo();
                AppSession.getInstance().setSelfInfo(selfInfo);
                f.close();
            }
            // Without self info there is no chat account, so connection, sticker sync and
            // onCommandUrlLoaded are all skipped.
            if (selfInfo == null) {
                logDebug("[CommandUrlCallback] selfInfo is null");
            } else {
                String when = FriendManager.getWhenToConnect();
                logDebug("[CommandUrlCallback] whenToConnect=" + when);
                // Only the value "afterOpenningMessages" defers connecting; any other value
                // connects immediately.
                if (!when.equals("afterOpenningMessages")) {
                    startConnection(selfInfo.chatAccount, userId);
                }
                // Sticker sync and the loaded notification run whether or not the connection was
                // deferred.
                new StickerUserPackSync().startSync();
                AppSession.getInstance().onCommandUrlLoaded();
            }
        }

        @Override
        public void onFailure() {
            // A failure is only logged; nothing is retried here, and the later setup steps are
            // skipped.
            logDebug("[CommandUrlCallback] fail.");
        }
    }

    public static void init(BroadcastConfig config) {
        // A missing application aborts init before any state is touched; this message goes only to
        // Logcat, not through ULogUtility.
        if (config.application == null) {
            Log.d(TAG, "[init] context is null");
            return;
        }
        logDebug("[init] start \n" + config.toString());

        recordInitTime(config);
        setDomainUrl(config.domainUrl);
        setUrlAndList(config.searchUrl, config.messageTypes);
        setListBroadcastMessagesUrl(config.listBroadcastMessagesUrl);
        setHeartbeatOfBroadMessagesUrl(config.heartbeatOfBroadMessagesUrl);
        setQueryBroadcastMessagesUrl(config.queryBroadcastMessagesUrl);
        AppSession.getInstance().setVersion(config.version);
        AppSession.getInstance().setLocale(config.locale);
        AppSession.getInstance().setCountry(config.country);
        AppSession.getInstance().setNewInstalled(config.isNewInstalled, false);
        setUserId(config);
        setOptionalValue(config);
        AppSession.getInstance().setServerMode(config.serverMode);
        AppSession.getInstance().setDeveloperMode(config.enableDeveloperMode);

        // Null folder paths keep whatever folders AppSession already has.
        if (config.savePhotoFolderPath != null) {
            AppSession.getInstance().setSavePhotoFolderPath(config.savePhotoFolderPath);
        }
        if (config.saveVideoFolderPath != null) {
            AppSession.getInstance().setSaveVideoFolderPath(config.saveVideoFolderPath);
        }

        // With no token, command URLs are not loaded and CommandUrlCallback never runs, so no chat
        // connection starts from init. The remaining startup steps still run.
        if (isNotEmpty(config.token)) {
            logDebug("[init] start U module load API");
            // The load is started before the service launcher and chat engine below; this method
            // does not order the callback relative to them.
            FriendManager.loadCommandUrls(config.token, new CommandUrlCallback(config.token), config.needInit);
        }
        ServiceLauncher.getInstance().start();
        ChatEngine.getInstance().init();
        initApplication(config.application);
        // Runs last, after the chat engine and app helper are initialised, so queued packets reach
        // an initialised connector.
        translateNewMessages();
    }


    private static void translateNewMessages() {
        // Hand the packets of stored new messages to the chat connector
        new NewMessageTranslateTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This AsyncTask queries new messages and hands their packets to the chat connector.
     */
    public static class NewMessageTranslateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Renames the pooled thread, and the name stays on that thread after the task ends.
            Thread.currentThread().setName("Translate new message AsyncTask");
            Log.d("Translate new message", "start query new message");
            List<MessageObj> newMessages = MessageManager.getInstance().queryNewMessages();
            Log.d("Translate new message", "end query new message");
            if (null != newMessages) {
                Log.d("Translate new message", "new message size=" + newMessages.size());
                // Each stored message is parsed separately and handed over with the "(NEW)" tag,
                // one stanza list per message.
                for (MessageObj object : newMessages) {
                    Log.d("Translate new message", "new message string=" + object.getMessageString());
                    List<org.jivesoftware.smack.packet.Stanza> list = PacketParser.parse(object.getMessageString(), "");
                    Log.d("Translate new message", "start handle new packet");
                    ChatConnector.getInstance().handlePackets(list, "(NEW)", false);
                    Log.d("Translate new message", "end handle new packet");
                }
            } else {
                // A null query result is handled like an empty one: nothing is sent to the
                // connector.
                Log.d("Translate new message", "new message size=0");
            }
            return null;
        }
    }

}
