/*
 * Builds a StateListDrawable background from up to five drawable attributes for the disabled,
 * activated, selected, pressed and default states. It can also paint a colored rectangle or oval
 * over it while the view is pressed. The overlay's shape, color and inset come from the same
 * attributes. setPressed triggers the redraw and onDraw paints the inset shape. onDraw runs after
 * the background has been drawn, so the overlay sits on top of the state drawable.
 */
package w;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.pf.common.widget.R;

public class StateDrawableView extends View
{
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final RectF pressedRect = new RectF();
    private int pressedShape;
    private float pressedPadding;

    public StateDrawableView(final Context context)
    {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public StateDrawableView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        // In edit mode no attributes are read, so neither the background nor the pressed overlay
        // is set up.
        if (!isInEditMode())
        {
            final StateListDrawable stateDrawable = new StateListDrawable();
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StateDrawable);

            final int count = typedArray.getIndexCount();
            boolean dirty = false;
            Drawable pressedDrawable = null, disabledDrawable = null, selectedDrawable = null, activatedDrawable = null,
                    defaultDrawable = null;
            // getIndexCount covers only attributes actually present, so absent ones keep null or
            // 0.
            for (int i = 0; i < count; i++)
            {
                final int index = typedArray.getIndex(i);
                if (index == R.styleable.StateDrawable_drawable_disabled)
                {
                    disabledDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.StateDrawable_drawable_activated)
                {
                    activatedDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.StateDrawable_drawable_selected)
                {
                    selectedDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.StateDrawable_drawable_pressed)
                {
                    pressedDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.StateDrawable_drawable_default)
                {
                    defaultDrawable = typedArray.getDrawable(index);
                } else if (index == R.styleable.StateDrawable_pressed_shape)
                {
                    pressedShape = typedArray.getInt(index, 0);
                } else if (index == R.styleable.StateDrawable_pressed_color)
                {
                    pressedPaint.setColor(typedArray.getColor(index, 0));
                } else if (index == R.styleable.StateDrawable_pressed_padding)
                {
                    // With base and pbase of 1, a value such as "10%" becomes 0.1, meaning the
                    // overlay is inset by a tenth of the width and height on each side.
                    pressedPadding = typedArray.getFraction(index, 1, 1, 0);
                }
            }
            typedArray.recycle();

            // StateListDrawable uses the first entry that matches, so this add order gives
            // priority: disabled, activated, selected, pressed. The default entry has an empty
            // state set that matches everything, so it must be added last.
            if (disabledDrawable != null)
            {
                stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
                dirty = true;
            }

            if (activatedDrawable != null)
            {
                stateDrawable.addState(new int[]{android.R.attr.state_activated}, activatedDrawable);
                dirty = true;
            }

            if (selectedDrawable != null)
            {
                stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
                dirty = true;
            }

            if (pressedDrawable != null)
            {
                stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
                dirty = true;
            }

            if (defaultDrawable != null)
            {
                stateDrawable.addState(new int[0], defaultDrawable);
                dirty = true;
            }

            // When no drawable attributes are given, the existing background is left untouched.
            if (dirty)
            {
                if (Build.VERSION.SDK_INT >= 16)
                {
                    setBackground(stateDrawable);
                } else
                {
                    //noinspection deprecation
                    setBackgroundDrawable(stateDrawable);
                }
            }
        }
    }

    public StateDrawableView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    public void setPressed(final boolean pressed)
    {
        super.setPressed(pressed);
        // The overlay is drawn in onDraw rather than by a drawable state, so the view has to be
        // redrawn explicitly when the pressed state changes.
        if (pressedShape != 0)
        {
            invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        if (!isPressed() || pressedShape == 0)
        {
            return;
        }

        final int width = getWidth(), height = getHeight();

        // Example: with padding 0.1 on a 200x100 view, the overlay spans from (20, 10) to (180,
        // 90).
        final float x = width * pressedPadding, y = height * pressedPadding;

        pressedRect.set(x, y, width - x, height - y);
        // Shape values other than 1 and 2 draw nothing.
        switch (pressedShape)
        {
        case 1:
            canvas.drawRect(pressedRect, pressedPaint);
            break;

        case 2:
            canvas.drawOval(pressedRect, pressedPaint);
            break;
        }
    }
}
