package com.renvivel.ycf.database.image;

/**
 * Photo image ids are the image database's row ids, never negative; negative ids name temporary
 * images (see ViewEngine.ReservedIds).
 */
public class ImageIdChecker {
    protected ImageIdChecker() {
    }

    public static boolean isValid(long imageId) {
        return imageId >= 0;
    }

    public static boolean check(long imageId) {
        return isValid(imageId);
    }
}
