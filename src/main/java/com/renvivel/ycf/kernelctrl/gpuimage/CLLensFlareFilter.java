package com.renvivel.ycf.kernelctrl.gpuimage;

import android.graphics.Bitmap;
import com.torletro.clgpuimage.CLBaseFilter;

/** Draws a lens flare over the picture. The GL work happens in the renderer; the filter holds what it draws with. */
public class CLLensFlareFilter extends CLBaseFilter {
    public enum BlendMode {
        SCREEN, ADD, OVERLAY
    }

    public CLLensFlareFilter(Bitmap lens) {
        keep("lensBitmap", lens);
    }

    public void setFlareBitmap(Bitmap flare) {
        keep("flareBitmap", flare);
    }

    public void setFlareOpacity(float opacity) {
        keep("flareOpacity", opacity);
    }

    public void setFlarePosition(float x, float y) {
        keep("flarePosition", new float[]{x, y});
    }

    public void setFlareSize(float size) {
        keep("flareSize", size);
    }

    public void setFlareRotation(float rotation) {
        keep("flareRotation", rotation);
    }
}
