package com.torletro.you.chat;

import com.torletro.you.AppSession;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.utility.ULogUtility;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.util.XmppStringUtils;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * The XMPP connection of the signed-in user (Smack over TCP). The chat server's host and port come
 * from the command settings (FriendManager); the account is "name@domain".
 */
public class ChatConnector {

    public interface ConnectCallback {
        void onConnected(boolean success);
    }

    private static final ChatConnector instance = new ChatConnector();
    /**
     * How long each step of connecting and logging in may wait for the server.
     */
    private static final long REPLY_TIMEOUT_MS = 20000;

    private volatile boolean enabled;
    private XMPPTCPConnection connection;

    public static ChatConnector getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized boolean isConnected() {
        return connection != null && connection.isAuthenticated();
    }

    /**
     * Connects in the background; skipped while disabled, or while connected unless forced.
     */
    public void connect(final String account, final String password, final boolean force, final ConnectCallback callback) {
        if (!enabled || account == null || account.isEmpty()) {
            log("[connect] skipped. enabled=" + enabled + " account=" + account);
            if (callback != null) callback.onConnected(false);
            return;
        }
        AppSession.TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = connectNow(account, password, force);
                if (callback != null) callback.onConnected(ok);
            }
        });
    }

    private synchronized boolean connectNow(String account, String password, boolean force) {
        if (isConnected() && !force) {
            return true;
        }
        disconnect();
        XMPPTCPConnection c = null;
        try {
            int at = account.indexOf('@');
            String name = at < 0 ? account : account.substring(0, at);
            String domain = at < 0 ? FriendManager.getChatHost() : account.substring(at + 1);
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(name, password)
                    .setServiceName(domain)
                    .setHost(FriendManager.getChatHost())
                    .setPort(FriendManager.getChatPort())
                    .setResource("umodule")
                    .setHostnameVerifier(new DomainVerifier())
                    .setSendPresence(true)
                    .build();
            c = new XMPPTCPConnection(config);
            c.setPacketReplyTimeout(REPLY_TIMEOUT_MS);
            c.addSyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza stanza) {
                    handlePackets(Collections.singletonList(stanza), "(LIVE)", true);
                }
            }, StanzaTypeFilter.MESSAGE);
            c.connect();
            c.login();
            connection = c;
            log("[connect] logged in as " + account);
            try {
                joinRooms(new FriendManager().listGroups());
            } catch (Exception e) {
                log("[connect] no rooms: " + e);
            }
            return true;
        } catch (Exception e) {
            log("[connect] failed: " + e);
            // A half-open connection (no answer to a sign-in step) is closed, not left running.
            if (c != null) c.disconnect();
            return false;
        }
    }

    public synchronized void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Enters the rooms of the groups the user joined.
     */
    public void joinRooms(List<Group> groups) {
        for (Group group : groups) {
            if ("Circle".equals(group.groupType) && "APPROVED".equals(group.status)) joinRoom(group.jid);
        }
    }

    /**
     * Enters a group's room (XEP-0045) under the user's name, once a connection, so that the
     * room's messages reach the user; the room sends those missed since.
     */
    public synchronized void joinRoom(String roomJid) {
        if (!isConnected()) {
            return;
        }
        MultiUserChat room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid);
        try {
            if (!room.isJoined()) {
                room.join(XmppStringUtils.parseLocalpart(connection.getUser()));
            }
        } catch (Exception e) {
            log("[joinRoom] " + roomJid + " failed: " + e);
        }
    }

    /**
     * Sends a stanza; false when there is no connection.
     */
    public synchronized boolean send(Stanza stanza) {
        if (!isConnected()) {
            return false;
        }
        try {
            connection.sendStanza(stanza);
            return true;
        } catch (Exception e) {
            log("[send] failed: " + e);
            return false;
        }
    }

    /**
     * Hands received (or stored, tagged "(NEW)") message stanzas to the chat engine.
     */
    public void handlePackets(List<Stanza> packets, String tag, boolean live) {
        for (Stanza stanza : packets) {
            log(tag + " " + stanza.toXML());
            if (stanza instanceof Message) {
                ChatEngine.getInstance().onMessage((Message) stanza, live);
            }
        }
    }

    /**
     * Accepts the TLS peer when its certificate names the chat domain (a DNS entry of its
     * alternative names, or else its common name).
     */
    public static class DomainVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String domain, SSLSession session) {
            try {
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                Collection<List<?>> names = cert.getSubjectAlternativeNames();
                if (names != null) {
                    for (List<?> name : names) {
                        if (Integer.valueOf(2).equals(name.get(0)) && domain.equalsIgnoreCase(String.valueOf(name.get(1)))) {
                            return true;
                        }
                    }
                    return false;
                }
                return hasCommonName(cert.getSubjectX500Principal().getName(), domain);
            } catch (Exception e) {
                return false;
            }
        }

        private static boolean hasCommonName(String dn, String domain) {
            StringBuilder part = new StringBuilder();
            for (int i = 0; i <= dn.length(); i++) {
                char ch = i < dn.length() ? dn.charAt(i) : ',';
                if (ch == '\\' && i + 1 < dn.length()) {
                    part.append(ch).append(dn.charAt(++i));
                } else if (ch == ',' || ch == '+') {
                    if (part.toString().equalsIgnoreCase("CN=" + domain)) return true;
                    part.setLength(0);
                } else {
                    part.append(ch);
                }
            }
            return false;
        }
    }

    private static void log(String message) {
        ULogUtility.writeLog("XMPP", message);
    }
}
