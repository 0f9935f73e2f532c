/*
 * Moves ImageBuffer pixels to and from files and into Android bitmaps. dumpImageToFile writes a
 * buffer's cache under a random UUID name and returns that name. loadImageFromFile reads the image
 * info, sizes a new buffer and loads its cache, optionally deleting the file afterwards;
 * createBitmapFromImage copies a buffer into an ARGB_8888 bitmap. Failures are logged and reported
 * as an empty name or a null result rather than thrown.
 */
package com.renvivel.ycf.kernelctrl;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.NativeImageInfo;
import com.torletro.youcammakeup.jniproxy.NativeImageUtils;
import com.google.common.base.Joiner;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

public final class ImageBufferHelper {
    /**
     * Returns only the generated file name, not the full path, so callers must join it with
     * dirPath to reload it. The name is returned even when the dump reports failure or throws
     * after the name was made; an empty string comes back for a null buffer or an exception before
     * the UUID exists.
     */
    public static String dumpImageToFile(ImageBuffer imageData, String dirPath) {
        String fileName = "";
        try {
            if (imageData != null) {
                fileName = UUID.randomUUID().toString();
                if (!Boolean.valueOf(imageData.getCache().dump(dirPath + "/" + fileName))) {
                    Log.e("ImageBufferWrapperHelper", JOINER.join(Arrays.asList("[ImageBufferWrapperHelper]", "dumpImageDataToFile DumpToFile Fail")));
                }
            } else {
                Log.e("ImageBufferWrapperHelper", JOINER.join(Arrays.asList("[ImageBufferWrapperHelper]", "dumpImageDataToFile Step or imageData is Null")));
            }
        } catch (Exception e) {
            Log.e("ImageBufferWrapperHelper",JOINER.join(Arrays.asList("[ImageBufferWrapperHelper]", "dumpImageDataToFile DumpToFile Error", e.toString())));
        }

        return fileName;
    }

    /**
     * Removes the file if it exists and is writable; when delete fails, deletion is scheduled for
     * JVM exit instead, and missing or read-only files are left alone without any log.
     */
    public static void deleteFile(String path) {
        if(path != DEFAULT_STRING) {
            File data = new File(path);
            if (data.exists()) {
                if(data.canWrite()) {
                    if (!data.delete()) {
                        data.deleteOnExit();
                    }
                }
            }
        }
    }

    /**
     * Reads width, height and channels first so the buffer is sized before its cache loads the
     * pixels; a load failure releases the half-built buffer and returns null.
     */
    public static ImageBuffer loadImageFromFile(String filePath, Boolean bCommit) {
        ImageBuffer imageData = null;
        try {
            if (filePath != null && filePath != DEFAULT_STRING) {
                NativeImageInfo info = new NativeImageInfo();
                if (NativeImageUtils.readImageInfo(filePath, info)) {
                    imageData = new ImageBuffer();
                    try {
                        imageData.setDimensions(info.getWidth(), info.getHeight(), info.getChannels());
                        imageData.getCache().load(filePath);
                    } catch (Exception e) {
                        Log.e("ImageBufferWrapperHelper", JOINER.join(Arrays.asList("[ImageBufferWrapperHelper]", "loadImageFromFile load Error: ", e.toString())));
                        imageData.release();
                        imageData = null;
                    }
                } else {
                    Log.e("ImageBufferWrapperHelper", JOINER.join(Arrays.asList("[ImageBufferWrapperHelper]", "loadImageFromFile cannot get cache information.")));
                }
                // With bCommit set, the file is deleted whether or not loading succeeded.
                if(bCommit) {
                    deleteFile(filePath);
                }
            } else {
                Log.e("ImageBufferWrapperHelper", JOINER.join(Arrays.asList("[ImageBufferWrapperHelper]", "loadImageFromFile empty path.")));
            }
        } catch (Exception e) {
            Log.e("ImageBufferWrapperHelper", JOINER.join(Arrays.asList("[ImageBufferWrapperHelper]", "loadImageFromFile DumpToFile Error: ", e.toString())));
        }
        return imageData;
    }


    /**
     * Always deletes the file after trying to load it.
     */
    public static ImageBuffer loadImageFromPath(String filePath) {
        return loadImageFromFile(filePath, true);
    }

    /**
     * Allocates an ARGB_8888 bitmap the size of the buffer and copies the buffer's pixels into
     * it. Returns null on failure. With releaseImage set, the buffer is released in finally
     * whether or not this succeeded, so the caller must not use it afterwards.
     */
    public static Bitmap createBitmapFromImage(ImageBuffer imageData, boolean releaseImage) {
        Bitmap outputBitmap = null;
        try {
            outputBitmap = BitmapUtils2.createBitmap((int)(imageData.getWidth()), (int)(imageData.getHeight()), Bitmap.Config.ARGB_8888);
            imageData.copyToBitmap(outputBitmap);
        } catch(Exception e) {
            Log.e("ImageBufferWrapperHelper",JOINER.join(Arrays.asList("[ImageBufferWrapperHelper]","createBitmapFromImage: ",e.toString())));
            outputBitmap = null;
        } 
        finally {
            if(releaseImage) {
                imageData.release();
            }
        }
        return outputBitmap;
    }

    public static Bitmap getCurrentBitmap() {
        return getBitmapFromViewEngine(StatusManager.getInstance().getImageId());
    }
    
    /**
     * Fetches the view engine buffer at scale 1.0 and releases it after the copy, since
     * releaseImage is true; any failure gives null.
     */
    public static Bitmap getBitmapFromViewEngine(long id) {
        Bitmap currBitmap = null;
        try {
            currBitmap = ImageBufferHelper.createBitmapFromImage(ViewEngine.getInstance().getImageBuffer(id, 1.0, null), true);
        } catch (Exception e) {
            Log.e("ImageBufferWrapperHelper", JOINER.join(Arrays.asList("[ImageBufferWrapperHelper]", "getBitmapFromViewEngine: ", e.toString())));
        }
        return currBitmap;
    }

    private static final String DEFAULT_STRING = "";
    /**
     * Concatenates log parts with no separator and prints null parts as the text null.
     */
    private static final Joiner JOINER = Joiner.on(DEFAULT_STRING).useForNull("null");

}
