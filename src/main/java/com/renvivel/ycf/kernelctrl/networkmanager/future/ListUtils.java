package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.google.common.base.Joiner;

import java.util.List;

/**
 * Request parameter helpers for lists.
 */
final class ListUtils {
    private ListUtils() {
    }

    /**
     * Example: [a, b] gives "a,b".
     */
    static String toParamString(List<String> values) {
        return Joiner.on(',').skipNulls().join(values);
    }
}
