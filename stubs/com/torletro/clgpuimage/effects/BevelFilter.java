// Stand-in for the GPU renderer's BevelFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import android.graphics.Bitmap;
import com.torletro.clgpuimage.CLBaseFilter;

/**
 * Stand-in for the GPU renderer's BevelFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class BevelFilter extends CLBaseFilter {
    public BevelFilter(float blurSize, float surfaceScale, float azimuth, float elevation, float specularExponent, float specularConstant, float[] lightColor) {
        keep("blurSize", blurSize);
        keep("surfaceScale", surfaceScale);
        keep("azimuth", azimuth);
        keep("elevation", elevation);
        keep("specularExponent", specularExponent);
        keep("specularConstant", specularConstant);
        keep("lightColor", lightColor);
    }

    public void setBitmap(Bitmap value) {
        keep("bitmap", value);
    }
}
