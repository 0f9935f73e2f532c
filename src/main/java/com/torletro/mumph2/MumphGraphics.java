/*
 * Static bitmap helpers: resizing into a new bitmap of a given size, drawing one bitmap over
 * another at a given alpha, and mirroring along one axis. scaleBitmap and alphaBlending fall back
 * to ARGB_8888 when the source reports no config.
 */
package com.torletro.mumph2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class MumphGraphics {

	public enum Direction {
		VERTICAL,
		HORIZONTAL
	}
	
	public static Bitmap scaleBitmap(Bitmap _img, int sizeW, int sizeH, int resizeMode) {

		// copy bitmap to output
		int w = _img.getWidth();
		int h = _img.getHeight();

		Bitmap.Config config = _img.getConfig();
		if(config == null) {
			config = Bitmap.Config.ARGB_8888;
		}

		Bitmap newImage = Bitmap.createBitmap(sizeW, sizeH, config);

		Canvas newCanvas = new Canvas(newImage);
		Paint inPaint = new Paint();
		inPaint.setAntiAlias(true);
		inPaint.setDither(false);

		Matrix m = new Matrix();
		// Mode 0 scales by the larger ratio and centers the overflow; e.g. 200x100 into 100x100
		// gives wRatio 0.5 and hRatio 1, so scale 1 and offsetX -50, cropping 50 pixels off each
		// side.
		if (resizeMode == 0) { // 0 is fill mode - center crop
			float wRatio = (float) sizeW / (float) w;
			float hRatio = (float) sizeH / (float) h;

			float scale = wRatio;
			float trueWidth = w*wRatio;
			float trueHeight = h*wRatio;
			float offsetX = 0.0f;
			float offsetY = (sizeH - trueHeight) / 2.0f;
			if(hRatio >= wRatio) {
				scale = hRatio;
				trueWidth = w * hRatio;
				trueHeight = h * hRatio;
				offsetX = (sizeW - trueWidth) / 2.0f;
				offsetY = 0;
			}
			float[] values = new float[9];
			values[0] = scale; values[1] = 0;     values[2] = offsetX;
			values[3] = 0;     values[4] = scale; values[5] = offsetY;
			values[6] = 0;     values[7] = 0;     values[8] = 1;
			m.setValues(values);
		} else if (resizeMode == 1) { // 1 is fit mode
			RectF src = new RectF(0, 0, w, h);
			RectF dst = new RectF(0, 0, sizeW, sizeH);
			m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}

		newCanvas.drawBitmap(_img, m, inPaint);

		return newImage;
	}

	/**
	 * Draws bm onto _img at the origin with alpha 0-255 and returns _img, changed in place; a null
	 * _img is replaced by a blank bitmap sized like bm.
	 */
	public static Bitmap alphaBlending(Bitmap _img, Bitmap bm, int alpha) {

		if (_img == null){
			
			Bitmap.Config config = bm.getConfig();
		
			if(config == null) {
				config = Bitmap.Config.ARGB_8888;
			}
			_img = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), config);
		}
		
		Canvas newCanvas = new Canvas(_img);
		Paint inPaint = new Paint();
		inPaint.setAntiAlias(true);
		inPaint.setDither(false);
		inPaint.setAlpha(alpha);
		Matrix m = new Matrix();
		newCanvas.drawBitmap(bm, m, inPaint);
		
		
		return _img;
	}
	
	public static Bitmap flip(Bitmap _img, Direction d) {
	    Matrix m = new Matrix();
	    if (d == Direction.VERTICAL) {
	        m.preScale(1, -1);
	    } else if (d == Direction.HORIZONTAL) {
	        m.preScale(-1, 1);
	    } else {
	        return _img;
	    }
	    // createBitmap builds a new mirrored bitmap; the input bitmap is not recycled here.
	    _img = Bitmap.createBitmap(_img, 0, 0, _img.getWidth(), _img.getHeight(), m, true);
	    return _img;
	}
}
