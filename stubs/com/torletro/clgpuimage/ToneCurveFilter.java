// Stand-in for the GPU renderer's ToneCurveFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

import android.graphics.PointF;

/**
 * Stand-in for the GPU renderer's ToneCurveFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class ToneCurveFilter extends CLBaseFilter {
    public ToneCurveFilter() {
    }

    public void setRedControlPoints(PointF[] value) {
        keep("redControlPoints", value);
    }

    public void setGreenControlPoints(PointF[] value) {
        keep("greenControlPoints", value);
    }

    public void setBlueControlPoints(PointF[] value) {
        keep("blueControlPoints", value);
    }

    public void setRgbCompositeControlPoints(PointF[] value) {
        keep("rgbCompositeControlPoints", value);
    }
}
