package com.torletro.you.utility;

import org.json.JSONObject;

/**
 * Reads the fields of a room's last-message summary (see ChatListHandler.toLastMessage).
 */
public class MessageUtility {

    /**
     * The field as text; "" when the summary or the field is missing.
     */
    public static String getField(String lastMessage, String field) {
        try {
            return new JSONObject(lastMessage).optString(field, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A room whose summary has no message type yet (only created) shows no time.
     */
    public static boolean shouldHideTime(String lastMessage) {
        return getField(lastMessage, "type").isEmpty() || "None".equals(getField(lastMessage, "type"));
    }
}
