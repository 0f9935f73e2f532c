/*
 * A SectorShapeView that takes the camera shot button image as its bitmap. Every constructor loads
 * that bitmap after the superclass is set up.
 */
package com.renvivel.ycf.funcam;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.renvivel.ycf.R;

import w.SectorShapeView;

public final class LiveRecordingProgressView extends SectorShapeView {
    public LiveRecordingProgressView(Context context) {
        super(context);
        initBitmap();
    }

    public LiveRecordingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmap();
    }

    public LiveRecordingProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBitmap();
    }

    public LiveRecordingProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBitmap();
    }

    private void initBitmap() {
        // Skipped in the layout editor preview, so no resource is decoded there.
        if (!isInEditMode()) {
            setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_cam_shot_n));
        }
    }
}
