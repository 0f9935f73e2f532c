package com.pf.common.utility;

import android.text.TextUtils;

import java.util.Locale;

public final class CountFormatter {
    private CountFormatter() {
    }

    /**
     * A count as people read it: 999, 1.2K, 3.4M, 5.6B (one decimal, dropped when it is zero).
     */
    public static String formatCount(long count) {
        final String[] suffixes = {"", "K", "M", "B"};
        double value = count;
        int unit = 0;
        while (Math.abs(value) >= 1000 && unit < suffixes.length - 1) {
            value /= 1000;
            unit++;
        }
        if (unit == 0) {
            return String.valueOf(count);
        }
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return (text.endsWith(".0") ? text.substring(0, text.length() - 2) : text) + suffixes[unit];
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Equal texts; two nulls are equal.
     */
    public static boolean isEqual(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    /**
     * Orders texts with null first.
     */
    public static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
