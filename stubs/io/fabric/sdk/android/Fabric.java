// Stand-in for the Fabric SDK host (not served): starts the given kits and hands out its logger.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Logger LOGGER = new Logger();

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart();
        }
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static class Logger {
        private int logLevel = android.util.Log.INFO;

        public void setLogLevel(int logLevel) {
            this.logLevel = logLevel;
        }

        public int getLogLevel() {
            return logLevel;
        }
    }
}
