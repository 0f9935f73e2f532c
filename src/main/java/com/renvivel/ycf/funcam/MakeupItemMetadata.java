package com.renvivel.ycf.funcam;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;

import org.json.JSONObject;

/**
 * One item of a makeup item metadata answer: the download of one entry of a fun sticker.
 */
public class MakeupItemMetadata extends DownloadInfo {

    /**
     * A malformed download URL fails as a ParseException, so the answer can skip the item.
     */
    public MakeupItemMetadata(JSONObject json) throws ParseException {
        super(checkUrl(json));
    }

    private static JSONObject checkUrl(JSONObject json) throws ParseException {
        try {
            new URI(json.optString("downloadURL"));
            return json;
        } catch (URISyntaxException e) {
            throw new ParseException(e.getMessage(), e.getIndex());
        }
    }
}
