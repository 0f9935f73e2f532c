/*
 * Reads one category entry from a JSON object. It maps the "type" string to a CategoryType, reads
 * "maxTid" and the timestamps, and for collages also maps "subtype" to a CollageType. A missing
 * required key makes the constructor throw JSONException.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryInfo {
    private CategoryType category;
    private long maxTid;
    private CollageType collageType;
    private long lastModified;
    private long rankingLastModified;


    public CategoryInfo(JSONObject object) throws JSONException {
        String type = object.getString("type")
                .toLowerCase(Locale.US);
        // Both sides are lowercased, so the match ignores case: "BubbleText" and "bubbletext" both
        // give BUBBLETEXT.
        if (type.equals("effects".toLowerCase(Locale.US))) {
            category = CategoryType.EFFECTS;
        } else if (type.equals("frames".toLowerCase(Locale.US))) {
            category = CategoryType.FRAMES;
        } else if (type.equals("collages".toLowerCase(Locale.US))) {
            category = CategoryType.COLLAGES;
        } else if (type.equals("bubbleText".toLowerCase(Locale.US))) {
            category = CategoryType.BUBBLETEXT;
        } else if (type.equals("fun_sticker_16to9".toLowerCase(Locale.US))){
        	category = CategoryType.FUN_STICKER_16TO9;
        }else {
            category = CategoryType.IMAGECHEFS;
        }


        maxTid = object.getLong("maxTid");
        collageType = CollageType.NONE;
        // "subtype" is read only for collages, so other types need not carry it. For example, type
        // "Collages" with subtype "MODERN" gives COLLAGES and MODERN, while an unknown subtype
        // leaves NONE.
        if (category == CategoryType.COLLAGES) {
            String subType = object.getString("subtype")
                    .toLowerCase(Locale.US);
            if (subType.equals("modern".toLowerCase(Locale.US))) {
                collageType = CollageType.MODERN;
            } else if (subType.equals("classic".toLowerCase(Locale.US))) {
                collageType = CollageType.CLASSIC;
            } else {
                collageType = CollageType.NONE;
            }
        }
        lastModified = object.getLong("lastModified");
        rankingLastModified = object.getLong("rankingLastModified");

    }

    public CategoryType getCategory() {
        return category;
    }

    public long getMaxTid() {
        return this.maxTid;
    }

    public CollageType getCollageType() {
        return this.collageType;
    }

    public long getLastModified() {
        return this.lastModified;
    }


}
