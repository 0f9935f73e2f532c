package com.renvivel.ycf.database;

/**
 * A MediaStore bucket as the picker shows it: its id, name, photo count and the MediaStore id of
 * its newest photo (its cover and its luid).
 */
public final class Album {
    private final long id;
    private final String displayName;
    private final int photoCount;
    private final long photoId;

    Album(long id, String displayName, int photoCount, long photoId) {
        this.id = id;
        this.displayName = displayName;
        this.photoCount = photoCount;
        this.photoId = photoId;
    }

    public long getId() {
        return id;
    }

    public long getLuid() {
        return photoId;
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPhotoCount() {
        return photoCount;
    }
}
