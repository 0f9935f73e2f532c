package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;

/**
 * An engine image buffer. Calls to delete free native memory only when owned is set; zeroing ptr
 * makes repeated delete and finalize calls no-ops.
 */
public class ImageBuffer {
    protected transient boolean owned;
    private transient long ptr;

    protected ImageBuffer(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    public static long getCPtr(ImageBuffer obj) {
        return obj == null ? 0L : obj.ptr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.ptr != 0L) {
            if (this.owned) {
                this.owned = false;
                UIVenusJNI.delete_UIImageBuffer(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public ImageBuffer() {
        this(UIVenusJNI.new_UIImageBuffer(), true);
    }

    public ImageBuffer(PixelFormat format) {
        this();
        UIVenusJNI.UIImageBuffer_setFormat(this.ptr, this, format);
    }

    public long getWidth() {
        return UIVenusJNI.UIImageBuffer_getWidth(this.ptr, this);
    }

    public long getHeight() {
        return UIVenusJNI.UIImageBuffer_getHeight(this.ptr, this);
    }

    public PixelFormat getFormat() {
        return UIVenusJNI.UIImageBuffer_getFormat(this.ptr, this);
    }

    public PixelFormat getPixelFormat() {
        return getFormat();
    }

    /**
     * Takes the bitmap's pixels; false when the bitmap is null or recycled.
     */
    public boolean attach(Bitmap bitmap) {
        return UIVenusJNI.UIImageBuffer_attach(this.ptr, this, bitmap);
    }

    public void detach() {
        UIVenusJNI.UIImageBuffer_detach(this.ptr, this);
    }

    /**
     * A null region copies the whole source.
     */
    public void copyFrom(ImageBuffer src, ImageRegion region) {
        UIVenusJNI.UIImageBuffer_copyFrom(this.ptr, this, getCPtr(src), src, ImageRegion.getCPtr(region), region);
    }

    public boolean saveToFile(String path) {
        return UIVenusJNI.UIImageBuffer_saveToFile(this.ptr, this, path);
    }

    /**
     * Frees the pixels; the buffer stays usable as an empty one.
     */
    public void release() {
        UIVenusJNI.UIImageBuffer_release(this.ptr, this);
    }

    public static void downscale(ImageBuffer image) {
        UIVenusJNI.UIImageBuffer_downscale(getCPtr(image), image);
    }
}
