/*
 * Holds the fields of a picked video, including a trim range in the same unit as duration. It
 * turns them into a JSON string and reads them back from one with the same keys. isValid and
 * needsTranscode check the file before it is used.
 */
package com.torletro.you.pages.photoimport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A picked video: its file, thumbnail, title, length (ms) and size, with an optional trim range.
 */
public class VideoItem {
    private String tag;
    private long id;
    private String path;
    private String thumbnailPath;
    private String title;
    private long duration;
    private boolean selected;
    private int width;
    private int height;
    private long startTime;
    private long endTime;

    public VideoItem(String tag, long id, String path, String thumbnailPath, String title, long duration, boolean selected, int width, int height) {
        this.tag = tag;
        this.id = id;
        this.path = path;
        this.thumbnailPath = thumbnailPath;
        this.title = title;
        this.duration = duration;
        this.selected = selected;
        this.width = width;
        this.height = height;
        // The trim range starts as the whole video: startTime stays 0 and endTime is the full
        // length.
        this.endTime = duration;
    }

    public VideoItem(JSONObject o) throws JSONException {
        this(o.optString("tag"), o.getLong("id"), o.optString("path"), o.optString("thumbnailPath"), o.optString("title"),
                o.optLong("duration"), o.optBoolean("selected"), o.optInt("width"), o.optInt("height"));
        startTime = o.optLong("startTime");
        // An item saved without endTime is given the full length, as the main constructor does.
        endTime = o.optLong("endTime", duration);
    }

    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            o.put("tag", tag).put("id", id).put("path", path).put("thumbnailPath", thumbnailPath).put("title", title)
                    .put("duration", duration).put("selected", selected).put("width", width).put("height", height)
                    .put("startTime", startTime).put("endTime", endTime);
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    public boolean isValid() {
        // An item fails the check when its file is gone or its length is 0 or less;
        // VideoItemLoader leaves the length at 0 when it can't read the metadata.
        return path != null && new File(path).exists() && duration > 0;
    }

    /**
     * Only MP4 plays everywhere; other containers are converted before upload.
     */
    public boolean needsTranscode() {
        // Lowercases with Locale.US so the check does not depend on the device's language. For
        // example, "clip.MP4" gives false and "clip.mov" gives true. A null path gives false.
        return path != null && !path.toLowerCase(java.util.Locale.US).endsWith(".mp4");
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public void setVideoPath(String path) {
        this.path = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the title.
     */
    public String getDisplayName() {
        return title;
    }

    public String getName() {
        // Returns the last part of the path, for example "clip.mp4" for "/a/b/clip.mp4", or null
        // when there is no path.
        return path == null ? null : new File(path).getName();
    }

    public long getDuration() {
        return duration;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
