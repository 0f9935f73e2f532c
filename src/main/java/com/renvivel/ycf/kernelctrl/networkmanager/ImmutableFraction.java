/*
 * Pairs two final longs, done and total, readable through accessors.
 */
package com.renvivel.ycf.kernelctrl.networkmanager;

/**
 * Download progress as bytes done over bytes in total.
 */
public final class ImmutableFraction {
    private final long numerator;
    private final long denominator;

    public ImmutableFraction(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public long numerator() {
        return numerator;
    }

    public long denominator() {
        return denominator;
    }

    @Override
    public String toString() {
        // No division happens here, so a zero denominator is stored and printed without error, as
        // in 0/0.
        return numerator + "/" + denominator;
    }
}
