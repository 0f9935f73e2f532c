/*
 * Provides one process-wide NamedPreferences store named "BeautyCircle", created lazily on the
 * first getInstance call through the holder class; the private constructor stops any other
 * instance being made.
 */
package com.torletro.beautycircle;

import com.pf.common.utility.NamedPreferences;

public class BeautyCirclePreferences extends NamedPreferences {
    public static BeautyCirclePreferences getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        static final BeautyCirclePreferences INSTANCE = new BeautyCirclePreferences("BeautyCircle");
    }

    private BeautyCirclePreferences(String name) {
        super(name);
    }
}
