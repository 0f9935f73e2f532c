/*
 * DefaultAd subclass built with a null argument; its static config getter returns null.
 */
package com.torletro.beautycircle.utility;

import com.lanroRel.DefaultAd;

public class AdBase extends DefaultAd {
    public static com.lanroRel.AdConfig getAdListener() {
        return null;
    }

    protected AdBase() {
        super(null);
    }
}
