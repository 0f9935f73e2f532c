/*
 * Holds the fields of a picked image and turns them into a JSON string and back. The JSONObject
 * constructor reads the same keys that toJson writes, so an item, including its selected flag,
 * survives a save and restore.
 */
package com.torletro.you.pages.photoimport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picked image: its file, display name and, when the user edited it, the edited copy.
 */
public class ImageItem {
    private String tag;
    private long id;
    private String displayName;
    private String path;
    private String name;
    private int size;
    private int orientation;
    private String editedPath;
    private boolean selected;

    public ImageItem(String tag, long id, String displayName, String path, String name, int size, int orientation, String editedPath) {
        this.tag = tag;
        this.id = id;
        this.displayName = displayName;
        this.path = path;
        this.name = name;
        this.size = size;
        this.orientation = orientation;
        this.editedPath = editedPath;
    }

    /**
     * id is required: getLong throws a JSONException when it is missing. Other missing keys
     * default to "" for strings, 0 for size and -1 for orientation. A null string saved by toJson
     * is left out of the JSON, so it comes back as "".
     */
    public ImageItem(JSONObject o) throws JSONException {
        this(o.optString("tag"), o.getLong("id"), o.optString("displayName"), o.optString("path"), o.optString("name"),
                o.optInt("size"), o.optInt("orientation", -1), o.optString("editedPath"));
        selected = o.optBoolean("selected");
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("tag", tag).put("id", id).put("displayName", displayName).put("path", path).put("name", name)
                    .put("size", size).put("orientation", orientation).put("editedPath", editedPath).put("selected", selected);
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    /**
     * Returns the same string as toJson.
     */
    public String toJsonString() {
        return toJson();
    }

    public String getTag() {
        return tag;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the same value as getPath.
     */
    public String getFilePath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same value as getName.
     */
    public String getFileName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEditedPath() {
        return editedPath;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
