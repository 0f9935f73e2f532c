/*
 * Mutable box around a public int field that starts at 0.
 */
package com.renvivel.ycf.venus;

public class MutableInteger {
    public int value;

    public MutableInteger() {
    }
}
