/*
 * Shows and edits where the lens flare sits on the image as a rotated, scaled rectangle with a
 * rotate handle at one corner, placed over the letterboxed image area. Each draw also paints the
 * rectangle and handle in flat colors into an offscreen buffer of the same size. hitTest then
 * classifies a touch by the color of that buffer pixel. A one-finger drag on the rectangle pans, a
 * drag on the handle zooms and rotates about the frame center, and PointerTracker feeds
 * TwoFingerHandler for pinch gestures. Changes made during a gesture live in offset, rotation and
 * scaleFactor and are folded into center, baseRotation and baseScale when the gesture ends. The
 * listener is told after each step. Single taps fade the frame out or back in. setImageSize and
 * setBitmapSize must both be given non-zero sizes before anything is drawn.
 */
package com.renvivel.ycf.widgetpool.panel.overlayspanel.lensflare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.utility.BitmapUtils2;

public class LensFlareView extends View {
	/**
	 * Rotations within 5 degrees (about 0.0873 radians) of a quarter turn snap to that quarter
	 * turn in getSnappedRotation.
	 */
	public static final float SNAP_TOLERANCE = (float) Math.toRadians(5);
	public static final int MIN_WIDTH = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.text_bubble_min_width);
	public static final int MIN_HEIGHT = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.text_bubble_min_height);
	/**
	 * Falls back to 30 px when the dimension lookup throws; used as the inset of the drag bounds.
	 */
	public static final int MARGIN;
	static {
		int m = 30;
		try {
			m = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.text_bubble_margin);
		} catch (Exception e) {
			// Eating this exception
		}
		MARGIN = m;
	}

	public interface OnViewChangedListener {
		void onChanged();
	}

	private enum HittestResult {
		NONE, CENTER, HANDLE,
	}

	private enum TouchMode {
		NONE, PAN, ZOOM_ROTATE, TWOFINGER_ZOOM_ROTATE, TWOFINGER_ZOOM_ROTATE_OUTSIDEFOCUS,
	}

	private TouchMode touchMode = TouchMode.NONE;
	private float downX = 0;
	private float downY = 0;
	private PointF touchPoint;
	BitmapDrawable rotateHandle = (BitmapDrawable) getResources().getDrawable(R.drawable.btnl_rotate_control_n);
	/**
	 * Fill colors used only in the hit-test buffer; hitTest compares exact pixel values, so they
	 * must differ from each other and from the white the buffer is cleared to.
	 */
	private int centerColor = 0xFFFF0000;
	private int handleColor = 0xFF00FF00;
	private Bitmap buffer = null;
	private Canvas bufferCanvas = null;
	private Path framePath = new Path();
	private int strokeColor = 0xFFFFFFFF;
	private int strokeWidth = 2;

	private final Paint paint = new Paint();
	private RectF bounds;

	/**
	 * Zero means the limits are not yet computed; getScale then tries updateScaleLimits and skips
	 * clamping if they are still unavailable.
	 */
	private float maxScale = 0f;
	private float minScale = 0f;
	private float baseScale = 0.8f;
	private float baseRotation = 0;
	/**
	 * Committed flare center as fractions of the content rect, starting at the middle (0.5, 0.5).
	 */
	private PointF center = new PointF(0.5f, 0.5f);
	/**
	 * Gesture-time deltas (radians, multiplier and content-rect fractions) layered on the base
	 * values and reset when a gesture ends.
	 */
	private float rotation = 0;
	private float scaleFactor = 1;
	private PointF offset = new PointF(0, 0);

	private int imageWidth = 0;
	private int imageHeight = 0;
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;

	private int handleRadius = 36;
	private boolean hidden = false;
	private final Handler handler = new Handler();
	/**
	 * Upper bound, in px, for each side of the scaled frame when maxScale is computed.
	 */
	private int maxDimension = 1000;
	private GestureDetector gestureDetector;
	private OnViewChangedListener listener = null;

	/**
	 * Only used to detect a change in setIndex; starts at -1 so the first real index always counts
	 * as new.
	 */
	private int index = -1;

	private final Runnable fadeOutTask = new Runnable() {
		@Override
		public void run() {
			// Rechecked at run time because the frame may already have been hidden between posting
			// and running.
			if (!hidden) {
				fadeOut();
			}
		}
	};
	private PointerTracker pointerTracker = new PointerTracker(new TwoFingerHandler());
	private SingleTapListener tapListener = new SingleTapListener();

	public LensFlareView(Context context) {
		this(context, null);
	}

	public LensFlareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, tapListener);
		touchPoint = new PointF();
	}

	/**
	 * Multiplies the committed scale by the gesture factor and clamps it to the limits, e.g.
	 * baseScale 0.8 times scaleFactor 1.5 gives 1.2, which is returned unchanged if it lies
	 * between minScale and maxScale.
	 */
	public float getScale() {
		float computedScale = baseScale * scaleFactor;
		if (isFiniteNonZero(minScale) && isFiniteNonZero(maxScale)) {
			return Math.min(Math.max(computedScale, minScale), maxScale);
		} else {
			updateScaleLimits(getWidth(), getHeight());
			return isFiniteNonZero(minScale) && isFiniteNonZero(maxScale) ? Math.min(Math.max(computedScale, minScale), maxScale) : computedScale;
		}
	}

	public PointF getCenter() {
		return new PointF(center.x+offset.x, center.y+offset.y);
	}

	/**
	 * Adds the gesture rotation to the committed one and removes one full turn when the magnitude
	 * exceeds 360 degrees, keeping the sign (370 degrees becomes 10). It then snaps near quarter
	 * turns, e.g. 93 degrees gives +90 and -182 gives -180, while 0 and 360 both snap to 0.
	 */
	public float getSnappedRotation() {
		float computedRotation = rotation + baseRotation;
		float absRotation = Math.abs(computedRotation);
		if (absRotation > Math.toRadians(360)) {
			computedRotation = (float) (computedRotation > 0 ? absRotation - Math.toRadians(360) : -(absRotation - Math.toRadians(360)));
			absRotation = Math.abs(computedRotation);
		}
		if ((Math.abs(absRotation - Math.toRadians(0)) < SNAP_TOLERANCE) || (Math.abs(absRotation - Math.toRadians(360)) < SNAP_TOLERANCE)) {
			return (float) Math.toRadians(0);
		} else if (Math.abs(absRotation - Math.toRadians(90)) < SNAP_TOLERANCE) {
			return computedRotation > 0 ? (float) Math.toRadians(90) : (float) Math.toRadians(-90);
		} else if (Math.abs(absRotation - Math.toRadians(180)) < SNAP_TOLERANCE) {
			return computedRotation > 0 ? (float) Math.toRadians(180) : (float) Math.toRadians(-180);
		} else if (Math.abs(absRotation - Math.toRadians(270)) < SNAP_TOLERANCE) {
			return computedRotation > 0 ? (float) Math.toRadians(270) : (float) Math.toRadians(-270);
		} else {
			return computedRotation;
		}
	}

	/**
	 * Only a real change of index can schedule a fade-out, and only when skipFade is false and the
	 * frame is visible.
	 */
	public void setIndex(int index, boolean skipFade) {
		if (this.index != index) {
			this.index = index;
			if (!skipFade && !hidden) {
				postFadeOut();
			}
		}
	}

	public void scheduleFadeOut() {
		if (!hidden) {
			postFadeOut();
		}
	}

	/**
	 * Redraws only on an actual size change.
	 */
	public void setImageSize(int width, int height) {
		if (imageWidth != width || imageHeight != height) {
			imageWidth = width;
			imageHeight = height;
			invalidate();
		}
	}

	public void setBitmapSize(int width, int height) {
		if (bitmapWidth != width || bitmapHeight != height) {
			bitmapWidth = width;
			bitmapHeight = height;
			invalidate();
		}
	}

	// draw drawable as a handle, centered at (cx, cy)
	private void drawHandle(Canvas canvas, Drawable drawable, float cx, float cy) {
		// The intrinsic width is used for both sides, so the handle is drawn as a square.
		int width = drawable.getIntrinsicWidth();
		int l = (int) cx - width / 2;
		int t = (int) cy - width / 2;
		drawable.setBounds(l, t, l + width, t + width);
		drawable.draw(canvas);
	}

	/**
	 * Letterboxes the image inside the view. For example, a 1000x800 view with a 2000x1000 image
	 * (aspect 2, wider than 1.25) gives 1000x500 content at (0,150)-(1000,650).
	 */
	private Rect getContentRect() {
		Rect srcRect = new Rect();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		float contentWidth = viewWidth;
		float contentHeight = viewHeight;
		float imageAspect = (float) imageWidth / imageHeight;
		if (imageAspect < ((float) viewWidth) / viewHeight) {
			contentWidth = contentHeight * imageAspect;
		} else {
			contentHeight = contentWidth / imageAspect;
		}
		float offsetX = (viewWidth - contentWidth) / 2;
		float offsetY = (viewHeight - contentHeight) / 2;
		srcRect.set((int) offsetX, (int) offsetY, (int) (offsetX + contentWidth), (int) (offsetY + contentHeight));
		return srcRect;
	}

	/**
	 * Fits the overlay bitmap's aspect inside the content rect, scales it by getScale and centers
	 * it in the content. With 1000x500 content, a square bitmap and scale 0.8, this gives 400x400
	 * at (300,200). The flare position itself is applied later in onDraw.
	 */
	private Rect getFrameRect() {
		Rect srcRect = new Rect();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		float contentWidth = viewWidth;
		float contentHeight = viewHeight;
		float imageAspect = (float) imageWidth / imageHeight;
		if (imageAspect < ((float) viewWidth) / viewHeight) {
			contentWidth = contentHeight * imageAspect;
		} else {
			contentHeight = contentWidth / imageAspect;
		}
		float offsetX = (viewWidth - contentWidth) / 2;
		float offsetY = (viewHeight - contentHeight) / 2;
		float frameWidth;
		float frameHeight;
		float bitmapAspect;
		bitmapAspect = (float) bitmapWidth / bitmapHeight;
		if (bitmapAspect < imageAspect) {
			frameWidth = contentHeight * bitmapAspect;
			frameHeight = contentHeight;
		} else {
			frameWidth = contentWidth;
			frameHeight = contentWidth / bitmapAspect;
		}
		frameWidth *= getScale();
		frameHeight *= getScale();
		offsetX += (contentWidth - frameWidth) / 2;
		offsetY += (contentHeight - frameHeight) / 2;
		srcRect.set((int) offsetX, (int) offsetY, (int) (offsetX + frameWidth), (int) (offsetY + frameHeight));
		return srcRect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The buffer matches the view size, so touch coordinates index its pixels directly; the
		// bounds inset by MARGIN limit panning in clampTouchPoint.
		buffer = BitmapUtils2.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
		bounds = new RectF(MARGIN, MARGIN, w - MARGIN, h - MARGIN);
		updateScaleLimits(w, h);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isShown())
			return;
		// Zero sizes would give infinite or NaN aspects in the rect math, so nothing is drawn
		// until both sizes are known.
		if (bitmapWidth == 0 || bitmapHeight == 0 || imageWidth == 0 || imageHeight == 0)
			return;
		// get content rectangle
		Rect contentRect = getContentRect();
		Rect frameRect = getFrameRect();

		float offsetX = frameRect.left;
		float offsetY = frameRect.top;
		float frameWidth = frameRect.width();
		float frameHeight = frameRect.height();

		canvas.save();
		{
			// offset
			canvas.translate(offsetX, offsetY);

			PointF c = getCenter();
			// Moves the frame from the content middle by the center's distance from 0.5, converted
			// to pixels, e.g. center.x 0.6 on 1000 px content shifts it 100 px right.
			canvas.translate((c.x - 0.5f) * contentRect.width(), (c.y - 0.5f) * contentRect.height());

			// Rotates about the frame's own middle, converting the snapped radians to the degrees
			// Canvas expects.
			canvas.translate(frameRect.width() / 2, frameRect.height() / 2);
			canvas.rotate((float) (getSnappedRotation() * 180 / Math.PI));
			canvas.translate(-frameRect.width() / 2, -frameRect.height() / 2);

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(strokeColor);
			paint.setStrokeWidth(strokeWidth);
			paint.setAntiAlias(true);
			canvas.drawLine(0, 0, 0, frameHeight, paint);
			canvas.drawLine(frameWidth, 0, frameWidth, frameHeight, paint);
			canvas.drawLine(0, 0, frameWidth, 0, paint);
			canvas.drawLine(0, frameHeight, frameWidth, frameHeight, paint);

			// The handle sits on the bottom-right corner of the rotated frame.
			drawHandle(canvas, rotateHandle, frameWidth, frameHeight);

			// draw everything again to buffer
			bufferCanvas.drawColor(0xFFFFFFFF);
			// The buffer reuses the screen transform, so each colored shape lands on the same
			// pixels as the visible frame.
			bufferCanvas.setMatrix(canvas.getMatrix());

			paint.setStyle(Paint.Style.FILL);

			paint.setColor(centerColor);
			framePath.reset();
			framePath.moveTo(0, 0);
			framePath.lineTo(frameWidth, 0);
			framePath.lineTo(frameWidth, frameHeight);
			framePath.lineTo(0, frameHeight);
			framePath.close();
			bufferCanvas.drawPath(framePath, paint);

			paint.setColor(handleColor);
			// The handle circle is drawn after the frame fill, so where they overlap the handle
			// wins the hit test; its radius is twice handleRadius, 72 px.
			bufferCanvas.drawCircle(frameWidth, frameHeight, handleRadius * 2, paint);
		}
		canvas.restore();
	}

	// classifies a touch by the color drawn at that pixel in the offscreen buffer
	private HittestResult hitTest(int x, int y) {
		// The buffer holds only what the last onDraw painted, so touches outside it or outside any
		// shape report NONE.
		if (x < 0 || x >= buffer.getWidth() || y < 0 || y >= buffer.getHeight()) return HittestResult.NONE;
		int color = buffer.getPixel(x, y);
		if (color == handleColor) {
			return HittestResult.HANDLE;
		} else if (color == centerColor) {
			return HittestResult.CENTER;
		} else {
			return HittestResult.NONE;
		}
	}

	public void setListenter(OnViewChangedListener listener) {
		this.listener = listener;
	}

	public void fadeIn() {
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		animation.setRepeatCount(0);
		animation.setRepeatMode(Animation.REVERSE);
		// Fill-after keeps the end alpha; hidden changes at once, not when the animation ends.
		animation.setFillAfter(true);
		setAlpha(1.0f);
		startAnimation(animation);
		hidden = false;
	}

	public void fadeOut() {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(300);
		animation.setRepeatCount(0);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Sets the view's own alpha to 0 so it stays invisible once the animation is
				// cleared; fadeIn restores it to 1 before animating.
				setAlpha(0.0f);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		startAnimation(animation);
		hidden = true;
	}

	public void fadeInIfHidden() {
		if (hidden) {
			fadeIn();
		}
	}

	private void postFadeOut() {
		// Removing the pending task first keeps at most one fade-out queued.
		handler.removeCallbacks(fadeOutTask);
		handler.post(fadeOutTask);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector is fed before the hidden check so that a tap can fade a hidden
		// frame back in.
		gestureDetector.onTouchEvent(event);

		if (hidden)
			return true;

		pointerTracker.handleEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			// A down on the handle selects zoom/rotate and a down on the frame selects pan; a miss
			// leaves touchMode as it was, which is NONE after the last up or cancel.
			HittestResult hittest = hitTest((int) downX, (int) downY);
			switch (hittest) {
			case HANDLE:
				touchMode = TouchMode.ZOOM_ROTATE;
				break;
			case CENTER:
				touchMode = TouchMode.PAN;
				break;
			default:
				break;
			}
		}

		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			touchMode = TouchMode.NONE;

			// Commits the gesture: the offset is folded into center, and the snapped rotation and
			// clamped scale become the new bases, so the next gesture starts from zero deltas.
			PointF c = getCenter();
			center.set(c.x, c.y);
			baseRotation = getSnappedRotation();
			baseScale = getScale();
			offset.set(0, 0);
			rotation = 0;
			scaleFactor = 1;

			downX = 0;
			downY = 0;

			if (listener != null) {
				listener.onChanged();
				invalidate();
			}
		}

		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			switch (touchMode) {
			case PAN: {
				// Panning is measured from the down point to a clamped touch point, as a fraction
				// of the content size, e.g. 100 px right on 1000 px content gives offset.x 0.1.
				clampTouchPoint(event.getX(), event.getY());
				float x = touchPoint.x;
				float y = touchPoint.y;
				float tx = x - downX;
				float ty = y - downY;
				Rect contentRect = getContentRect();
				offset.set(tx / contentRect.width(), ty / contentRect.height());
				if (listener != null) {
					listener.onChanged();
					invalidate();
				}
			}
				break;
			case ZOOM_ROTATE: {
				PointF center = getCenter();
				Rect contentRect = getContentRect();
				// Vectors run from the frame center (in content pixels) to the down point and to
				// the current point. The length ratio gives the scale factor (100 px growing to
				// 150 px gives 1.5), and the angle difference gives the rotation.
				PointF down = new PointF(downX - contentRect.left, downY - contentRect.top);
				float downDx = down.x - center.x * contentRect.width();
				float downDy = down.y - center.y * contentRect.height();
				float downDist = (float) Math.sqrt(downDx * downDx + downDy * downDy);
				PointF current = new PointF(event.getX() - contentRect.left, event.getY() - contentRect.top);
				float currentDx = current.x - center.x * contentRect.width();
				float currentDy = current.y - center.y * contentRect.height();
				float currentDist = (float) Math.sqrt(currentDx * currentDx + currentDy * currentDy);
				scaleFactor = currentDist / downDist;
				float initialAngle = (float) Math.atan2(downDy, downDx);
				float currentAngle = (float) Math.atan2(currentDy, currentDx);
				rotation = currentAngle - initialAngle;
				if (listener != null) {
					listener.onChanged();
					invalidate();
				}
			}
				break;
			case NONE:
			// Two-finger modes are driven through PointerTracker and TwoFingerHandler, so this
			// switch skips them.
			case TWOFINGER_ZOOM_ROTATE:
			case TWOFINGER_ZOOM_ROTATE_OUTSIDEFOCUS:
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * A drag that starts inside bounds is pinned to bounds. One that starts outside may not move
	 * further outward than its down point on that side, e.g. with bounds.left 30 and downX 10, an
	 * x of 5 becomes 10.
	 */
	private void clampTouchPoint(float x, float y) {
		if (!bounds.contains(x, y)) {
			if (bounds.contains(downX, downY)) {
				if (x < bounds.left) x = bounds.left;
				if (x > bounds.right) x = bounds.right;
				if (y < bounds.top) y = bounds.top;
				if (y > bounds.bottom) y = bounds.bottom;
			} else {
				if (downX < bounds.left) {
					if (x < downX) x = downX;
				} else {
					if (x < bounds.left) x = bounds.left;
				}
				if (downX > bounds.right) {
					if (x > downX) x = downX;
				} else {
					if (x > bounds.right) x = bounds.right;
				}
				if (downY < bounds.top) {
					if (y < downY) y = downY;
				} else {
					if (y < bounds.top) y = bounds.top;
				}
				if (downY > bounds.bottom) {
					if (y > downY) y = downY;
				} else {
					if (y > bounds.bottom) y = bounds.bottom;
				}
			}
		}
		touchPoint.x = x;
		touchPoint.y = y;
	}

	private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps are ignored until a bitmap size is known. A visible frame fades out only on a
			// tap that misses the frame and handle, while a hidden frame fades in on any tap.
			if(bitmapWidth!=0){
			float x = e.getX();
			float y = e.getY();
			HittestResult hittest = hitTest((int) x, (int) y);
			if (!hidden) {
				if (hittest == HittestResult.NONE) {
					fadeOut();
				}
			} else {
				fadeIn();
			}
			}
			return true;
		}
	}

	private void updateScaleLimits(int width, int height) {
		// Returns early while any size is unknown, leaving the limits at 0.
		if (imageWidth == 0 || imageHeight == 0 || bitmapWidth == 0 || bitmapHeight == 0 || width == 0 || height == 0) return;

		float contentWidth = width;
		float contentHeight = height;
		float imageAspect = (float) imageWidth / imageHeight;
		if (imageAspect < ((float) width) / height) {
			contentWidth = contentHeight * imageAspect;
		} else {
			contentHeight = contentWidth / imageAspect;
		}
		float bitmapAspect = (float) bitmapWidth / bitmapHeight;
		if (bitmapAspect < imageAspect) {
			contentWidth = contentHeight * bitmapAspect;
		} else {
			contentHeight = contentWidth / bitmapAspect;
		}

		// Works from the frame size at scale 1. minScale keeps the frame at least MIN_WIDTH by
		// MIN_HEIGHT, and maxScale keeps each side within maxDimension, e.g. a 500x500 frame gives
		// maxScale 2.
		minScale = Math.max(MIN_WIDTH / contentWidth, MIN_HEIGHT / contentHeight);
		maxScale = Math.min(maxDimension / contentWidth, maxDimension / contentHeight);
	}

	/**
	 * Zero counts as "not set", matching the initial limit values.
	 */
	private boolean isFiniteNonZero(float value) {
		return !Float.isInfinite(value) && !Float.isNaN(value) && value != 0;
	}

	private interface TwoFingerListener {
		public boolean onTwoFingerMove(PointerTracker tracker);

		public boolean onTwoFingerStart(PointerTracker tracker);

		public void onTwoFingerEnd(PointerTracker tracker);
	}

	private class TwoFingerHandler implements TwoFingerListener {
		@Override
		public boolean onTwoFingerMove(PointerTracker tracker) {
			// Pivots on the finger midpoint in content fractions, or on the committed center when
			// the gesture began off the frame. The committed center is mapped through a scale and
			// rotation about that pivot, and the displacement is stored as offset. Returning false
			// stops further move callbacks until a new pointer goes down.
			if (touchMode == TouchMode.TWOFINGER_ZOOM_ROTATE || touchMode == TouchMode.TWOFINGER_ZOOM_ROTATE_OUTSIDEFOCUS) {
				scaleFactor = tracker.getScale();
				rotation = tracker.getRotation();
				// apply zoom/rotate here
				float cx = tracker.getCenterX();
				float cy = tracker.getCenterY();
				Rect contentRect = getContentRect();
				PointF newCenter = new PointF((cx - contentRect.left) / contentRect.width(), (cy - contentRect.top) / contentRect.height());
				if (touchMode == TouchMode.TWOFINGER_ZOOM_ROTATE_OUTSIDEFOCUS) {
					newCenter = center;
				}
				Matrix m = new Matrix();
				m.postTranslate(-newCenter.x, -newCenter.y);
				m.postScale(scaleFactor, scaleFactor);
				m.postRotate((float) (rotation * 180.0 / Math.PI));
				m.postTranslate(newCenter.x, newCenter.y);
				float[] points = new float[2];
				points[0] = center.x;
				points[1] = center.y;
				m.mapPoints(points);
				offset.set(points[0] - center.x, points[1] - center.y);
				if (listener != null) {
					listener.onChanged();
					invalidate();
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onTwoFingerStart(PointerTracker tracker) {
			float cx = tracker.getCenterX();
			float cy = tracker.getCenterY();
			// The midpoint of the two fingers decides the mode: on the frame it pivots on the
			// fingers, elsewhere on the frame center.
			HittestResult hittest = hitTest((int) cx, (int) cy);
			if (hittest == HittestResult.CENTER) {
				touchMode = TouchMode.TWOFINGER_ZOOM_ROTATE;
			} else {
				touchMode = TouchMode.TWOFINGER_ZOOM_ROTATE_OUTSIDEFOCUS;
			}
			return true;
		}

		@Override
		public void onTwoFingerEnd(PointerTracker tracker) {
			// Commits in the same way as a one-finger up, then reports the final state.
			PointF c = getCenter();
			center.set(c.x, c.y);
			baseRotation = getSnappedRotation();
			baseScale = getScale();
			offset.set(0, 0);
			rotation = 0;
			scaleFactor = 1;

			touchMode = TouchMode.NONE;

			if (listener != null) {
				listener.onChanged();
				invalidate();
			}
		}
	}

	/**
	 * Tracks two pointer ids and their positions at the moment the second finger went down; on
	 * each move it derives scale and rotation relative to those positions and reports to the
	 * callback.
	 */
	private class PointerTracker {
		private int pointerId1;
		private int pointerId2;
		private TwoFingerListener callback;
		private float firstX;
		private float firstY;
		private float secondX;
		private float secondY;
		private float rotation;
		private float scale;
		private boolean accepted = false;

		public PointerTracker(TwoFingerListener callback) {
			this.callback = callback;
			this.pointerId1 = -1;
			this.pointerId2 = -1;
		}

		public float getScale() {
			return scale;
		}

		public float getRotation() {
			return rotation;
		}

		public float getCenterX() {
			return (firstX + secondX) / 2.0f;
		}

		public float getCenterY() {
			return (firstY + secondY) / 2.0f;
		}

		public boolean handleEvent(MotionEvent ev) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				pointerId1 = ev.getPointerId(ev.getActionIndex());
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				rotation = 0f;
				scale = 1f;

				// Fills whichever slot is empty with the new pointer, so after the first down the
				// second finger takes slot 2, and a third finger only resets the baseline for the
				// existing pair.
				pointerId1 = (pointerId1 == -1) ? ev.getPointerId(ev.getActionIndex()) : pointerId1;
				pointerId2 = (pointerId2 == -1) ? ev.getPointerId(ev.getActionIndex()) : pointerId2;

				firstX = ev.getX(ev.findPointerIndex(pointerId1));
				firstY = ev.getY(ev.findPointerIndex(pointerId1));
				secondX = ev.getX(ev.findPointerIndex(pointerId2));
				secondY = ev.getY(ev.findPointerIndex(pointerId2));
				if (callback != null) {
					accepted = callback.onTwoFingerStart(this);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Moves are ignored unless both pointers are tracked and the last callback
				// accepted the gesture.
				if (pointerId1 == -1 || pointerId2 == -1 || !accepted) {
					break;
				}
				// measured against the positions recorded when the second finger went down
				float currentFirstX = ev.getX(ev.findPointerIndex(pointerId1));
				float currentFirstY = ev.getY(ev.findPointerIndex(pointerId1));
				float currentSecondX = ev.getX(ev.findPointerIndex(pointerId2));
				float currentSecondY = ev.getY(ev.findPointerIndex(pointerId2));

				rotation = computeAngle(secondX, secondY, firstX, firstY, currentSecondX, currentSecondY, currentFirstX, currentFirstY);
				scale = computeScale(secondX, secondY, firstX, firstY, currentSecondX, currentSecondY, currentFirstX, currentFirstY);
				if (callback != null) {
					accepted = callback.onTwoFingerMove(this);
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// Frees the slot of the lifted pointer and ends the gesture; a fresh pointer down
				// is needed before moves are reported again.
				pointerId1 = (ev.getPointerId(ev.getActionIndex()) == pointerId1) ? -1 : pointerId1;
				pointerId2 = (ev.getPointerId(ev.getActionIndex()) == pointerId2) ? -1 : pointerId2;
				rotation = 0f;
				scale = 1f;
				if (callback != null) {
					callback.onTwoFingerEnd(this);
				}
				accepted = false;
				firstX = 0f;
				firstY = 0f;
				secondX = 0f;
				secondY = 0f;
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// A full up or cancel clears both slots without calling onTwoFingerEnd; the
				// one-finger up handling in onTouchEvent commits the state instead.
				pointerId1 = -1;
				pointerId2 = -1;
				break;
			}
			}

			return true;
		}

		private float computeAngle(float xa1, float ya1, float xa2, float ya2, float xb1, float yb1, float xb2, float yb2) {
			// Measures the direction of the vector from the first to the second pointer at the
			// start and now, and returns the change in radians.
			float angle1 = (float) Math.atan2((ya1 - ya2), (xa1 - xa2));
			float angle2 = (float) Math.atan2((yb1 - yb2), (xb1 - xb2));
			return angle2 - angle1;
		}

		private float computeScale(float xa1, float ya1, float xa2, float ya2, float xb1, float yb1, float xb2, float yb2) {
			// Returns the ratio of the current finger distance to the starting one, e.g. 200 px
			// apart growing to 300 px gives 1.5.
			float length1 = (float) Math.sqrt((ya1 - ya2) * (ya1 - ya2) + (xa1 - xa2) * (xa1 - xa2));
			float length2 = (float) Math.sqrt((yb1 - yb2) * (yb1 - yb2) + (xb1 - xb2) * (xb1 - xb2));
			return length2 / length1;
		}
	}
}
