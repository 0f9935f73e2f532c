/*
 * Null-tolerant equality and hashing, plus null checks that return their argument so they can be
 * used inline.
 */
package com.pf.common.objects;

import java.util.Arrays;

public final class ObjectUtils {

    public static boolean equal(final Object a, final Object b) {
        // Null equals only null; otherwise a's equals decides.
        return a == null ? b == null : a.equals(b);
    }

    public static int hash(final Object... values) {
        // Combines values in order, so hash(a, b) and hash(b, a) can differ.
        return Arrays.hashCode(values);
    }

    public static <T> T requireNonNull(final T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    /**
     * Same as requireNonNull, but the exception carries the given message.
     */
    public static <T> T requireNonNullWithMessage(final T object, final String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }
}
