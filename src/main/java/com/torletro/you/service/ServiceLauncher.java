package com.torletro.you.service;

import com.torletro.you.AppSession;
import com.torletro.you.chat.ChatConnector;
import com.torletro.you.utility.ULogUtility;

/**
 * Marks the module's background part as started, once per process, and logs the state it starts
 * in; the chat connection itself is opened by UmoduleController once the command URLs are loaded.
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
