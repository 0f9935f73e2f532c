/*
 * setColors stores the two colors and invalidates. onDraw then fills the whole view with a
 * horizontal gradient between them.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch that fades from one color on the left to another on the right.
 */
public class TwoColorGradientView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both colors are 0, fully transparent, until setColors is called.
     */
    private int startColor;
    private int endColor;

    public TwoColorGradientView(Context context) {
        super(context);
    }

    public TwoColorGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A new shader each draw keeps the gradient matched to the current width; CLAMP holds the
        // end colors past the ends.
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
