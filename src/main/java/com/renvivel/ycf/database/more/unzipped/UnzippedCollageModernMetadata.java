package com.renvivel.ycf.database.more.unzipped;

import android.content.ContentValues;

import com.pf.common.utility.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An unzipped modern collage template; its index is the number of photos it takes.
 */
public final class UnzippedCollageModernMetadata extends IndexedUnzippedMetadata {

    public UnzippedCollageModernMetadata(String basePath, double version, int sourceAmount) {
        this(new File(basePath), version, sourceAmount);
    }

    private UnzippedCollageModernMetadata(File file, double version, int sourceAmount) {
        super(file, version, sourceAmount);
    }

    /**
     * From collage_modern.json: "version" and "sourceAmount"; null when the version is missing.
     */
    public static UnzippedCollageModernMetadata fromJson(File basePath, JSONObject jsonObject) {
        try {
            return new UnzippedCollageModernMetadata(basePath, jsonObject.getDouble("version"), jsonObject.optInt("sourceAmount"));
        } catch (JSONException e) {
            Log.e("BC_LOG", "collage_modern.json", e);
            return null;
        }
    }

    @Override
    public void bindContentValues(final ContentValues values) {
        values.put("CollageSourceAmount", getIndex());
    }
}
