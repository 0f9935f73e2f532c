package com.torletro.you.chat;

import com.torletro.you.AppSession;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.utility.ULogUtility;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * The XMPP connection of the signed-in user (Smack over TCP). The chat server's host and port come
 * from the command settings (FriendManager); the account is "name@domain".
 */
public class ChatConnector {

    public interface ConnectCallback {
        void onConnected(boolean success);
    }

    private static final ChatConnector instance = new ChatConnector();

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
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setSendPresence(true)
                    .build();
            XMPPTCPConnection c = new XMPPTCPConnection(config);
            c.addAsyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza stanza) {
                    handlePackets(Collections.singletonList(stanza), "(LIVE)", true);
                }
            }, StanzaTypeFilter.MESSAGE);
            c.connect();
            c.login();
            connection = c;
            log("[connect] logged in as " + account);
            return true;
        } catch (Exception e) {
            log("[connect] failed: " + e);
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

    private static void log(String message) {
        ULogUtility.writeLog("XMPP", message);
    }
}
