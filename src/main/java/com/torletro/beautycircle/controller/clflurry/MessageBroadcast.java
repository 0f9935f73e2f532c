/*
 * Sends a broadcast-message event that combines the given ids with
 * NotificationSubPageViewEvent.source and AccountManager.getLanguage(), both read at construction,
 * plus a fixed version.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class MessageBroadcast extends AnalyticsEvent {
    public MessageBroadcast(String initialId, String messageId) {
        super("BCX_Message_Broadcast");
        Map<String, String> parameters = new HashMap();
        parameters.put("source", NotificationSubPageViewEvent.source);
        parameters.put("initial_id", initialId);
        parameters.put("language", AccountManager.getLanguage());
        parameters.put("message_id", messageId);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}
