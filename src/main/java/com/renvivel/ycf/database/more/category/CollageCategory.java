/*
 * Holds one collage category parsed from a JSON object. It keeps that JSONObject so it can be
 * written back unchanged as the table's JsonString. The constructor needs the keys categoryId,
 * name, internalName, coverImgURL and lastModified. A missing key throws JSONException, while a
 * malformed cover URL only leaves coverImgUri null. The selected flag lives only in memory and
 * starts false.
 */
package com.renvivel.ycf.database.more.category;

import android.content.ContentValues;

import com.pf.common.utility.Log;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class CollageCategory {
    private long categoryId;
    private String name;
    private URI coverImgUri;
    private long lastModified;
    private boolean selected;
    private String internalName = "";
    /**
     * The JSON as received; both ContentValues builders serialize this object, not the separate
     * fields.
     */
    private JSONObject json;

    public CollageCategory(JSONObject json) throws JSONException{
        this.json = json;
        this.categoryId = json.getLong("categoryId");
        this.name = json.getString("name");
        this.internalName = json.getString("internalName");
        this.selected = false;

        String uriStr = json.getString("coverImgURL");
        try {
            // URI.create throws IllegalArgumentException on a syntax error, such as text
            // containing a space. That case is logged and leaves coverImgUri null instead of
            // failing the whole category.
            this.coverImgUri = URI.create(uriStr);
        }catch (IllegalArgumentException e){
            Log.debug("BC_LOG", "collage category cover image url is wrong, " +
                    "server value is: " + uriStr);
            this.coverImgUri = null;
        }

        this.lastModified = json.getLong("lastModified");
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public URI getCoverImgUri() {
        return coverImgUri;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ContentValues toContentValues() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("JsonString", json.toString());
        return contentValues;
    }

    /**
     * Adds Cid for inserts, whereas toContentValues leaves it out so updates never touch the key.
     * It is protected, so the DAO in this package can call it.
     */
    protected ContentValues toContentValuesWithId() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("Cid", categoryId);
        contentValues.put("JsonString", json.toString());
        return contentValues;
    }
}
