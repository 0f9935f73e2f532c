package com.renvivel.ycf.database;

/**
 * An image of the MediaStore: its id, file path and modification time (seconds).
 */
public final class MediaEntry {
    private final long id;
    private final String path;
    private final long dateModified;

    public MediaEntry(long id, String path, long dateModified) {
        this.id = id;
        this.path = path;
        this.dateModified = dateModified;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getDateModified() {
        return dateModified;
    }
}
