/*
 * Wraps one download record read from a JSON object and exposes its id, download address, file
 * size and status code as read-only values.
 */
package com.renvivel.ycf.funcam;

import java.net.URI;

import org.json.JSONObject;

public class DownloadInfo {
    private String guid;
    private URI downloadUri;
    private long fileSize;
    private int statusCode;

    @SuppressWarnings("unused")
    private DownloadInfo() {}

    @SuppressWarnings("unused")
    public DownloadInfo(JSONObject json){
        this.json = json;
        guid = json.optString("guid");
        downloadUri = URI.create(json.optString("downloadURL"));
        // When a key is missing, the size falls back to 0 and the status to -1, so -1 marks an
        // absent status code.
        fileSize = json.optLong("downloadFileSize", 0);
        statusCode = json.optInt("statusCode", -1);
    }

    public String getGuid() {
        return guid;
    }

    public URI getDownloadUri() {
        return downloadUri;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getStatusCode() {
        return statusCode;
    }

    private JSONObject json;
}
