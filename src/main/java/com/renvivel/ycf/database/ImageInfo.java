package com.renvivel.ycf.database;

/**
 * Image records, as the library picker names them.
 */
public final class ImageInfo {
    private ImageInfo() {
    }

    public static final class ImageIdChecker extends com.renvivel.ycf.database.image.ImageIdChecker {
    }
}
