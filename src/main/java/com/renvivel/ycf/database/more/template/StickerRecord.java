/*
 * Wraps one template's server JSON and reads each field through optX lookups, so missing keys give
 * 0, an empty string, false or the defaults noted below rather than exceptions. Several getters
 * are aliases of others. Two flags live beside the JSON: isNew, which toContentValues writes with
 * the id and the JSON text, and an update flag that no method here writes out. The collage setters
 * write back into the same JSONObject, so later toString and toContentValues calls carry the
 * change.
 */
package com.renvivel.ycf.database.more.template;

import android.content.ContentValues;

import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;

import com.renvivel.ycf.MoreDatabaseProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Server metadata of one downloadable template, kept as its JSON in TemplateMetadataCache.
 * Keys: tid, guid, name, type (a CategoryType name), version, stamp, downloadurl, thumbnail,
 * filesize, collagetype, collagelayout, builtin, promotionicon, entries [{name}] (a sticker group's
 * templates).
 */
public class StickerRecord {
    /**
     * Holds the caller's object itself, not a copy, so the setters change that caller's JSON as
     * well.
     */
    private final JSONObject json;
    private boolean isNew;
    private boolean updated;

    public StickerRecord(JSONObject json) {
        // A record built from JSON alone counts as new.
        this(json, true);
    }

    public StickerRecord(JSONObject json, boolean isNew) {
        this.json = json;
        this.isNew = isNew;
    }

    public long getTemplateId() {
        // Returns -1 when tid is absent or not a number, which isInvalid treats as unusable.
        return json.optLong("tid", -1L);
    }

    public long getTid() {
        return getTemplateId();
    }

    public long getId() {
        return getTemplateId();
    }

    public String getSubId() {
        return json.optString("guid");
    }

    public String getGuid() {
        return getSubId();
    }

    public String getName() {
        return json.optString("name");
    }

    public String getThumbnailName() {
        return getName();
    }

    public long getVersion() {
        return json.optLong("version");
    }

    public long getStamp() {
        return json.optLong("stamp");
    }

    public long getFileSize() {
        return json.optLong("filesize");
    }

    public CategoryType getCategoryType() {
        try {
            // An empty, absent or unknown type makes valueOf throw, and the record then counts as
            // NONE.
            return CategoryType.valueOf(json.optString("type"));
        } catch (IllegalArgumentException e) {
            return CategoryType.NONE;
        }
    }

    public CategoryType getCategory() {
        return getCategoryType();
    }

    public CollageType getCollageType() {
        try {
            return CollageType.valueOf(json.optString("collagetype"));
        } catch (IllegalArgumentException e) {
            return CollageType.NONE;
        }
    }

    public void setCollageType(CollageType type) {
        // Writes the constant's name, the form getCollageType reads back through valueOf.
        put("collagetype", type.name());
    }

    public CollageLayoutType getCollageLayoutType() {
        try {
            return CollageLayoutType.valueOf(json.optString("collagelayout"));
        } catch (IllegalArgumentException e) {
            return CollageLayoutType.NONE;
        }
    }

    public CollageLayoutType getCollageLayout() {
        return getCollageLayoutType();
    }

    public CollageLayoutType getLayoutType() {
        return getCollageLayoutType();
    }

    public void setCollageLayoutType(CollageLayoutType type) {
        put("collagelayout", type.name());
    }

    public URI getDownloadUri() {
        String url = json.optString("downloadurl");
        // An absent or empty downloadurl gives null; a malformed one makes URI.create throw
        // IllegalArgumentException.
        return url.isEmpty() ? null : URI.create(url);
    }

    public URI getUri() {
        return getDownloadUri();
    }

    public boolean isDownloadable() {
        return getDownloadUri() != null;
    }

    /** Whether its files are downloaded (it has a TemplateFileInfo row). */
    public boolean isDownloaded() {
        // Asks the database on each call rather than caching the answer.
        return MoreDatabaseProvider.getTemplateFileInfoDao().exists(getTemplateId());
    }

    public boolean isBuiltIn() {
        return json.optBoolean("builtin");
    }

    public boolean hasPromotionIcon() {
        // Tests key presence only, so a present but empty value still counts.
        return json.has("promotionicon");
    }

    public String getPromotionIcon() {
        return json.optString("promotionicon");
    }

    public List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();
        JSONArray array = json.optJSONArray("entries");
        // A missing entries array gives an empty list; otherwise the entries keep their order in
        // the array.
        for (int i = 0; array != null && i < array.length(); i++) {
            entries.add(new Entry(array.optJSONObject(i)));
        }
        return entries;
    }

    public URI getThumbnailUri() {
        String url = json.optString("thumbnail");
        return url.isEmpty() ? null : URI.create(url);
    }

    /**
     * A record without an id or a download URL can't be used.
     */
    public boolean isInvalid() {
        // Example: tid 12 with an empty downloadurl is invalid, and so is a record with a URL but
        // no tid, which reads as -1.
        return getTemplateId() < 0 || getDownloadUri() == null;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean hasUpdateFlag() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setUpdateFlag(boolean updated) {
        this.updated = updated;
    }

    public ContentValues toContentValues() {
        // Starts from the JSON-only values so both forms share the JsonString column; Tid and
        // IsNew are added on top.
        ContentValues values = toJsonStringContentValues();
        values.put("Tid", getTemplateId());
        values.put("IsNew", isNew);
        return values;
    }

    public ContentValues toJsonStringContentValues() {
        ContentValues values = new ContentValues();
        values.put("JsonString", json.toString());
        return values;
    }

    private void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // json.put declares a checked JSONException; rethrowing it unchecked keeps the setters
            // free of throws clauses.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** A template of a sticker group. */
    public static final class Entry {
        private final JSONObject json;

        Entry(JSONObject json) {
            this.json = json;
        }

        public String getName() {
            return json.optString("name");
        }
    }
}
