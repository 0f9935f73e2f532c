package com.torletro.you.utility;

import com.torletro.you.database.MediaObject;

import org.json.JSONObject;

/**
 * Reads the media the server stored at the end of an upload:
 * {"mediaId":..,"mediaType":..,"original":{"url":..},"thumbnail":{"url":..}}.
 */
public class MediaObjectParser {

    /**
     * The media, or null when the answer lacks its id.
     */
    public static MediaObject parse(String albumId, JSONObject result) {
        if (result == null || !result.has("mediaId")) {
            return null;
        }
        JSONObject original = result.optJSONObject("original");
        JSONObject thumbnail = result.optJSONObject("thumbnail");
        return new MediaObject(result.optLong("mediaId"), albumId, result.optString("mediaType"), null,
                original != null ? original.optString("url", null) : null,
                thumbnail != null ? thumbnail.optString("url", null) : null);
    }
}
