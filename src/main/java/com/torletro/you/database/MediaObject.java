package com.torletro.you.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A media item (photo, video, voice) of a chat album on the server, with its local file.
 */
public class MediaObject {

    public static class MediaFile {
        public String localPath;
        public String url;
        /**
         * Where the file itself is fetched; the same as url unless the server gives another.
         */
        public String downloadUrl;

        public MediaFile(String localPath, String url) {
            this.localPath = localPath;
            this.url = url;
            this.downloadUrl = url;
        }
    }

    private long mediaId;
    private String albumId;
    private String mediaType;
    private Date createdTime = new Date();
    private int width;
    private int height;
    private MediaFile mediaFile;
    private MediaFile thumbnailFile;

    public MediaObject(long mediaId, String albumId, String mediaType, String localPath, String url, String thumbnailUrl) {
        this.mediaId = mediaId;
        this.albumId = albumId;
        this.mediaType = mediaType;
        this.mediaFile = new MediaFile(localPath, url);
        this.thumbnailFile = new MediaFile(null, thumbnailUrl);
    }

    public MediaObject(JSONObject o) throws JSONException {
        this(o.getLong("mediaId"), o.optString("albumId"), o.optString("mediaType"), o.optString("localPath", null),
                o.optString("url", null), o.optString("thumbnailUrl", null));
        createdTime = new Date(o.optLong("createdTime", createdTime.getTime()));
        width = o.optInt("width");
        height = o.optInt("height");
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("mediaId", mediaId);
            o.put("albumId", albumId);
            o.put("mediaType", mediaType);
            o.put("localPath", mediaFile.localPath);
            o.put("url", mediaFile.url);
            o.put("thumbnailUrl", thumbnailFile.url);
            o.put("createdTime", createdTime.getTime());
            o.put("width", width);
            o.put("height", height);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /**
     * A copy of this media under another album and media id, as the server's copyMedia made it.
     */
    public MediaObject copyTo(String albumId, long mediaId, boolean keepTime) {
        MediaObject copy = new MediaObject(mediaId, albumId, mediaType, mediaFile.localPath, mediaFile.url, thumbnailFile.url);
        copy.createdTime = keepTime ? createdTime : new Date();
        copy.width = width;
        copy.height = height;
        return copy;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public MediaFile getOriginal() {
        return mediaFile;
    }

    public MediaFile getThumbnail() {
        return thumbnailFile;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
