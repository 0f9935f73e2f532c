/*
 * RelativeLayout that starts invisible and keeps one text child. addView accepts only the first
 * TextView added. Any later child, non-text child, or call with null child or params is dropped
 * silently. The hide runnable makes the view invisible again and clears that TextView's text.
 */
package com.renvivel.ycf.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AnimatedHint extends RelativeLayout
{
	private TextView textView;
	
	private Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            setVisibility(View.INVISIBLE);
            textView.setText("");
        }
    };
	
	public AnimatedHint(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initHidden(context);
	}

	public AnimatedHint(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initHidden(context);
	}

	private void initHidden(Context context)
	{
		setVisibility(View.INVISIBLE);
	}

    private static final float[] scaleValues = { 1.3f ,1.5f, 1.0f };
    private static final float[] alphaValues = { 0.0f, 1.0f };

	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		// Ignoring null arguments means textView is only ever set from a real child.
		if (child == null || params == null)
		{
			return;
		}

		if (textView == null)
		{
			// isAssignableFrom also accepts TextView subclasses such as Button or EditText.
			if (TextView.class.isAssignableFrom(child.getClass()))
			{
				super.addView(child, params);
				textView = (TextView) child;
			}
		}
	}
}
