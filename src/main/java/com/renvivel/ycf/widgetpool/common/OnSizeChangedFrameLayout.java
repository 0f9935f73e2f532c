/*
 * FrameLayout that passes each size change on to at most one listener, after the superclass has
 * handled it.
 */
package com.renvivel.ycf.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OnSizeChangedFrameLayout extends FrameLayout {

	private OnSizeChangedListener sizeChangedListener;
	public   OnSizeChangedFrameLayout(Context context) {
		super(context);
	}
	public   OnSizeChangedFrameLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	public   OnSizeChangedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
   	    super.onSizeChanged(w, h, oldw, oldh);
   	    // With no listener set, size changes are handled only by FrameLayout; setting a new
   	    // listener replaces the old one.
   	    if (sizeChangedListener != null){
   	    	sizeChangedListener.onSizeChange(w, h, oldw, oldh);
   	    }
	}
	
	public void setOnSizeChangedListener(OnSizeChangedListener listener){
		sizeChangedListener = listener;
	}
	public interface OnSizeChangedListener
	{
		public void onSizeChange(int w, int h, int oldw, int oldh);
	}
}
