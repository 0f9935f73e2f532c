// Stand-in for the GPU renderer's image view.
package com.torletro.clgpuimage;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the GPU renderer's image view: the plain surface view stand-in.
 */
public class GPUImageView extends GPUImageSurfaceView {
    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
