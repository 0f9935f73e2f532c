/*
 * Draws a timed highlight over the part of a photo where a Template places its text. setTemplate
 * maps the template's text rectangle and outline points from photo pixels into view coordinates,
 * using the photo's aspect-fit size centered in the view. onDraw renders them only while the
 * hidden flag is false. startAnimation runs a fade-in, hold and fade-out sequence on the view's
 * alpha and sets hidden when it ends, while showImmediately and hide skip the animation. The
 * rectangle frame is drawn with a nine-patch drawable when one loads, and otherwise with stacked
 * rounded-rectangle strokes.
 */
package com.renvivel.ycf.widgetpool.sceneBasicView;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.torletro.roma.entity.Template;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.utility.AspectFit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateTextHighlightView extends View
{
    /**
     * Cancelled before every start, show or hide, so an older run can't change alpha or hidden
     * afterwards.
     */
    private AnimatorSet animatorSet = new AnimatorSet();
    private Paint fillPaint = new Paint();
    private Paint outerBorderPaint = new Paint();
    private Paint innerBorderPaint = new Paint();
    private RectF highlightRect = null;
    private Path highlightPath = new Path();
    private NinePatchDrawable frameDrawable = null;
    /**
     * While true, onDraw draws nothing at all, whatever the alpha is.
     */
    boolean hidden = true;
    /**
     * Checked once in init; the filled text outline is drawn only when the scene folder exists
     * under NetworkManager.rootPath.
     */
    private boolean sceneDirExists = false;

    /**
     * A no-op adapter, so an anonymous subclass can override just the callback it needs.
     */
    class EmptyAnimatorListener implements Animator.AnimatorListener
    {
        public void onAnimationCancel(Animator animation)
        {
        }

        public void onAnimationEnd(Animator animation)
        {
        }

        public void onAnimationRepeat(Animator animation)
        {
        }

        public void onAnimationStart(Animator animation)
        {
        }
    }

    public TemplateTextHighlightView(Context context)
    {
        super(context);
        init();
    }

    public TemplateTextHighlightView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TemplateTextHighlightView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Skipped in the layout editor preview, so no resources or files are read there; the
        // paints keep their defaults and no animation is built.
        if (!isInEditMode())
        {
            fillPaint.setColor(getResources().getColor(R.color.scene_template_text_fill_color));
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            outerBorderPaint.setColor(getResources().getColor(R.color.scene_template_text_outer_border_color));
            outerBorderPaint.setStyle(Paint.Style.STROKE);
            // A stroke width of 0 draws a one-pixel hairline regardless of canvas scale.
            outerBorderPaint.setStrokeWidth(0);
            outerBorderPaint.setAntiAlias(true);
            innerBorderPaint.setColor(getResources().getColor(R.color.scene_template_text_inner_border_color));
            innerBorderPaint.setStyle(Paint.Style.STROKE);
            innerBorderPaint.setStrokeWidth(0);
            innerBorderPaint.setAntiAlias(true);
            Drawable d = null;
            // A failure, or a result that is not a nine-patch, leaves frameDrawable null, which
            // makes onDraw draw the border with paints.
            try
            {
                d = getResources().getDrawable(R.drawable.scene_text_highlight);
            }
            catch (Exception e)
            {
                // Fall back to drawing the border with paints
            }
            if (d instanceof NinePatchDrawable)
                frameDrawable = (NinePatchDrawable) d;
            setupAnimations();
            sceneDirExists = (new File(NetworkManager.rootPath + "/scene/")).exists();
        }
    }

    private void setupAnimations()
    {
        // Fade in
        List<Animator> animatorList = new ArrayList<Animator>();
        // Timeline: 500 ms fade-in, 750 ms hold, 250 ms fade-out, 1500 ms in total.
        ValueAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new LinearInterpolator());
        animatorList.add(fadeIn);
        // Show
        ValueAnimator delayShow = ValueAnimator.ofInt(0);
        delayShow.setDuration(750);
        delayShow.setInterpolator(new LinearInterpolator());
        animatorList.add(delayShow);
        // Fade out
        ValueAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
        fadeOut.setDuration(250);
        fadeOut.setInterpolator(new LinearInterpolator());
        animatorList.add(fadeOut);

        animatorSet.playSequentially(animatorList);
        animatorSet.addListener(new EmptyAnimatorListener()
        {
            public void onAnimationEnd(Animator animation)
            {
                hidden = true;
                invalidate();
            }
        });
    }

    public void startAnimation()
    {
        // Cancelling a running AnimatorSet also delivers onAnimationEnd, which sets hidden; hidden
        // is cleared after the cancel so that callback can't override it.
        animatorSet.cancel();
        hidden = false;
        invalidate();
        animatorSet.start();
    }

    public void showImmediately()
    {
        animatorSet.cancel();
        hidden = false;
        setAlpha(1L);
        invalidate();
    }

    public void hide()
    {
        animatorSet.cancel();
        hidden = true;
        setAlpha(0);
        invalidate();
    }

    /**
     * Call this after layout, because the mapping uses the current view width and height;
     * photoSize holds the photo width, then the height.
     */
    public void setTemplate(Template t, int[] photoSize)
    {
        // Reset first, so a template with no text rectangle leaves no frame from the previous
        // template.
        highlightRect = null;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Example: if fitSize comes back as 1000x500 for a 1000x800 view and a 2000x1000 photo,
        // the offsets are 0 and 150 and both ratios are 0.5, so photo point (400, 200) lands at
        // (200, 250).
        Point fitSize = AspectFit.fitSize(viewWidth, viewHeight, photoSize[0], photoSize[1]);
        float fitOffsetX = (viewWidth - fitSize.x) / 2.0f;
        float fitOffsetY = (viewHeight - fitSize.y) / 2.0f;
        float ratioX = (float)fitSize.x / photoSize[0];
        float ratioY = (float)fitSize.y / photoSize[1];

        int[] rectValue = t.getTextRect(photoSize);
        if (rectValue != null)
            highlightRect = new RectF(rectValue[0], rectValue[1], rectValue[0] + rectValue[2], rectValue[1] + rectValue[3]);
        if (highlightRect != null)
        {
            highlightRect.set(highlightRect.left * ratioX + fitOffsetX, highlightRect.top * ratioY + fitOffsetY, highlightRect.right * ratioX + fitOffsetX,
                    highlightRect.bottom * ratioY + fitOffsetY);
        }

        // Cleared on each call so outlines from earlier templates don't accumulate.
        highlightPath.rewind();
        ArrayList<PointF> pointsList = t.getTextPoints(photoSize);
        if (pointsList != null)
        {
            PointF[] points = new PointF[pointsList.size()];
            for (int i = 0; i< pointsList.size(); i++)
            {
                PointF p = pointsList.get(i);
                // New PointF objects are made, so the points in the template's list are left
                // unchanged.
                p = new PointF(p.x * ratioX + fitOffsetX, p.y * ratioY + fitOffsetY);
                points[i] = p;
            }
            for (int i = 0; i < points.length; i++)
            {
                if (i == 0)
                    highlightPath.moveTo(points[i].x, points[i].y);
                else
                    highlightPath.lineTo(points[i].x, points[i].y);
            }
            // Returns to the first point to close the outline; a single point gives only a moveTo,
            // and an empty list gives an empty path.
            if (points.length > 1)
                highlightPath.lineTo(points[0].x, points[0].y); // Close path
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (!hidden)
        {
            if (sceneDirExists)
                canvas.drawPath(highlightPath, fillPaint);
            if (highlightRect != null)
            {
                if (frameDrawable == null)
                {
                    // Draw using paint
                    drawBorder(canvas, highlightRect, 3, 3, 0, fillPaint);
                    drawBorder(canvas, highlightRect, 3, 3, -1, innerBorderPaint);
                    drawBorder(canvas, highlightRect, 3, 3, 0, innerBorderPaint);
                    drawBorder(canvas, highlightRect, 3, 3, 1, outerBorderPaint);
                }
                else
                {
                    // The frame is grown by 3 px on each side around the text area, and the int
                    // casts truncate fractional coordinates.
                    int left = (int) (highlightRect.left - 3);
                    int top = (int) (highlightRect.top - 3);
                    int right = (int) (highlightRect.right + 3);
                    int bottom = (int) (highlightRect.bottom + 3);
                    frameDrawable.setBounds(left, top, right, bottom);
                    frameDrawable.draw(canvas);
                }
            }
        }
    }

    /**
     * A positive outset grows the rectangle by that amount on every side; a negative one shrinks
     * it.
     */
    private void drawBorder(Canvas canvas, RectF rect, float xRadius, float yRadius, float outset, Paint paint)
    {
        canvas.drawRoundRect(new RectF(rect.left - outset, rect.top - outset, rect.right + outset, rect.bottom + outset), xRadius, yRadius, paint);
    }
}
