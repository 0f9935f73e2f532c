package com.renvivel.ycf.kernelctrl.gpuimage;

import android.graphics.PointF;
import com.torletro.clgpuimage.CLBaseFilter;

/** Darkens the picture around a lit circle: centre, radii, feather and tint. The GL work happens in the renderer; the filter holds what it draws with. */
public class SpotlightFilter extends CLBaseFilter {
    public void setCenter(PointF center) {
        keep("center", center);
    }

    public void setRadius(float[] radius) {
        keep("radius", radius);
    }

    public void setFeather(float feather) {
        keep("feather", feather);
    }

    public void setTint(float tint) {
        keep("tint", tint);
    }
}
