package com.renvivel.ycf.kernelctrl.panzoomviewer;

import android.graphics.Bitmap;

import com.renvivel.ycf.kernelctrl.ROI;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

/** The buffers an ImageViewer draws from, and what it asks the view engine for. */
public class ImageLoader {
    /** curView: the current image; fastBg: a quick low-resolution copy; cachedImage: the untouched copy. */
    public enum BufferName {
        curView, fastBg, cachedImage
    }

    /** How a buffer is (re)loaded. */
    public static class LoadParams {
        public boolean reload;
        public boolean forceReload;
        public ViewEngine.TaskParams taskParams = new ViewEngine.TaskParams(ViewEngine.TaskRole.ROLE_DEFAULT);
    }

    public static class BufferParams extends LoadParams {
        public boolean refresh;
    }

    /** The part of the image the engine renders. */
    public static class LoadRequest {
        public ROI roi;
    }

    /** A buffer turned into a bitmap for drawing. */
    public static class LoadedImage {
        public Bitmap bitmap;
        public BufferName name;
    }

    /** Size and orientation of a loaded image. */
    public static class ImageInfo {
        public long imageId = -1;
        public int width;
        public int height;
        public UIImageOrientation orientation = UIImageOrientation.ImageRotate0;
    }

    public static class Options {
        public boolean fitScreen = true;
    }
}
