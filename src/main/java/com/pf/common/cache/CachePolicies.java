package com.pf.common.cache;

import java.util.Calendar;
import java.util.Date;

/**
 * When a cached response is too old to be used.
 */
public final class CachePolicies {
    private CachePolicies() {
    }

    public interface Policy {
        /**
         * @param lastModified when the entry was stored
         * @param url the entry's key
         */
        boolean isExpired(Date lastModified, String url);
    }

    /**
     * Expired once more than the gap has passed since the entry was stored.
     */
    public static class TimeGapPolicy implements Policy {
        private final long gapMs;

        public TimeGapPolicy(long gapMs) {
            this.gapMs = gapMs;
        }

        @Override
        public boolean isExpired(Date lastModified, String url) {
            return lastModified == null || System.currentTimeMillis() - lastModified.getTime() > gapMs;
        }
    }

    /**
     * Expired once the local day of storing has ended.
     */
    public static class SameDayPolicy implements Policy {
        @Override
        public boolean isExpired(Date lastModified, String url) {
            if (lastModified == null) {
                return true;
            }
            Calendar stored = Calendar.getInstance();
            stored.setTime(lastModified);
            Calendar now = Calendar.getInstance();
            return stored.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                    || stored.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR);
        }
    }

    /**
     * Always expired, so the request goes to the network and its answer replaces the entry.
     */
    public static class ForceExpiredPolicy implements Policy {
        @Override
        public boolean isExpired(Date lastModified, String url) {
            return true;
        }
    }
}
