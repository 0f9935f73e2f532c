/*
 * Sends form-encoded POST requests to the chat server and gives back the HTTP status and body as
 * strings, with "-1" marking a request that got no answer. Settings such as the domain, chat host
 * and port, participant limit and server clock offset live in static fields shared by all
 * instances. setDomainUrl must run before any call, because callApi prefixes each path with the
 * domain; loadCommandUrls fills the rest. Blocking methods build their parameters around the
 * session token, call callApi and save parsed rows locally. The asynchronous methods run on
 * AppSession.TASK_EXECUTOR and answer on that thread.
 */
package com.torletro.you.friends;

import android.content.Context;
import android.util.Pair;

import com.torletro.you.AppSession;
import com.torletro.you.MessageManager;
import com.torletro.you.database.Group;
import com.torletro.you.utility.ULogUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the chat server's HTTP API: each call is a form POST to
 * {domainUrl}/{group}/{name}.action and answers JSON. Also keeps the command URLs and settings that
 * the server hands out at init.
 */
public class FriendManager {

    public static final String GROUP_SEARCH = "search";
    public static final String GROUP_BROADCAST = "broadcast";
    public static final String KEY_SEARCH = "search";
    public static final String KEY_LIST_BROADCAST_MESSAGES = "listBroadcastMessages";
    public static final String KEY_HEARTBEAT_OF_BROAD_MESSAGES = "heartbeatOfBroadMessages";
    public static final String KEY_QUERY_BROADCAST_MESSAGES = "queryBroadcastMessages";

    public static List<String> typeList;

    /**
     * Empty until setDomainUrl runs. While it is empty, callApi builds a URL like
     * "/group/name.action" with no protocol, so the URL constructor throws and post answers "-1".
     */
    private static String domainUrl = "";
    /**
     * Keyed "group.key": setUrl("broadcast", "listBroadcastMessages", u) stores u under
     * "broadcast.listBroadcastMessages". getUrl returns null for a pair that was never set.
     */
    private static final Map<String, String> urls = new HashMap<>();
    private static String whenToConnect = "";
    /**
     * Defaults used until loadCommandUrls reads the server's values. A server answer that omits a
     * key keeps the current value.
     */
    private static int maxParticipants = 50;
    /**
     * Server time minus device time, in milliseconds. It stays 0 until an init answer carries
     * serverTime.
     */
    private static long serverTimeOffset;
    private static String chatHost = "";
    private static int chatPort = 5222;

    public interface CommandCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * The answer of sendRequest: the token, the api ("group.name"), the HTTP code and the body.
     */
    public interface ResponseListener {
        void onResponse(String token, String api, String statusCode, String result);
    }

    /**
     * The answer of sendPostRequest: the URL, the body, the HTTP code (null when the server
     * could not be reached) and the body again as the message.
     */
    public interface ResultCallback {
        void onResult(String requestUrl, String result, String errorCode, String message);
    }

    public FriendManager() {
    }

    public FriendManager(Context context) {
    }

    public static void setDomainUrl(String url) {
        // Null becomes empty, so later concatenation never puts the text "null" in front of a
        // path.
        domainUrl = url == null ? "" : url;
    }

    public static String getDomainUrl() {
        return domainUrl;
    }

    public static void setUrl(String group, String key, String url) {
        urls.put(group + "." + key, url);
    }

    public static String getUrl(String group, String key) {
        return urls.get(group + "." + key);
    }

    public static String getWhenToConnect() {
        return whenToConnect;
    }

    /**
     * The XMPP server, as the command settings name it.
     */
    public static String getChatHost() {
        return chatHost;
    }

    public static int getChatPort() {
        return chatPort;
    }

    public static int getMaxParticipants() {
        return maxParticipants;
    }

