/*
 * Clips a view's solid background color to a rounded rectangle or a circle. Each RoundedColorView
 * owns a ShapeHelper. The helper reads the corner radius and circular flag from layout attributes,
 * copies the color of a ColorDrawable background into a bitmap-less RoundedDrawable, and installs
 * that drawable as the background. Later calls to setCornerRadius, setCircular and setColor go
 * through the helper to the drawable. The drawable marks its geometry dirty and recomputes it on
 * the next draw or outline request. RoundedDrawable.create picks a subclass by API level, and each
 * subclass supplies the gravity placement the base class needs.
 */
package w;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.pf.common.widget.R;

public final class RoundedColorView extends View
{
    private final ShapeHelper helper;

    public RoundedColorView(final Context context)
    {
        super(context);
        // Without attributes the helper starts from default values.
        helper = new ShapeHelper(this, null, 0);
    }

    public RoundedColorView(final Context context, final AttributeSet attr)
    {
        this(context, attr, 0);
    }

    public RoundedColorView(final Context context, final AttributeSet attr, final int defStyle)
    {
        super(context, attr, defStyle);
        helper = new ShapeHelper(this, attr, defStyle);
    }

    /**
     * The radius is in pixels. While the helper is in circular mode, the new value is only stored
     * and takes effect once setCircular(false) is called.
     */
    public void setCornerRadius(final float radius)
    {
        if (helper != null)
        {
            helper.setCornerRadius(radius);
        }
    }

    /**
     * Turning circular mode off makes the drawable use the helper's stored corner radius again.
     */
    public void setCircular(final boolean circular)
    {
        if (helper != null)
        {
            helper.setCircular(circular);
        }
    }

    public void setColor(final int color)
    {
        if (helper != null)
        {
            helper.setColor(color);
        }
    }

    /**
     * Keeps the requested shape apart from the drawable, so that leaving circular mode can restore
     * the last corner radius.
     */
    static final class ShapeHelper
    {
        private final View view;
        private RoundedDrawable drawable;
        private float cornerRadius, borderWidth;
        private int borderColor;
        private boolean circular;

        public ShapeHelper(final View view, final AttributeSet attributeSet, final int defStyle)
        {
            this.view = view;
            final TypedArray typedArray = view.getContext().obtainStyledAttributes(attributeSet, R.styleable.RoundedColorView);
            // getDimensionPixelOffset truncates to whole pixels, so 3.3dp at density 1.5 (4.95px)
            // becomes 4.
            cornerRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundedColorView_corner_radius, 0);
            circular = typedArray.getBoolean(R.styleable.RoundedColorView_circular, false);
            borderWidth = typedArray.getDimensionPixelOffset(R.styleable.RoundedColorView_border_width, 0);
            borderColor = typedArray.getColor(R.styleable.RoundedColorView_border_color, 0);
            // The array must not be read after recycle, so every attribute is read before this
            // line.
            typedArray.recycle();
            // The View super constructor has already applied any XML background by this point, so
            // its color can be copied.
            updateDestRect();
        }

        // Replaces the view's background with a rounded drawable that keeps the original background color.
        private void updateDestRect()
        {
            // With no resources the density stays at the default, and with no bitmap draw takes
            // the path that only fills rectF with the background paint.
            drawable = RoundedDrawable.create(null, null);

            final Drawable background = view.getBackground();

            // Only a ColorDrawable carries a color to copy. Any other background is dropped and
            // the drawable stays transparent until setColor is called.
            if (background instanceof ColorDrawable)
            {
                drawable.setColor(((ColorDrawable) background).getColor());
            }

            // setBackground exists from API 16; older levels fall back to setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16)
            {
                view.setBackground(drawable);
            } else
            {
                view.setBackgroundDrawable(drawable);
            }

            // The shape is applied after the drawable is installed, so its invalidateSelf reaches
            // the view through the drawable callback.
            applyRadius();
        }

        public void setCornerRadius(final float cornerRadius)
        {
            this.cornerRadius = cornerRadius;
            applyRadius();
        }

        public void setCircular(final boolean circular)
        {
            this.circular = circular;
            applyRadius();
        }

        /**
         * Only the drawable's background paint changes; the bitmap paint's alpha and color filter
         * are unaffected.
         */
        public void setColor(final int color)
        {
            drawable.setColor(color);
        }

