/*
 * Holds a shared weak reference to null that stands for an empty reference, and a dereference
 * helper that returns null when the reference itself is null.
 */
package com.pf.common.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public enum References {
    ;

    public static final Reference EMPTY_REFERENCE = new WeakReference(null);

    @SuppressWarnings("unchecked")
    public static <T> Reference<T> getEmptyReference() {
        return EMPTY_REFERENCE;
    }

    public static <T> T dereference(final Reference<T> ref) {
        return ref != null ?
            ref.get() :
            null;
    }
}
