package com.renvivel.ycf.utility;

/**
 * Compares dotted version names such as "5.12.1" part by part, as numbers.
 */
public enum VersionUtils {
    ;

    /** True when other is a later version than current; false when either is empty. */
    public static boolean isNewerVersion(String current, String other) {
        if (current == null || other == null || current.isEmpty() || other.isEmpty()) {
            return false;
        }
        final String[] a = current.split("\\.");
        final String[] b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); ++i) {
            final int x = i < a.length ? toInt(a[i]) : 0;
            final int y = i < b.length ? toInt(b[i]) : 0;
            if (x != y) {
                return y > x;
            }
        }
        return false;
    }

    private static int toInt(String part) {
        final String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
