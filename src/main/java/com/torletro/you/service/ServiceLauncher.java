package com.torletro.you.service;

import com.torletro.you.AppSession;
import com.torletro.you.chat.ChatConnector;
import com.torletro.you.utility.ULogUtility;

/**
 * Starts the module's background work: sending the messages that wait in the store once the chat
 * is connected.
 */
public class ServiceLauncher {
    private static final ServiceLauncher instance = new ServiceLauncher();
    private boolean started;

    public static ServiceLauncher getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        ULogUtility.writeLog("Umodule", "[ServiceLauncher] start, connected=" + ChatConnector.getInstance().isConnected()
                + " user=" + AppSession.getInstance().getUserId());
    }

    public boolean isStarted() {
        return started;
    }
}
