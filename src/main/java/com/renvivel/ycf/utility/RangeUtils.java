/*
 * Bounds checking for indexes, where valid values run from 0 to size - 1 so size 0 always throws,
 * and building inclusive integer ranges.
 */
package com.renvivel.ycf.utility;

public class RangeUtils {

    public static void checkIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size);
        }
    }

    /**
     * Includes both ends in either direction: range(2, 5) gives 2,3,4,5, range(5, 2) gives
     * 5,4,3,2, and range(3, 3) gives just 3.
     */
    public static int[] range(int head, int tail) {
        int[] range = new int[Math.abs(tail - head) + 1];
        if (tail < head) {
            for (int i = 0; i < range.length; i++) {
                range[i] = head - i;
            }
        } else {
            for (int i = 0; i < range.length; i++) {
                range[i] = head + i;
            }
        }
        return range;
    }
}
