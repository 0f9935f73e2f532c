package com.torletro.uma;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Computes a bit mask of reporting periods (daily, weekly, monthly, quarterly).
 *
 * <p>A period's bit is set when the last-seen time lies before the start of
 * the current UTC period that contains "now".
 */
final class UMAActiveUser {

    /**
     * The four periods give bits 1, 2, 4 and 8, so this is 15.
     */
    static final int ALL_PERIODS_MASK = toMask(EnumSet.allOf(Period.class));

    static int computeMask(long nowMillis, long lastSeenMillis) {
        return toMask(activePeriods(nowMillis, lastSeenMillis));
    }

    static Set<Period> activePeriods(long nowMillis, long lastSeenMillis) {
        // Equal times are allowed and give an empty set, because every period start is at or
        // before now and so never after the last-seen time.
        if (nowMillis < lastSeenMillis) {
            throw new IllegalArgumentException("now < seen");
        }
        Calendar now = newUtcCalendar();
        now.setTimeInMillis(nowMillis);

        Set<Period> out = EnumSet.noneOf(Period.class);
        // values() runs in declaration order, and the cumulative truncation on the one shared
        // calendar depends on that order.
        for (Period p : Period.values()) {
            // WEEKLY works on a copy, because its Sunday may fall in the previous month.
            if (p.isSeenSince(p == Period.WEEKLY ? (Calendar) now.clone() : now, lastSeenMillis)) {
                out.add(p);
            }
        }
        return out;
    }

    static int toMask(Set<Period> periods) {
        int mask = 0;
        for (Period p : periods) {
            mask |= p.bit();
        }
        return mask;
    }

    static Calendar newUtcCalendar() {
        // Locale.US makes Sunday the first day of the week, so WEEKLY moves back to the Sunday
        // that starts the current week.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    }

    enum Period {
        DAILY {
            @Override void truncateTo(Calendar c) {
                c.set(Calendar.MILLISECOND, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.HOUR_OF_DAY, 0);
            }
        },
        WEEKLY {
            @Override void truncateTo(Calendar c) {
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            }
        },
        MONTHLY {
            @Override void truncateTo(Calendar c) {
                c.set(Calendar.DAY_OF_MONTH, 1);
            }
        },
        QUARTERLY {
            @Override void truncateTo(Calendar c) {
                int month = c.get(Calendar.MONTH);
                // Months are zero-based. Month 4 gives (4 / 3) * 3 = 3, the first month of that
                // quarter.
                c.set(Calendar.MONTH, (month / 3) * 3);
            }
        };

        private int bit() {
            // Bits follow declaration order, from DAILY 1 to QUARTERLY 8. Reordering or inserting
            // constants changes the mask values.
            return 1 << ordinal();
        }

        // Truncates the shared calendar in place; periods are applied in order, each narrowing further.
        private boolean isSeenSince(Calendar now, long sinceMillis) {
            truncateTo(now);
            // The comparison is strict, so a last-seen time exactly at the period start does not
            // set the bit.
            return sinceMillis < now.getTimeInMillis();
        }

        abstract void truncateTo(Calendar c);
    }
}
