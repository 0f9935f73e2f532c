package com.pf.common.cache;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

/**
 * One cached string in a preference group, with the time it was stored. It expires after its max
 * age, or when the app version it was stored under changes.
 */
public final class ExpiringPreference {
    private final SharedPreferences prefs;
    private final String key;
    private final long maxAgeMs;
    private final String version;

    private ExpiringPreference(ExpiringPreferenceBuilder builder) {
        prefs = builder.prefs;
        key = builder.key;
        maxAgeMs = builder.maxAgeMs;
        version = builder.version;
    }

    public String getValue() {
        return prefs.getString(key, null);
    }

    /**
     * Stores the value and starts its age anew.
     */
    public void setValue(String value) {
        prefs.edit().putString(key, value).putLong(key + "_time", System.currentTimeMillis())
                .putString(key + "_version", version).apply();
    }

    /**
     * Starts the age anew and keeps the value.
     */
    public void update() {
        prefs.edit().putLong(key + "_time", System.currentTimeMillis()).putString(key + "_version", version).apply();
    }

    /**
     * Forgets the value and its age, so it counts as expired.
     */
    public void clear() {
        prefs.edit().remove(key).remove(key + "_time").remove(key + "_version").apply();
    }

    /**
     * True when never stored, older than the max age, or stored under another version.
     */
    public boolean isExpired() {
        long time = prefs.getLong(key + "_time", 0L);
        return time <= 0L || System.currentTimeMillis() - time > maxAgeMs
                || !TextUtils.equals(version, prefs.getString(key + "_version", null));
    }

    public static final class ExpiringPreferenceBuilder {
        private final SharedPreferences prefs;
        private final String key;
        private long maxAgeMs = Long.MAX_VALUE;
        private String version;

        public ExpiringPreferenceBuilder(SharedPreferences prefs, String key) {
            this.prefs = prefs;
            this.key = key;
        }

        public ExpiringPreferenceBuilder withMaxAge(long duration, TimeUnit unit) {
            maxAgeMs = unit.toMillis(duration);
            return this;
        }

        public ExpiringPreferenceBuilder withVersion(String version) {
            this.version = version;
            return this;
        }

        public ExpiringPreference build() {
            return new ExpiringPreference(this);
        }
    }
}
