/*
 * Builds string-to-string extra data for sharing as a JSON map.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;
import com.pf.common.utility.CountFormatter;

import java.util.Map;

public class ShareExtraInfo extends Model.JSONMap<String> {
    /**
     * Returns null when originals exist and compare gives 0 for their locale and newLocale.
     * Otherwise it returns a new map copied from originals with locale set, leaving originals
     * untouched. A null originals yields a map holding only locale.
     */
    public static ShareExtraInfo withLocale(Map<String, String> originals, String newLocale) {
        boolean modify = originals == null ||
                         CountFormatter.compare(originals.get("locale"), newLocale) != 0;
        ShareExtraInfo dest = null;
        if (modify) {
            dest = new ShareExtraInfo();
            if (originals != null) {
                dest.putAll(originals);
            }
            dest.put("locale", newLocale);
        }
        return dest;
    }

    /**
     * Parses a JSON string into a string-valued map; the result is a plain JSONMap, not a
     * ShareExtraInfo.
     */
    public static Model.JSONMap<String> ofValue(String value) {
        return Model.mapFromJsonString(String.class, value);
    }
}
