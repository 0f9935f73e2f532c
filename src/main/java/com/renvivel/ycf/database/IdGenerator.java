package com.renvivel.ycf.database;

/**
 * Asks ImageDao for a new image id for a MediaStore photo.
 */
public final class IdGenerator {
    final long mediaStoreId;

    public IdGenerator(long mediaStoreId) {
        this.mediaStoreId = mediaStoreId;
    }
}
