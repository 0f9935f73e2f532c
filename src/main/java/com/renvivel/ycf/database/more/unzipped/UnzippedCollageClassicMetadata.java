package com.renvivel.ycf.database.more.unzipped;

import android.content.ContentValues;

import com.pf.common.utility.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An unzipped classic collage template; its index is the number of photos it takes.
 */
public final class UnzippedCollageClassicMetadata extends IndexedUnzippedMetadata {

    public UnzippedCollageClassicMetadata(String basePath, double version, int sourceAmount) {
        this(new File(basePath), version, sourceAmount);
    }

    private UnzippedCollageClassicMetadata(File file, double version, int sourceAmount) {
        super(file, version, sourceAmount);
    }

    /**
     * From collage_classic.json: "version" and "sourceAmount"; null when the version is missing.
     */
    public static UnzippedCollageClassicMetadata fromJson(File basePath, JSONObject jsonObject) {
        try {
            return new UnzippedCollageClassicMetadata(basePath, jsonObject.getDouble("version"), jsonObject.optInt("sourceAmount"));
        } catch (JSONException e) {
            Log.e("BC_LOG", "collage_classic.json", e);
            return null;
        }
    }

    @Override
    public void bindContentValues(final ContentValues values) {
        values.put("CollageSourceAmount", getIndex());
    }
}
