package com.renvivel.ycf.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.StrokeEngine;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;

/**
 * The photo that the picker squared for a cutout (buffer -11, or -13 for a background). Apply
 * hands a photo on to the editor with the cutout's stroke engine set up for it; a background
 * goes back to the cutout page as buffer -12.
 */
public class CutoutCropActivity extends BaseActivity {
    private boolean background;
    private ImageBuffer buffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        background = getIntent().getBooleanExtra("CUTOUT_REQUEST_BACKGROUND", false);
        buffer = ViewEngine.getInstance().getImageBuffer(background ? -13L : -11L, 1.0, null);
        if (buffer == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_cutout_crop);
        Bitmap bitmap = BitmapUtils2.createBitmap((int) buffer.getWidth(), (int) buffer.getHeight(), Bitmap.Config.ARGB_8888);
        buffer.copyToBitmap(bitmap);
        ((ImageView) findViewById(R.id.cutoutCropImage)).setImageBitmap(bitmap);
        findViewById(R.id.cutoutCropApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
    }

    private void apply() {
        if (background) {
            ViewEngine.getInstance().setImageBuffer(-12L, buffer);
            ViewEngine.getInstance().release(-13L, false);
        } else {
            StrokeEngine.getInstance().release();
            StrokeEngine.getInstance().init(-11L, buffer);
            startActivity(new Intent(this, EditViewActivity.class).putExtras(getIntent()));
        }
        finish();
    }
}
