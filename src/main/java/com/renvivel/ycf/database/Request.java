/*
 * Carries one photo's MediaStore data: file path, byte size, MIME type, bucket, dates, current and
 * original sizes, and three orientations. Subclasses build it through the field constructor or
 * copy another instance. The size helpers turn the stored width and height into points, swapping
 * the sides when an orientation is a quarter turn. toContentValues writes the id, path, size and
 * orientation columns of a database row.
 */
package com.renvivel.ycf.database;

import android.content.ContentValues;
import android.graphics.Point;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

/**
 * What the MediaStore says of one photo: its file, sizes and orientations.
 */
public class Request {
    /**
     * Stays -1 until a MediaStore id is set, because the field constructor never assigns it.
     */
    protected long mediaStoreId = -1;
    protected long dateTaken;
    protected UIImageOrientation orientation = UIImageOrientation.ImageRotate0;
    protected String path;
    protected long size;
    protected int originalWidth;
    protected String mimeType;
    protected int originalHeight;
    protected int width;
    protected int height;
    protected String bucketDisplayName;
    protected long bucketId;
    protected int shootMode;
    /**
     * Orientations default to no rotation; isQuarterTurn treats any other value, null included, as
     * unswapped.
     */
    protected UIImageOrientation displayedOrientation = UIImageOrientation.ImageRotate0;
    protected UIImageOrientation originalOrientation = UIImageOrientation.ImageRotate0;
    protected long dateModified;

    Request() {
    }

    protected Request(Request other) {
        this(other.dateTaken, other.orientation, other.path, other.size, other.originalWidth, other.mimeType, other.originalHeight,
                other.width, other.height, other.bucketDisplayName, other.bucketId, other.shootMode, other.displayedOrientation,
                other.originalOrientation, other.dateModified);
        // The field constructor takes no id, so it is copied here after it; without this line a
        // copy would keep -1.
        mediaStoreId = other.mediaStoreId;
    }

    protected Request(long dateTaken, UIImageOrientation orientation, String path, long size, int originalWidth, String mimeType,
                      int originalHeight, int width, int height, String bucketDisplayName, long bucketId, int shootMode,
                      UIImageOrientation displayedOrientation, UIImageOrientation originalOrientation, long dateModified) {
        this.dateTaken = dateTaken;
        this.orientation = orientation;
        this.path = path;
        this.size = size;
        this.originalWidth = originalWidth;
        this.mimeType = mimeType;
        this.originalHeight = originalHeight;
        this.width = width;
        this.height = height;
        this.bucketDisplayName = bucketDisplayName;
        this.bucketId = bucketId;
        this.shootMode = shootMode;
        this.displayedOrientation = displayedOrientation;
        this.originalOrientation = originalOrientation;
        this.dateModified = dateModified;
    }

    public long getMediaStoreId() {
        return mediaStoreId;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns a new Point on each call, so callers may change it without touching this record.
     */
    public Point getSize() {
        return new Point(width, height);
    }

    public Point getImageSize() {
        return getSize();
    }

    public Point getOriginalSize() {
        return new Point(originalWidth, originalHeight);
    }

    /** The original size as the photo is seen, sides swapped for a quarter turn. */
    public Point getReferenceSize() {
        // Example: an original of 4000x3000 with ImageRotate90 gives 3000x4000, while
        // ImageRotate180 keeps 4000x3000.
        return isQuarterTurn(originalOrientation) ? new Point(originalHeight, originalWidth) : getOriginalSize();
    }

    /** The size as the photo is shown, sides swapped for a quarter turn. */
    public Point getDisplaySize() {
        return isQuarterTurn(displayedOrientation) ? new Point(height, width) : getSize();
    }

    /**
     * True for the 90 and 270 turns, with or without a horizontal flip; every other value, null
     * included, gives false.
     */
    private static boolean isQuarterTurn(UIImageOrientation orientation) {
        return orientation == UIImageOrientation.ImageRotate90 || orientation == UIImageOrientation.ImageRotate270
                || orientation == UIImageOrientation.ImageRotate90AndFlipHorizontal || orientation == UIImageOrientation.ImageRotate270AndFlipHorizontal;
    }

    /**
     * Only the id, path, shown width and height, and orientation go into the row; the other fields
     * stay on the object.
     */
    protected ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("MediaId", mediaStoreId);
        values.put("Path", path);
        values.put("Width", width);
        values.put("Height", height);
        // Stored as the enum constant's name, so renaming a constant changes what gets written.
        values.put("Orientation", orientation.name());
        return values;
    }

    @Override
    public String toString() {
        return "mediaId: " + mediaStoreId + ", path: " + path + ", size: " + width + "x" + height + ", orientation: " + orientation;
    }
}
