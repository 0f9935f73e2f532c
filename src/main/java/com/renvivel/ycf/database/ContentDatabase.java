package com.renvivel.ycf.database;

/**
 * The kinds of cached content kept for an image.
 */
public enum ContentDatabase {
    DEFAULT,
    PHOTO_THUMBNAIL,
    ALBUM_THUMBNAIL,
    INSTANCE
}
