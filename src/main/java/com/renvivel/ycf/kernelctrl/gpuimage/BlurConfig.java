package com.renvivel.ycf.kernelctrl.gpuimage;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;
import com.renvivel.ycf.venus.VenusHelper;
import com.torletro.clgpuimage.CLLiveBlurFilter;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's background blur: the filter type, how strong, and the regions kept sharp (the
 * faces in live preview, else the chosen regions), in image pixels.
 */
public class BlurConfig implements CopyableParam {
    public CLLiveBlurFilter.LiveBlurFilterType blurType = CLLiveBlurFilter.LiveBlurFilterType.LIVE_PREVIEW;
    public float blurSize;
    public int mode;
    public boolean useFaces = true;
    public boolean useOverlay;
    public boolean compareMode;
    public List<RectF> faceRects;
    public List<RectF> regionRects = new ArrayList<RectF>();

    /** The face boxes found on the bitmap, in its pixels. */
    public static List<RectF> detectFaceRects(Bitmap bitmap) {
        List<RectF> rects = new ArrayList<RectF>();
        for (FaceRect face : VenusHelper.getInstance().detectFaces(bitmap, UIImageOrientation.ImageRotate0)) {
            rects.add(new RectF(face.getLeft(), face.getTop(), face.getRight(), face.getBottom()));
        }
        return rects;
    }

    @Override
    public CopyableParam copy() {
        BlurConfig copy = new BlurConfig();
        copy.blurType = blurType;
        copy.blurSize = blurSize;
        copy.mode = mode;
        copy.useFaces = useFaces;
        copy.useOverlay = useOverlay;
        copy.compareMode = compareMode;
        copy.faceRects = faceRects == null ? null : new ArrayList<RectF>(faceRects);
        copy.regionRects = new ArrayList<RectF>(regionRects);
        return copy;
    }
}
