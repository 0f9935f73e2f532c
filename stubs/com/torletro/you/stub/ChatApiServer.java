/*
 * Replacement for the chat module's HTTP API (its broadcast/upload server), which can't be had. A
 * small HTTP server on 127.0.0.1 that answers the module's form POSTs to {base}/{group}/{name}.action:
 * command settings and the user's chat profile (init/getCommandUrls), rooms (group/*), people search
 * (friend/search), sticker packs (sticker/*), the three-step media upload (media/uploadMedia, PUT of
 * each file or part with its MD5 as ETag, then the complete URL, which joins the parts) and media
 * copies (media/copyMedia). Its users are the beauty-circle accounts: a token it does not know yet
 * is checked with the beauty-circle API (user/userInfo), and the account it names gets a chat user
 * (its id and name) and an account on the ChatXmppServer started beside this server. A room is made
 * only with known users; a group's ("Circle") room is a members-only room on the XMPP server, and
 * the first photo completed into a group's album becomes its avatarUrl (the album's cover).
 */
package com.torletro.you.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ChatApiServer {

    public static final String DOMAIN = "chat.example";

    public static class User {
        public final String token;
        public final long userId;
        public final String name;

        User(String token, long userId, String name) {
            this.token = token;
            this.userId = userId;
            this.name = name;
        }

        public String jid() {
            return name + "@" + DOMAIN;
        }
    }

    private final HttpServer http;
    /**
     * The beauty-circle API's base URL, which vouches for the tokens.
     */
    private final String accountsUrl;
    public final ChatXmppServer xmpp;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Long, JSONObject> groups = new LinkedHashMap<>();
    private final Map<Long, List<Long>> members = new LinkedHashMap<>();
    /**
     * Per room, the status each invited member gave ("PENDING" until approved or declined).
     */
    private final Map<Long, Map<Long, String>> answers = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<Long, JSONObject> media = new LinkedHashMap<>();
    /**
     * Per upload session (uploadMedia), its media type and number of parts.
     */
    private final Map<Long, JSONObject> sessions = new LinkedHashMap<>();
    private final List<JSONObject> packs = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);
    /**
     * The next PUT to a URL ending with this text fails once with HTTP 500 (to try a resumed upload).
     */
    public volatile String failPut;
    /**
     * PUTs to URLs ending with this text are stored and answered 200 without an ETag header.
     */
    public volatile String noETag;

    public ChatApiServer(int port, String accountsUrl) throws Exception {
        this.accountsUrl = accountsUrl;
        xmpp = new ChatXmppServer(DOMAIN, 0);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        xmpp.stop();
    }

    /**
     * The chat user of a beauty-circle token, made on its first use (as a sign-in of the user's
     * app makes it); null when the beauty circle does not know the token.
     */
    public synchronized User user(String token) throws Exception {
        if (token == null || users.containsKey(token)) return users.get(token);
        HttpURLConnection conn = (HttpURLConnection) new URL(accountsUrl + "v5.7/user/userInfo.action?token="
                + URLEncoder.encode(token, "UTF-8")).openConnection();
        if (conn.getResponseCode() != 200) return null;
        JSONObject info = new JSONObject(new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8));
        User u = new User(token, info.getLong("id"), info.getString("displayName"));
        users.put(token, u);
        xmpp.addAccount(u.name, token);
        return u;
    }

    private User byId(long userId) {
        for (User u : users.values()) if (u.userId == userId) return u;
        return null;
    }

    public synchronized void addPack(long packId, String name, int order, boolean visible) throws JSONException {
        packs.add(new JSONObject().put("packId", packId).put("PackName", name).put("order", order).put("isVisible", visible)
                .put("iconUrl", baseUrl() + "/files/pack" + packId));
    }

    /**
     * How many files were uploaded (PUT) so far.
     */
    public synchronized int fileCount() {
        return files.size();
    }

    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    public synchronized JSONObject media(long mediaId) {
        return media.get(mediaId);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        int code = 200;
        String answer;
        try {
            synchronized (this) {
                if ("PUT".equals(ex.getRequestMethod())) {
                    if (failPut != null && path.endsWith(failPut)) {
                        failPut = null;
                        code = 500;
                        answer = "";
                    } else {
                        String key = path.substring(path.lastIndexOf('/') + 1);
                        files.put(key, body);
                        if (noETag == null || !path.endsWith(noETag)) ex.getResponseHeaders().add("ETag", md5(body));
                        answer = "";
                    }
                } else if (path.startsWith("/files/")) {
                    byte[] data = files.get(path.substring(7));
                    if (data == null) data = new byte[0];
                    ex.sendResponseHeaders(200, data.length);
                    ex.getResponseBody().write(data);
                    ex.close();
                    return;
                } else {
                    Map<String, List<String>> form = parseForm(new String(body, StandardCharsets.UTF_8));
                    answer = api(path.replace(".action", ""), form).toString();
                }
            }
        } catch (IllegalArgumentException e) {
            code = 403;
            answer = new JSONObject().toString();
        } catch (Exception e) {
            code = 400;
            answer = "";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private User user(Map<String, List<String>> form) throws Exception {
        User u = user(first(form, "token"));
        if (u == null) throw new IllegalArgumentException("unknown token");
        return u;
    }

    private JSONObject api(String path, Map<String, List<String>> form) throws Exception {
        switch (path) {
            case "/init/getCommandUrls": {
                User u = user(form);
                return new JSONObject().put("whenToConnect", "onInit").put("maxParticipants", 50)
                        .put("serverTime", System.currentTimeMillis()).put("chatHost", "127.0.0.1").put("chatPort", xmpp.port)
                        .put("self", new JSONObject().put("userId", u.userId).put("displayName", u.name).put("avatar", "")
                                .put("chatAccount", u.jid()).put("chatToken", u.token));
            }
            case "/user/updateLanguage":
                user(form);
                return new JSONObject();
            case "/group/createGroup": {
                User u = user(form);
                List<Long> memberIds = new ArrayList<>();
                memberIds.add(u.userId);
                List<String> jids = new ArrayList<>();
                jids.add(u.jid());
                for (String id : form.get("userId")) {
                    User member = byId(Long.parseLong(id));
                    if (member == null) throw new IllegalArgumentException("unknown user " + id);
                    memberIds.add(member.userId);
                    jids.add(member.jid());
                }
                long groupId = ids.incrementAndGet();
                JSONObject g = new JSONObject().put("groupId", groupId).put("chatId", groupId).put("albumId", "album" + groupId)
                        .put("groupType", first(form, "groupType")).put("status", "APPROVED")
                        .put("displayName", form.containsKey("name") ? first(form, "name") : "").put("memberCount", memberIds.size());
                groups.put(groupId, g);
                members.put(groupId, memberIds);
                Map<Long, String> pending = new LinkedHashMap<>();
                for (long id : memberIds) if (id != u.userId) pending.put(id, "PENDING");
                answers.put(groupId, pending);
                if (!"Dual".equals(g.getString("groupType"))) xmpp.createRoom(view(g, u).getString("jid"), jids);
                return view(g, u);
            }
            case "/group/queryGroups": {
                User u = user(form);
                // One room by its id, or without an id all the user's rooms.
                JSONArray arr = new JSONArray();
                String groupId = first(form, "groupId");
                for (JSONObject g : groups.values()) {
                    if ((groupId == null || groupId.equals(String.valueOf(g.getLong("groupId")))) && members.get(g.getLong("groupId")).contains(u.userId)) {
                        arr.put(view(g, u));
                    }
                }
                return new JSONObject().put("groups", arr);
            }
            case "/group/approve":
            case "/group/decline":
            case "/group/declineAndBlock": {
                User u = user(form);
                JSONObject g = groups.get(Long.parseLong(first(form, "groupId")));
                answers.get(g.getLong("groupId")).put(u.userId, path.endsWith("approve") ? "APPROVED" : "DECLINED");
                return view(g, u);
            }
            case "/friend/search": {
                User self = user(form);
                String q = first(form, "query").toLowerCase();
                int offset = Integer.parseInt(first(form, "offset"));
                int limit = Integer.parseInt(first(form, "limit"));
                JSONArray arr = new JSONArray();
                int i = 0;
                for (User u : users.values()) {
                    if (u != self && u.name.toLowerCase().contains(q) && i++ >= offset && arr.length() < limit) {
                        arr.put(new JSONObject().put("userId", u.userId).put("jid", u.jid()).put("displayName", u.name).put("avatar", ""));
                    }
                }
                return new JSONObject().put("results", arr);
            }
            case "/sticker/queryUserPackList": {
                user(form);
                int page = Integer.parseInt(first(form, "pageIndex"));
                int size = Integer.parseInt(first(form, "pageSize"));
                JSONArray arr = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(packs.size(), page * size); i++) arr.put(packs.get(i));
                return new JSONObject().put("packs", arr);
            }
            case "/sticker/queryPackInfo": {
                user(form);
                JSONArray arr = new JSONArray();
                for (String id : form.get("packId")) {
                    for (JSONObject p : packs) if (p.getLong("packId") == Long.parseLong(id)) arr.put(p);
                }
                return new JSONObject().put("packs", arr);
            }
            case "/media/uploadMedia": {
                user(form);
                long session = ids.incrementAndGet();
                String put = baseUrl() + "/put/" + session;
                int parts = form.containsKey("partAmount") ? Math.max(1, Integer.parseInt(first(form, "partAmount"))) : 1;
                JSONObject original = new JSONObject();
                for (int i = 1; i <= parts; i++) original.put(String.valueOf(i), put + (parts > 1 ? "_o" + i : "_o"));
                sessions.put(session, new JSONObject().put("mediaType", first(form, "mediaType")).put("parts", parts)
                        .put("albumId", first(form, "albumId")));
                return new JSONObject().put("thumbnail", new JSONObject().put("1", put + "_s"))
                        .put("original", original)
                        .put("complete", baseUrl() + "/media/complete/" + session)
                        .put("timeout", System.currentTimeMillis() / 1000 + 3600);
            }
            case "/media/copyMedia": {
                user(form);
                JSONObject copies = new JSONObject();
                for (String id : form.get("mediaId")) {
                    JSONObject m = media.get(Long.parseLong(id));
                    if (m == null) continue;
                    long copy = ids.incrementAndGet();
                    media.put(copy, new JSONObject(m.toString()).put("mediaId", copy).put("albumId", first(form, "albumId")));
                    copies.put(id, copy);
                }
                return copies;
            }
            default:
                if (path.startsWith("/media/complete/")) {
                    user(form);
                    long session = Long.parseLong(path.substring("/media/complete/".length()));
                    JSONObject m = media.get(session);
                    if (m == null) {
                        JSONObject upload = sessions.get(session);
                        int parts = upload.getInt("parts");
                        if (parts > 1) {
                            // A chunked upload: its parts are joined, in order, into the original.
                            ByteArrayOutputStream joined = new ByteArrayOutputStream();
                            for (int i = 1; i <= parts; i++) joined.write(files.remove(session + "_o" + i));
                            files.put(session + "_o", joined.toByteArray());
                        }
                        m = new JSONObject().put("mediaId", session).put("mediaType", upload.optString("mediaType", "Photo"))
                                .put("thumbnail", new JSONObject().put("url", baseUrl() + "/files/" + session + "_s"))
                                .put("original", new JSONObject().put("url", baseUrl() + "/files/" + session + "_o"));
                        media.put(session, m);
                        for (JSONObject g : groups.values()) {
                            if (g.getString("albumId").equals(upload.optString("albumId")) && !"Dual".equals(g.getString("groupType"))
                                    && !g.has("avatarUrl")) {
                                g.put("avatarUrl", m.getJSONObject("original").getString("url"));
                            }
                        }
                    }
                    if (form.containsKey("description")) m.put("description", first(form, "description"));
                    return new JSONObject().put("result", m);
                }
                throw new IllegalStateException("no api " + path);
        }
    }

    /**
     * The room as the asking user sees it: a one-to-one room's jid is the other user.
     */
    private JSONObject view(JSONObject g, User viewer) throws JSONException {
        JSONObject v = new JSONObject(g.toString());
        String answer = answers.get(g.getLong("groupId")).get(viewer.userId);
        if (answer != null) v.put("status", answer);
        if ("Dual".equals(g.getString("groupType"))) {
            for (long id : members.get(g.getLong("groupId"))) {
                if (id != viewer.userId) {
                    for (User u : users.values()) {
                        if (u.userId == id) {
                            v.put("jid", u.jid());
                            if (v.getString("displayName").isEmpty()) v.put("displayName", u.name);
                        }
                    }
                }
            }
        } else {
            v.put("jid", "room" + g.getLong("groupId") + "@conference." + DOMAIN);
        }
        return v;
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> v = form.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static Map<String, List<String>> parseForm(String s) throws IOException {
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
