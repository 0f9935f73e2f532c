package com.renvivel.ycf.database.more.notice;

import org.json.JSONObject;

import java.util.Date;

/**
 * One notice from the server, kept as its JSON in NoticeCache. Keys: tid, title, description,
 * date (milliseconds), actionname, actionurl.
 */
public class NoticeItem {
    private final JSONObject json;

    public NoticeItem(JSONObject json) {
        this.json = json;
    }

    public long getTid() {
        return json.optLong("tid");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public Date getDate() {
        return new Date(json.optLong("date"));
    }

    public String getActionName() {
        return json.optString("actionname");
    }

    public String getActionUrl() {
        return json.optString("actionurl");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
