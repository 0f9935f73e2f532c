/*
 * Builds a Paint with anti-aliasing, bitmap filtering, and linear and subpixel text flags.
 */
package com.pf.common.utility;

import android.graphics.Paint;

public class PaintFactory {
	
	public static Paint create() {
		return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
