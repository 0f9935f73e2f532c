/*
 * Holds a photo as packed ARGB ints with its width and height, and converts between that form,
 * Android bitmaps and the engine's native buffers, going through a Bitmap for each conversion.
 * Most readers and mutators synchronize on the buffer, and copyFrom(ImageBuffer) also locks the
 * source while it clones the source's array. refCount starts at 1; retain adds a reference,
 * release drops one, and the pixels go at zero. Cache writes the pixels to a PNG file or reads an
 * image file back into this buffer.
 */
package com.renvivel.ycf.kernelctrl.viewengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.youcammakeup.core.ImageBufferBridge;
import com.torletro.youcammakeup.jniproxy.FeatureBuffers;
import com.torletro.youcammakeup.jniproxy.NativeRect;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import java.io.File;
import java.io.Serializable;

/**
 * A photo held by the view engine: ARGB pixels with their size, reference-counted. It is
 * Serializable so that edit sessions can swap it to disk (SessionSerializer).
 */
public class ImageBuffer implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    private int width;
    private int height;
    /**
     * Recorded and copied, but the pixel array holds one int per pixel whatever this value is.
     */
    private int channels = 4;
    private int[] pixels;
    /**
     * Not serialized; readObject sets it back to 1.
     */
    private transient int refCount = 1;

    public ImageBuffer() {
    }

    public ImageBuffer(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /** The photo in an image file, or null when it can't be read. */
    public static ImageBuffer fromFile(String path) {
        Bitmap bitmap;
        // try-with-resources closes the stream; an unreadable file and undecodable data both give
        // null.
        try (java.io.FileInputStream in = new java.io.FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (java.io.IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        ImageBuffer buffer = new ImageBuffer(bitmap);
        // The pixels have been copied out, so the temporary bitmap is recycled at once.
        bitmap.recycle();
        return buffer;
    }

    public synchronized void setDimensions(long width, long height, long channels) {
        // The casts truncate to int, and the new zero-filled array discards the old pixels; for
        // example, 4000x3000 allocates 12,000,000 ints.
        this.width = (int) width;
        this.height = (int) height;
        this.channels = (int) channels;
        this.pixels = new int[this.width * this.height];
    }

    /** Copies the bitmap's pixels into this buffer; the bitmap stays the caller's. */
    public synchronized void setBitmap(Bitmap bitmap) {
        // A null bitmap empties the buffer instead of failing.
        if (bitmap == null) {
            clear();
            return;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        // The stride equals the width, so rows are packed with no padding.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void attachBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void loadBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void copyFrom(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void copyFromBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public synchronized void copyFrom(ImageBuffer other) {
        if (other == null || other.pixels == null) {
            clear();
            return;
        }
        // Locking the source keeps its size and array consistent while they are read, and the
        // clone keeps the two buffers from sharing an array.
        synchronized (other) {
            width = other.width;
            height = other.height;
            channels = other.channels;
            pixels = other.pixels.clone();
        }
    }

    /** Copies the pixels into the bitmap, which must be at least as large as this buffer. */
    public synchronized boolean copyToBitmap(Bitmap bitmap) {
        // A larger bitmap is accepted; only its top-left width x height region is written.
        if (bitmap == null || pixels == null || bitmap.getWidth() < width || bitmap.getHeight() < height) {
            return false;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }

    public boolean copyTo(Bitmap bitmap) {
        return copyToBitmap(bitmap);
    }

    public synchronized Bitmap toBitmap() {
        if (pixels == null) {
            return null;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Takes the source's pixels turned by the given orientation. */
    public void copyWithOrientation(ImageBuffer source, UIImageOrientation orientation) {
        Bitmap bitmap = source == null ? null : source.toBitmap();
        if (bitmap == null) {
            clear();
            return;
        }
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // A null orientation is treated as no rotation.
        switch (orientation == null ? UIImageOrientation.ImageRotate0 : orientation) {
            case ImageRotate90: matrix.postRotate(90); break;
            case ImageRotate180: matrix.postRotate(180); break;
            case ImageRotate270: matrix.postRotate(270); break;
            case ImageFlipHorizontal: matrix.postScale(-1, 1); break;
            case ImageFlipVertical: matrix.postScale(1, -1); break;
            // The combined cases mirror first and then rotate, because the rotation is posted
            // after the scale.
            case ImageRotate90AndFlipHorizontal: matrix.postScale(-1, 1); matrix.postRotate(90); break;
            case ImageRotate270AndFlipHorizontal: matrix.postScale(-1, 1); matrix.postRotate(270); break;
            default: break;
        }
        // A 90 or 270 degree turn swaps the sides, so a 400x300 source becomes 300x400.
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        setBitmap(turned);
    }

    public boolean createBufferFromImageBuffer(ImageBuffer source, UIImageOrientation orientation) {
        copyWithOrientation(source, orientation);
        return pixels != null;
    }

    /** Takes the given region of the source's pixels (clipped to the source). */
    public boolean createBufferFromRegion(ImageBuffer source, NativeRect region) {
        Bitmap bitmap = source == null ? null : source.toBitmap();
        if (bitmap == null || region == null) {
            return false;
        }
        // The region is clamped to the source and kept at least 1x1. With a 100x80 source and a
        // 50x50 region at (90, 70), the result is left 90, top 70, width 10 and height 10.
        int left = Math.max(0, Math.min(region.getLeft(), bitmap.getWidth() - 1));
        int top = Math.max(0, Math.min(region.getTop(), bitmap.getHeight() - 1));
        int width = Math.max(1, Math.min(region.getWidth(), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(region.getHeight(), bitmap.getHeight() - top));
        setBitmap(Bitmap.createBitmap(bitmap, left, top, width, height));
        return true;
    }

    public synchronized ImageBuffer scaled(double scale) {
        Bitmap bitmap = toBitmap();
        ImageBuffer result = new ImageBuffer();
        if (bitmap != null) {
            // Each side is rounded and kept at least 1. At a scale of 0.1, 1000x750 gives 100x75;
            // at 0.0001 it gives 1x1. An empty source gives an empty buffer, not null.
            int w = Math.max(1, (int) Math.round(width * scale));
            int h = Math.max(1, (int) Math.round(height * scale));
            result.setBitmap(Bitmap.createScaledBitmap(bitmap, w, h, true));
        }
        return result;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public long width() {
        return width;
    }

    public long height() {
        return height;
    }

    public int getChannels() {
        return channels;
    }

    /** The pixels, or null when the buffer holds no image. */
    public synchronized int[] getData() {
        return pixels;
    }

    public ImageBuffer getImage() {
        // Null means the buffer is empty or released.
        return pixels == null ? null : this;
    }

    public ImageBuffer getPreview() {
        return this;
    }

    public ImageBuffer getRender() {
        return this;
    }

    /** The engine's view of these pixels, for the native-engine calls. */
    public com.torletro.youcammakeup.jniproxy.ImageBuffer getBuffer() {
        // A new native buffer is built on each call, through a Bitmap; an empty buffer gives an
        // empty native buffer.
        com.torletro.youcammakeup.jniproxy.ImageBuffer nativeBuffer = new com.torletro.youcammakeup.jniproxy.ImageBuffer();
        Bitmap bitmap = toBitmap();
        if (bitmap != null) {
            ImageBufferBridge.copyFromBitmap(bitmap, nativeBuffer);
        }
        return nativeBuffer;
    }

    public com.torletro.youcammakeup.jniproxy.ImageBuffer getHandle() {
        return getBuffer();
    }

    /** Takes the pixels back from an engine buffer. */
    public void copyFrom(com.torletro.youcammakeup.jniproxy.ImageBuffer nativeBuffer) {
        setBitmap(ImageBufferBridge.toBitmap(nativeBuffer));
    }

    /** The engine's view of these pixels for feature edits; null when the buffer is empty. */
    public FeatureBuffers getNativeBuffer() {
        return pixels == null ? null : new FeatureBuffers(getBuffer());
    }

    public Cache getCache() {
        return new Cache();
    }

    public synchronized void clear() {
        pixels = null;
        width = 0;
        height = 0;
    }

    public synchronized void retain() {
        refCount++;
    }

    /** Drops one reference; the pixels go with the last one. */
    public synchronized void release() {
        // Further calls once the count is zero do nothing. Example: creation gives 1, retain gives
        // 2, release gives 1, and the next release gives 0 and drops the pixels.
        if (refCount > 0 && --refCount == 0) {
            pixels = null;
        }
    }

    public synchronized boolean isReleased() {
        // Also true for a buffer that was cleared or never filled, not only for one released to
        // zero.
        return pixels == null;
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // refCount is transient and no constructor runs here, so a buffer read back would
        // otherwise start at 0.
        refCount = 1;
    }

    /** File form of the buffer: load fills it from an image file, dump writes it as PNG. */
    public class Cache {
        public boolean load(String path) {
            // Decodes into a temporary buffer and then clones its pixels into the outer buffer;
            // the outer buffer is left untouched when the file can't be read.
            ImageBuffer loaded = fromFile(path);
            if (loaded == null) {
                return false;
            }
            copyFrom(loaded);
            return true;
        }

        public boolean dump(String path) {
            Bitmap bitmap = toBitmap();
            if (bitmap == null) {
                return false;
            }
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(path))) {
                // PNG is lossless, so the quality of 100 has no effect. The result of compress is
                // returned, and an IO error gives false.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException e) {
                return false;
            }
        }
    }
}
