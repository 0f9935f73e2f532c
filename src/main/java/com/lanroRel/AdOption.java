/*
 * Wraps one int value behind a chainable setter that returns this.
 */
package com.lanroRel;

public class AdOption {
    public int value;

    public AdOption setValue(int value) {
        this.value = value;
        return this;
    }
}
