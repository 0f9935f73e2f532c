/*
 * Draws a pie slice of a bitmap, starting at 12 o'clock and sweeping clockwise by percentage × 360
 * degrees. setBitmap installs a BitmapShader and stretches it over the view's current size, and
 * onSizeChanged stretches it again when the size changes. setPercentage sets the sweep and
 * redraws.
 */
package w;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.pf.common.utility.Bitmaps;

public class SectorShapeView extends View
{

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final RectF bounds = new RectF();
    private Bitmap bitmap;
    private Shader shader;
    private float percentage;

    public SectorShapeView(Context context)
    {
        super(context);
    }

    public SectorShapeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SectorShapeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public SectorShapeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void setBitmap(final Bitmap bitmap)
    {
        // When Bitmaps.isValid rejects the bitmap, the field is cleared and a bare Shader is installed
        // in its place.
        this.bitmap = Bitmaps.isValid(bitmap) ? bitmap : null;
        shader = Bitmaps.isValid(bitmap) ? new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : new Shader();
        paint.setShader(shader);
        // Before layout, getWidth and getHeight may still be 0; onSizeChanged fits the shader
        // again once the real size is known.
        updateMatrix(getWidth(), getHeight());
        invalidate();
    }

    public final void setPercentage(final float percentage)
    {
        // A value is accepted only if it is 0, 1, or not smaller than the current one. From 0.4, a
        // call with 0.3 is ignored, 0.5 is taken, and 0 resets.
        if (percentage == 1 || percentage == 0 || !(percentage < this.percentage))
        {
            this.percentage = percentage;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        updateMatrix(w, h);
    }

    private void updateMatrix(final int w, final int h)
    {
        if (bitmap != null)
        {
            final Matrix matrix = new Matrix();
            final RectF bitmapBound = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF viewBound = new RectF(0, 0, w, h);
            // FILL scales each axis independently, so the aspect ratio is not kept: a 100x50
            // bitmap in a 200x200 view is scaled by 2 horizontally and 4 vertically.
            matrix.setRectToRect(bitmapBound, viewBound, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(matrix);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        bounds.set(0, 0, getWidth(), getHeight());
        // -90 degrees is the top of the oval. useCenter joins the arc to the center, so a
        // percentage of 0.25 gives a 90-degree wedge.
        canvas.drawArc(bounds, -90, percentage * 360, true, paint);
    }
}
