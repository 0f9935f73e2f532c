/*
 * Lazily created, process-wide makeup engine used for eyebrow analysis. The first getInstance call
 * initialises the holder class. That step creates the engine through EngineFactory, applies the
 * default config and sets the app files directory, with a trailing slash, as the data path.
 * Loading EyebrowEngine itself first runs Globals.initSdks.
 */
package com.renvivel.ycf.venus;

import com.torletro.youcammakeup.core.EngineFactory;
import com.torletro.youcammakeup.core.MakeupEngine;
import com.torletro.youcammakeup.jniproxy.UIEyebrowMode;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.funcam.BeautyLayer;
import com.pf.common.io.IO;

public final class EyebrowEngine extends MakeupEngine {
    static {
        Globals.initSdks();
    }

    private static class EngineHolder {
        /**
         * Holder initialisation, and so engine setup, happens only on the first getInstance call,
         * and JVM class initialisation runs it once even when calls happen concurrently.
         */
        private static final EyebrowEngine instance = (EyebrowEngine) EngineFactory.create();

        static {
            instance.setConfig(com.torletro.youcammakeup.config.EngineConfig.DEFAULT_CONFIG);
            instance.setDataPath(IO.withTrailingSlash(Globals.getInstance().getFilesDir().getAbsolutePath()));
        }

        private EngineHolder() {
        }
    }

    public static EyebrowEngine getInstance() {
        return EyebrowEngine.EngineHolder.instance;
    }

    // Runs the analysis with the eyebrows kept in their original mode
    public boolean analyze(boolean applyEffect, BeautyLayer.BeautyLayerKind layerKind, boolean mirrored, boolean preview, boolean[] featureEnabled, int[] featureIntensities, boolean[] featureUpdated, BeautyLayer.BeautyState[] states, boolean detectFace, boolean keepResult) {
        return this.analyzeLayer(applyEffect, layerKind.getType(), layerKind.getSubType(), UIEyebrowMode.EYEBROW_ORIGINAL_MODE, mirrored, preview, featureEnabled, featureIntensities, featureUpdated, states, detectFace, keepResult, false);
    }
}
