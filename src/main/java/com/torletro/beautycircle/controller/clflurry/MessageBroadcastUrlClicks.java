/*
 * Sends a URL-click event for a broadcast message with the same keys as MessageBroadcast: the two
 * ids, the shared notification source, the current language read at construction, and a fixed
 * version.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class MessageBroadcastUrlClicks extends AnalyticsEvent {
    public MessageBroadcastUrlClicks(String initialId, String messageId) {
        super("BCX_Message_Broadcast_Url_Clicks");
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