        /**
         * Circular mode takes precedence over cornerRadius, because the drawable then derives its
         * radius from its own size.
         */
        private void applyRadius()
        {
            if (circular)
            {
                drawable.setCircular(true);
            } else
            {
                drawable.setCornerRadius(cornerRadius);
            }
        }
    }

    /**
     * Fills a rounded rectangle or circle with a background color, then draws an optional bitmap
     * through a clamped BitmapShader in the same shape. The destination geometry in bounds and
     * rectF is cached and rebuilt only while dirty is set.
     */
    static class RoundedDrawable extends Drawable
    {
        final Bitmap bitmap;
        /**
         * Destination rect after gravity and circle squaring. It is separate from getBounds(),
         * which is the whole area the drawable was given.
         */
        final Rect bounds = new Rect();
        private final Paint bitmapPaint, backgroundPaint;
        private final Matrix matrix = new Matrix();
        private final RectF rectF = new RectF();
        private final BitmapShader shader;
        private boolean dirty = true, circular;
        private int gravity = Gravity.FILL, density = DisplayMetrics.DENSITY_DEFAULT, scaledWidth, scaledHeight;
        private float radius;

        RoundedDrawable(final Resources res, final Bitmap bitmap)
        {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if (res != null)
            {
                // densityDpi is later used to scale the bitmap's size to this screen.
                density = res.getDisplayMetrics().densityDpi;
            }

            this.bitmap = bitmap;
            if (this.bitmap != null)
            {
                updateScaledSize();
                shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            } else
            {
                // -1 marks that there is no bitmap; the intrinsic size getters report 1 in that
                // case.
                scaledWidth = scaledHeight = -1;
                shader = null;
            }
            // The background stays invisible until setColor gives it a color.
            backgroundPaint.setColor(Color.TRANSPARENT);
        }

        private void updateScaledSize()
        {
            scaledWidth = bitmap.getScaledWidth(density);
            scaledHeight = bitmap.getScaledHeight(density);
        }

        @Override
        public void setFilterBitmap(final boolean filter)
        {
            bitmapPaint.setFilterBitmap(filter);
            invalidateSelf();
        }

        @Override
        public void setDither(final boolean dither)
        {
            bitmapPaint.setDither(dither);
            invalidateSelf();
        }

        /**
         * Places a w by h box inside container according to gravity and writes the result to
         * outRect. create returns only subclasses, and both override this method.
         */
        void applyGravity(int gravity, int w, int h, Rect container, Rect outRect)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * The result is cached until dirty is set by a bounds change, setCircular or setCornerRadius.
         */
        void updateDestRect()
        {
            if (dirty)
            {
                // Example with no bitmap and bounds of 200x100: size is 100. FILL gravity
                // stretches outRect to the full 200x100, size is measured again as 100, dx = 50
                // and dy = 0. The inset leaves a centered 100x100 square with radius 50.
                if (circular)
                {
                    int size;
                    if (bitmap == null)
                    {
                        size = Math.min(getBounds().width(), getBounds().height());
                    } else
                    {
                        size = Math.min(scaledWidth, scaledHeight);
                    }

                    applyGravity(gravity, size, size, getBounds(), bounds);
                    // Gravity can return a box of a different size than requested (FILL stretches
                    // it), so the rect is measured again and squared around its center.
                    size = Math.min(bounds.width(), bounds.height());
                    final int dx = Math.max(0, (bounds.width() - size) / 2);
                    final int dy = Math.max(0, (bounds.height() - size) / 2);
                    bounds.inset(dx, dy);
                    radius = size * 0.5f;
                } else
                {
                    // Outside circular mode the radius set by setCornerRadius stays unchanged.
                    if (bitmap == null)
                    {
                        applyGravity(gravity, getBounds().width(), getBounds().height(), getBounds(), bounds);
                    } else
                    {
                        applyGravity(gravity, scaledWidth, scaledHeight, getBounds(), bounds);
                    }
                }
                rectF.set(bounds);
                if (shader != null && bitmap != null)
                {
                    // Maps the bitmap's pixel space onto rectF. The scale is applied first, then
                    // the translation to the rect's corner; for example, a 50px-wide bitmap in a
                    // 100px-wide rect is scaled by 2.
                    matrix.setTranslate(rectF.left, rectF.top);
                    matrix.preScale(rectF.width() / bitmap.getWidth(), rectF.height() / bitmap.getHeight());
                    shader.setLocalMatrix(matrix);
                    bitmapPaint.setShader(shader);
                }
                // Later draws reuse this geometry until onBoundsChange, setCircular or
                // setCornerRadius sets dirty again.
                dirty = false;
            }
        }

        @Override
        public void draw(Canvas canvas)
        {
            // Without a bitmap only the colored shape is drawn; a radius of 0 yields a plain
            // rectangle.
            if (bitmap == null)
            {
                updateDestRect();
                canvas.drawRoundRect(rectF, radius, radius, backgroundPaint);
                return;
            }

            updateDestRect();
            // A null shader means no rounding is active (hasRadius false and not circular), so a
            // plain rect and a direct bitmap draw are used.
            if (bitmapPaint.getShader() == null)
            {
                canvas.drawRect(bounds, backgroundPaint);
                canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
            } else
            {
                canvas.drawRoundRect(rectF, radius, radius, backgroundPaint);
                canvas.drawRoundRect(rectF, radius, radius, bitmapPaint);
            }
        }

        @Override
        public void setAlpha(int alpha)
        {
            // Skips invalidation when the alpha is unchanged. Only the bitmap paint is affected;
            // the background color keeps its own alpha.
            if (alpha != bitmapPaint.getAlpha())
            {
                bitmapPaint.setAlpha(alpha);
                invalidateSelf();
            }
        }

        @Override
        public int getAlpha()
        {
            return bitmapPaint.getAlpha();
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            bitmapPaint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public ColorFilter getColorFilter()
        {
            return bitmapPaint.getColorFilter();
        }

        /**
         * computeRadius sets a radius from the bitmap size, and updateDestRect later overwrites it
         * with one taken from the placed square. Turning circular off goes through
         * setCornerRadius(0), which also drops the shader.
         */
        public void setCircular(final boolean circular)
        {
            this.circular = circular;
            dirty = true;
            if (circular)
            {
                computeRadius();
                bitmapPaint.setShader(shader);
                invalidateSelf();
            } else
            {
                setCornerRadius(0);
            }
        }

        /**
         * Without a bitmap both scaled sizes are -1, and integer division gives -1 / 2 = 0. The
         * radius then stays 0 until updateDestRect computes it from the bounds.
         */
        private void computeRadius()
        {
            final int cx = Math.min(scaledHeight, scaledWidth) / 2;
            radius = cx;
        }

        /**
         * When the radius is equal to the current one, the method returns early, so circular mode
         * is not cleared by repeating the same value.
         */
        public void setCornerRadius(final float radius)
        {
            if (!(this.radius == radius))
            {
                circular = false;
                // Leaving the circle, the shape's rect is worked out anew.
                dirty = true;
                if (hasRadius(radius))
                {
                    bitmapPaint.setShader(shader);
                } else
                {
                    bitmapPaint.setShader(null);
                }

                this.radius = radius;
                invalidateSelf();
            }
        }

        /**
         * In circular mode, and for a bitmap-less drawable, the shape depends on the bounds, so
         * the geometry must be rebuilt.
         */
        @Override
        protected void onBoundsChange(Rect bounds)
        {
            super.onBoundsChange(bounds);
            if (circular)
            {
                computeRadius();
            }
            dirty = true;
        }

        public float getCornerRadius()
        {
            return radius;
        }

        @Override
        public int getIntrinsicWidth()
        {
            // A bitmap-less drawable reports a 1x1 intrinsic size and takes its real size from the
            // bounds it is given.
            return bitmap == null ? 1 : scaledWidth;
        }

        @Override
        public int getIntrinsicHeight()
        {
            return bitmap == null ? 1 : scaledHeight;
        }

        @Override
        public int getOpacity()
        {
            // Reports OPAQUE only for FILL gravity, not circular, a bitmap without alpha, full
            // paint alpha and no rounding. Any other combination is TRANSLUCENT.
            return gravity != Gravity.FILL || circular || bitmap == null || bitmap.hasAlpha() ||
                    bitmapPaint.getAlpha() < 255 || hasRadius(radius) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
        }

        /**
         * Radii of 0.05 or less count as square corners, which also decides whether the shader is
         * attached.
         */
        private static boolean hasRadius(final float radius)
        {
            return radius > 0.05f;
        }

        public void setColor(final int color)
        {
            backgroundPaint.setColor(color);
            invalidateSelf();
        }

        /**
         * The subclass chosen at API 21 and above also reports a rounded outline.
         */
        public static RoundedDrawable create(Resources res, Bitmap bitmap)
        {
            if (Build.VERSION.SDK_INT >= 21)
            {
                return new ApiLevel21Drawable(res, bitmap);
            }

            return new CompatDrawable(res, bitmap);
        }

        @TargetApi(21)
        private static class ApiLevel21Drawable extends RoundedDrawable
        {
            protected ApiLevel21Drawable(final Resources res, final Bitmap bitmap)
            {
                super(res, bitmap);
            }

            /**
             * updateDestRect runs first, so the outline matches the rect and radius that draw
             * uses; the framework uses the outline for shadows and clipping.
             */
            @Override
            public void getOutline(Outline ol)
            {
                updateDestRect();
                ol.setRoundRect(bounds, getCornerRadius());
            }

            @Override
            void applyGravity(int gravity, int w, int h, Rect container, Rect outRect)
            {
                // The last argument, 0, is the left-to-right layout direction.
                Gravity.apply(gravity, w, h, container, outRect, 0);
            }
        }

        private static class CompatDrawable extends RoundedDrawable
        {
            CompatDrawable(Resources res, Bitmap bitmap)
            {
                super(res, bitmap);
            }

            @Override
            void applyGravity(int gravity, int w, int h, Rect container, Rect outRect)
            {
                // GravityCompat does the same placement on API levels below 21.
                GravityCompat.apply(gravity, w, h, container, outRect, 0);
            }
        }
    }
}
