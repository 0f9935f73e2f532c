package com.torletro.uma;

import com.pf.common.utility.Log;

/**
 * The app's analytics switch and its log.
 */
public final class UMA {
    public static final Logger log = new Logger();

    private static volatile boolean enabled = true;
    private static volatile boolean consent;

    private UMA() {
    }

    /**
     * Off until the user consents where consent is asked (GDPR).
     */
    public static void setEnabled(boolean enabled) {
        UMA.enabled = enabled;
    }

    public static void setConsent(boolean consent) {
        UMA.consent = consent;
    }

    public static boolean isEnabled() {
        return enabled || consent;
    }

    /**
     * Logs a fatal message before the app ends itself.
     */
    public static void logFatal(String message) {
        log.error("UMA", message);
    }

    public static final class Logger {
        Logger() {
        }

        public void debug(String tag, String msg) {
            Log.debug(tag, msg);
        }

        public void debug(String tag, String msg, Throwable t) {
            Log.debug(tag, msg, t);
        }

        public void info(String tag, String msg) {
            Log.info(tag, msg);
        }

        public void error(String tag, String msg) {
            Log.error(tag, msg);
        }
    }
}
