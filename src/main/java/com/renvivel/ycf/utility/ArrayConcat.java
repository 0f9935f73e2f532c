/*
 * Joins two arrays into a new array of the first array's runtime type: the first array's elements,
 * then the second's.
 */
package com.renvivel.ycf.utility;

import java.util.Arrays;

public abstract class ArrayConcat
{
    public static <T> T[] concat( T[] first,  T[] second)
    {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
