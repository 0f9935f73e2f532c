package com.renvivel.ycf.database;

/**
 * The image database, as the editor panels name it.
 */
public final class ImageDatabase {
    private ImageDatabase() {
    }

    public static final class ImageIdChecker extends com.renvivel.ycf.database.image.ImageIdChecker {
    }

    public static final class ImageIdValidator extends com.renvivel.ycf.database.image.ImageIdChecker {
    }
}
