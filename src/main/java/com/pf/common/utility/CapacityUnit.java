package com.pf.common.utility;

/**
 * Units of data size, used like {@link java.util.concurrent.TimeUnit}: {@code MBS.convert(n, BYTES)}
 * is n bytes in whole megabytes.
 */
public enum CapacityUnit {
    BYTES(1L),
    KBS(1L << 10),
    MBS(1L << 20),
    GBS(1L << 30);

    private final long bytes;

    CapacityUnit(long bytes) {
        this.bytes = bytes;
    }

    public long toBytes(long amount) {
        return amount * bytes;
    }

    public long convert(long amount, CapacityUnit unit) {
        return unit.toBytes(amount) / bytes;
    }
}
