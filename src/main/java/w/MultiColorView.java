package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch split among two to four colors: two side by side; three with the first two side by
 * side over a part of the height and the third below; four in quarters.
 */
public class MultiColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = new int[0];
    private float split = 1f;

    public MultiColorView(Context context) {
        super(context);
    }

    public MultiColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int left, int right) {
        set(new int[]{left, right}, 1f);
    }

    /**
     * @param topFraction the part of the height the first two colors take
     */
    public void setColors(int topLeft, int topRight, int bottom, float topFraction) {
        set(new int[]{topLeft, topRight, bottom}, topFraction);
    }

    public void setColors(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        set(new int[]{topLeft, topRight, bottomLeft, bottomRight}, 0.5f);
    }

    private void set(int[] colors, float split) {
        this.colors = colors;
        this.split = split;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float w = getWidth(), h = getHeight(), top = h * split;
        if (colors.length >= 2) {
            fill(canvas, colors[0], 0, 0, w / 2, top);
            fill(canvas, colors[1], w / 2, 0, w, top);
        }
        if (colors.length == 3) {
            fill(canvas, colors[2], 0, top, w, h);
        } else if (colors.length == 4) {
            fill(canvas, colors[2], 0, top, w / 2, h);
            fill(canvas, colors[3], w / 2, top, w, h);
        }
    }

    private void fill(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
