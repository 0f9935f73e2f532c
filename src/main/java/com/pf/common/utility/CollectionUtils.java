/*
 * Null-tolerant collection helpers: a null collection or array counts as empty with size 0, and
 * the add helpers skip null input while still requiring a non-null target.
 */
package com.pf.common.utility;

import java.util.Collection;

import static com.pf.common.objects.ObjectUtils.requireNonNullWithMessage;

public final class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length <= 0;
    }

    public static int size(Collection<?> c) {
        return c != null ? c.size() : 0;
    }

    public static <E> boolean addAll(Collection<? super E> c, Collection<? extends E> items) {
        requireNonNullWithMessage(c, "c == null");
        // Returns true only when items is non-null and c actually changed as a result of the add.
        return items != null && c.addAll(items);
    }

    public static <E> boolean addIfNotNull(Collection<? super E> c, E item) {
        requireNonNullWithMessage(c, "c == null");
        return item != null && c.add(item);
    }
}
