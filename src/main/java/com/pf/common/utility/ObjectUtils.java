package com.pf.common.utility;

public final class ObjectUtils {

    /**
     * Returns the first non-null element. If both args are {@code null},
     * returns {@code null}.
     * 
     * @param left first arg to consider
     * @param right second arg to consider
     * 
     * @return the first non-null element. If both args are {@code null},
     * returns {@code null}.
     */
    public static<T> T firstNonNull(T left, T right) {
    	// firstNonNull(null, "x") returns "x"; firstNonNull("a", "x") returns "a".
    	if (left != null) {
    		return left;
    	} else {
    		return right;
    	}
    }
    
    /**
     * The unbox and nullToEmpty helpers map null to false, 0 or "" instead of throwing on
     * unboxing.
     */
    public static boolean unboxBoolean(final Boolean boxedBool) {
        return firstNonNull(boxedBool, Boolean.FALSE);
    }
    
    public static long unboxLong(final Long boxedLong) {
        return firstNonNull(boxedLong, 0L);
    }
    
    public static int unboxInt(final Integer boxedInt) {
        return firstNonNull(boxedInt, 0);
    }
    
    public static String nullToEmpty(String str) {
    	return firstNonNull(str, "");
    }
}
