package com.torletro.beautycircle.utility;

import com.lanroRel.AdSettings;

/**
 * [BC project] Implement BC's ad utilities.
 */
public class AdCodeProvider extends AdSettings {
    /**
     * Returns null for every place.
     */
    public static String getAdCode(int place) {
        return null;
    }
}
