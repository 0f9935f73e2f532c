// Stand-in for the native engine's factory.
package com.torletro.youcammakeup.core;

import com.renvivel.ycf.venus.EyebrowEngine;

/**
 * Stand-in for the native engine's factory: makes the app's engine object.
 */
public final class EngineFactory {
    private EngineFactory() {
    }

    public static MakeupEngine create() {
        return new EyebrowEngine();
    }
}
