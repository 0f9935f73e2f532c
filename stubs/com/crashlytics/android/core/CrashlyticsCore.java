// Stand-in for the Crashlytics core kit (not served): keeps the custom log lines and user keys that a crash
// report would carry, and writes exceptions to the platform log. A disabled core keeps nothing.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.List;

public class CrashlyticsCore {
    private final boolean disabled;
    private final List<String> lines = new ArrayList<>();
    private String userIdentifier;
    private String userEmail;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public synchronized void log(String msg) {
        if (!disabled) {
            lines.add(msg);
        }
    }

    public void log(int priority, String tag, String msg) {
        log(tag + ": " + msg);
    }

    public void logException(Throwable throwable) {
        if (!disabled) {
            android.util.Log.e("CrashlyticsCore", "logged exception", throwable);
        }
    }

    public synchronized List<String> getLogLines() {
        return new ArrayList<>(lines);
    }

    public void setUserIdentifier(String id) {
        userIdentifier = id;
    }

    public void setUserEmail(String email) {
        userEmail = email;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