    /**
     * The device clock corrected by the offset to the server's clock at init.
     */
    public static long getServerTime() {
        // If the server was 1500 ms ahead at init, the offset is 1500 and every reading adds it.
        // The offset is only set at init, so later changes to the device clock shift the result.
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /**
     * Loads the command settings and the user's chat profile in the background; the callback runs
     * there too.
     */
    public static void loadCommandUrls(final String token, final CommandCallback callback, final boolean needInit) {
        AppSession.TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<RequestParam> params = new ArrayList<>();
                params.add(new RequestParam("token", token));
                params.add(new RequestParam("needInit", String.valueOf(needInit)));
                Pair<String, String> result = new FriendManager().callApi("init", "getCommandUrls", params);
                try {
                    // Checked inside the try, so a bad status, an unparsable body and a bad self
                    // profile all end in one log line and a call to onFailure.
                    if (!"200".equals(result.first)) {
                        throw new IllegalStateException("code " + result.first);
                    }
                    JSONObject o = new JSONObject(result.second);
                    // whenToConnect falls back to empty, while the other settings fall back to
                    // their current values. A second init without those keys therefore keeps the
                    // earlier host and port.
                    whenToConnect = o.optString("whenToConnect", "");
                    maxParticipants = o.optInt("maxParticipants", maxParticipants);
                    chatHost = o.optString("chatHost", chatHost);
                    chatPort = o.optInt("chatPort", chatPort);
                    if (o.has("serverTime")) {
                        // Measured after the answer arrives, so the offset includes the request's
                        // transit time.
                        serverTimeOffset = o.getLong("serverTime") - System.currentTimeMillis();
                    }
                    if (o.has("self")) {
                        AppSession.getInstance().saveSelfInfo(new UserInfo(o.getJSONObject("self")));
                    }
                } catch (Exception e) {
                    ULogUtility.writeLog("Umodule", "[loadCommandUrls] " + e);
                    callback.onFailure();
                    return;
                }
                // Runs outside the try, so an exception thrown by onSuccess itself is not caught
                // and does not lead to onFailure.
                callback.onSuccess();
            }
        });
    }

    public static void updateLanguage(final FriendManager messenger, final String userId, final CommandCallback callback) {
        AppSession.TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<RequestParam> params = new ArrayList<>();
                // The token parameter is filled from the userId argument.
                params.add(new RequestParam("token", userId));
                params.add(new RequestParam("language", AppSession.getInstance().getLanguageCode()));
                Pair<String, String> result = messenger.callApi("user", "updateLanguage", params);
                if ("200".equals(result.first)) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Removes the module's stored media and its cached settings.
     */
    public static void cleanFiles() {
        // Only urls and whenToConnect are reset; the domain, host, port, limit and offset keep
        // their values.
        urls.clear();
        whenToConnect = "";
        File dir = AppSession.getInstance().getMediaFolder();
        deleteTree(dir);
    }

    /**
     * Depth first: children are deleted before their folder, since File.delete removes only empty
     * directories. listFiles returns null for a plain file or an unreadable folder, which ends the
     * recursion. The result of delete is ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    public UserInfo getSelfInfo() {
        return AppSession.getInstance().loadSelfInfo();
    }

    public void close() {
    }

    public void release() {
    }

    /**
     * Calls the api in the background and answers the listener there; false when nothing was sent.
     */
    public boolean sendRequest(final String group, final String name, final List<RequestParam> params, final ResponseListener listener) {
        AppSession.TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Pair<String, String> result = callApi(group, name, params);
                // The token reported to the listener is the last "token" parameter, or null when
                // none was sent.
                String token = null;
                for (RequestParam p : params) {
                    if ("token".equals(p.name)) token = p.value;
                }
                // A "-1" from post becomes a null status code, so the listener can tell a missing
                // answer from an HTTP error.
                listener.onResponse(token, group + "." + name, "-1".equals(result.first) ? null : result.first, result.second);
            }
        });
        // Always true, because the work is only queued at this point.
        return true;
    }

    /**
     * Posts the form to a URL the server handed out, in the background.
     */
    public void sendPostRequest(final String url, final List<RequestParam> params, final ResultCallback callback) {
        AppSession.TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Pair<String, String> result = post(url, params);
                // The body fills both the result and the message arguments.
                callback.onResult(url, result.second, "-1".equals(result.first) ? null : result.first, result.second);
            }
        });
    }

    /**
     * Blocking call; gives the HTTP code (or "-1" when the server can't be reached) and the body.
     */
    public Pair<String, String> callApi(String group, String name, List<RequestParam> params) {
        // A domain {domain} with group "group" and name "queryGroups" gives
        // "{domain}/group/queryGroups.action".
        return post(domainUrl + "/" + group + "/" + name + ".action", params);
    }

    private Pair<String, String> post(String url, List<RequestParam> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (RequestParam p : params) {
                // Parameters are joined in list order with '&', and repeated names stay repeated,
                // as in userId=1&userId=2. A null value is sent as an empty string.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(p.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.value == null ? "" : p.value, "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Ten seconds to connect and twenty to read. A timeout throws and so ends as "-1".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Codes of 400 and above read the error stream, which can be null. In that case the
            // body is empty but the code is still returned.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                // Copies the stream in 4096-byte chunks until read reports no more bytes.
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                in.close();
            }
            return new Pair<>(String.valueOf(code), buf.toString("UTF-8"));
        } catch (Exception e) {
            ULogUtility.writeLog("Umodule", "[callApi] " + url + " " + e);
            // Any failure, from encoding to a timeout, is logged with the URL and becomes ("-1",
            // ""), so the caller cannot tell the cause.
            return new Pair<>("-1", "");
        } finally {
            // Disconnect runs on both paths, after the body has been fully read.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Creates a chat room with the given users; blocking. The room is stored locally.
     */
    public Group createGroup(List<Long> userIds, String name, String groupType) {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", AppSession.getInstance().getToken()));
        // One userId parameter per member, in list order.
        for (Long id : userIds) {
            params.add(new RequestParam("userId", String.valueOf(id)));
        }
        // A null name leaves the parameter out entirely, unlike the empty value post would send
        // for a null.
        if (name != null) params.add(new RequestParam("name", name));
        params.add(new RequestParam("groupType", groupType));
        Pair<String, String> result = callApi("group", "createGroup", params);
        // A non-200 answer and a body that does not parse into a Group both give null, so callers
        // cannot tell them apart.
        if (!"200".equals(result.first)) {
            return null;
        }
        try {
            Group group = new Group(new JSONObject(result.second));
            MessageManager.groups().save(group);
            return group;
        } catch (Exception e) {
            return null;
        }
    }

    public List<Group> queryGroups(long groupId) throws Exception {
        return queryGroups(String.valueOf(groupId));
    }

    /**
     * All the user's rooms, the invitations not yet answered among them; blocking.
     */
    public List<Group> listGroups() throws Exception {
        // The cast selects the String overload. A null id leaves out the groupId parameter, so the
        // request asks for every room.
        return queryGroups((String) null);
    }

    private List<Group> queryGroups(String groupId) throws Exception {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", AppSession.getInstance().getToken()));
        // With an id, the answer is still read as a "groups" array.
        if (groupId != null) params.add(new RequestParam("groupId", groupId));
        Pair<String, String> result = callApi("group", "queryGroups", params);
        if (!"200".equals(result.first)) {
            throw new IllegalStateException("code " + result.first);
        }
        JSONArray arr = new JSONObject(result.second).getJSONArray("groups");
        List<Group> groups = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Group g = new Group(arr.getJSONObject(i));
            // Each room is saved as it is parsed. A failure midway throws after the earlier rooms
            // have been saved.
            MessageManager.groups().save(g);
            groups.add(g);
        }
        return groups;
    }

    public List<Friend> searchFriends(String query, int offset, int limit) {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", AppSession.getInstance().getToken()));
        params.add(new RequestParam("query", query));
        params.add(new RequestParam("offset", String.valueOf(offset)));
        params.add(new RequestParam("limit", String.valueOf(limit)));
        Pair<String, String> result = callApi("friend", "search", params);
        List<Friend> friends = new ArrayList<>();
        // Unlike the room queries, a failed search returns null instead of throwing. A 200 answer
        // with an empty results array gives an empty list.
        if (!"200".equals(result.first)) {
            return null;
        }
        try {
            JSONArray arr = new JSONObject(result.second).getJSONArray("results");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Missing fields take the opt defaults. Each friend is saved before it is added,
                // so a parse failure after some rows leaves those rows saved while null is
                // returned.
                Friend f = new Friend(0, o.optLong("userId"), o.optString("jid"), o.optString("displayName"),
                        o.optString("avatar"), o.optBoolean("isBlocked"), o.optBoolean("isFollowing"));
                MessageManager.friends().save(f);
                friends.add(f);
            }
        } catch (Exception e) {
            return null;
        }
        return friends;
    }
}
