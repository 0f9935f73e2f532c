/*
 * Full-screen photo viewer: it shows the photo named by the launching intent in a pager, fits each
 * loaded bitmap inside its page, and lets the user pinch, double-tap, drag and fling to zoom and
 * pan the image. Every touch on a page goes through one touch listener, which records the touched
 * image as currentView. That listener hands events to a scale detector when more than one pointer
 * is down, and to a gesture detector otherwise. Panning keeps the image edges inside the pager and
 * lets the pager intercept touches again once the image has no horizontal room left to move. An
 * optional rectangle from the intent drives a one-time grow-in animation for the opening photo.
 */
package com.torletro.beautycircle.controller.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.view.widgetpool.common.NonSwipableViewPager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.UUID;

import w.PfImageView;

/**
 * Implements the animator update callback itself so that fling animation frames arrive in
 * onAnimationUpdate and are turned into pans.
 */
public class PhotoViewerActivity extends BaseFbActivity implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Static, so it is created once when the class loads and is shared by every instance of the
     * activity.
     */
    public static final UUID sessionId = UUID.randomUUID();
    /**
     * One pager entry; a null uri gives a page with no image, which skips the fit and transition
     * logic.
     */
    protected class PhotoItem {
        Uri uri;
        String caption;

        PhotoItem() {
        }
        PhotoItem(Uri uri, String caption) {
            this.uri = uri;
            this.caption = caption;
        }
    }
    /**
     * Backs the pager adapter: its size is the page count and its indexes are page positions.
     */
    protected final ArrayList<PhotoItem> photos = new ArrayList<>();
    /**
     * Page shown first, and the only page that plays the opening transition; set back to 0 once
     * that transition starts.
     */
    protected int currentIndex = 0;
    /**
     * Read from the intent as left, top, width and height: the first two become start translations
     * and the last two are divided by the fitted width and height to get start scales. Null means
     * no opening transition.
     */
    private int[] transitionRect = null;

    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    protected NonSwipableViewPager viewPager = null;

    protected View topBar = null;

    /**
     * Adds one photo from the PhotoUri extra with an empty caption and reports success; onCreate
     * builds the views only when this returns true.
     */
    protected boolean addPhotoFromIntent() {
        final Intent intent = getIntent();

        String uri = intent.getStringExtra("PhotoUri");
        photos.add(new PhotoItem(Uri.parse(uri), ""));

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_photo_viewer);

        // Read before the photos and views are set up, so it is present when the first bitmap
        // arrives.
        transitionRect = getIntent().getIntArrayExtra("TransitionRect");

        if (addPhotoFromIntent()) {
            initViews();
            initGestureDetectors();
            onCreateDone(savedInstanceState, false);
        }
    }

    protected void initViews() {
        // Top overlay
        topBar = findViewById(R.id.photo_view_top);
        findViewById(R.id.photo_view_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button follows the same path as the back key.
                handleBackPressed();
            }
        });

        // Photos
        viewPager = (NonSwipableViewPager)findViewById(R.id.photo_view_pager);
        if (viewPager != null) {
            // Gap of 20 pixels between adjacent pages.
            viewPager.setPageMargin(20);
            viewPager.setAdapter(pagerAdapter);
            if (currentIndex >= 0) {
                // Jumps to the first page without a scroll animation.
                viewPager.setCurrentItem(currentIndex, false);
            }
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    onPhotoSelected(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // Neighbouring images are found by the integer position tag set in
                        // instantiateItem; a neighbour that does not exist returns null, and
                        // resetTransform skips it.
                        int pos = viewPager.getCurrentItem();

                        // For previous and next pages, zoom level & offset must be reset to default value.
                        resetTransform(viewPager.findViewWithTag(pos - 1));
                        resetTransform(viewPager.findViewWithTag(pos + 1));
                    }
                }

                private void resetTransform(View view) {
                    if (view != null) {
                        view.setTranslationX(0.0f);
                        view.setTranslationY(0.0f);
                        view.setScaleX(1.0f);
                        view.setScaleY(1.0f);
                    }
                }
            });
        }
    }

    /**
     * Empty hook, called with the new position whenever the pager selects a different page.
     */
    protected void onPhotoSelected(int index) {
    }

    /**
     * The same listener object serves taps, double taps, scrolls and flings; the scale detector
     * has a separate listener.
     */
    protected void initGestureDetectors() {
        gestureDetector = new GestureDetector(this, gestureListener);
        gestureDetector.setOnDoubleTapListener(gestureListener);

        // Setup pinch detector
        scaleDetector = new ScaleGestureDetector(this, scaleListener);
    }

    /**
     * Empty hook that onDestroy runs before the base class tears down.
     */
    protected void releaseResources() {
    }

    @Override
    public void onDestroy() {
        Log.info();
        releaseResources();
        super.onDestroy();
    }

    /**
     * Empty hook, called before a page's views are inflated.
     */
    protected void onPhotoInstantiated(int index) {
    }

    /**
     * Each page is a freshly inflated layout holding one image, and the layout object itself is
     * the page key that isViewFromObject compares against.
     */
    protected PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            RelativeLayout photoLayout = null;

            // A position beyond the list, or a null entry, yields no view, and nothing is added to
            // the container.
            if (position < photos.size()) {
                final PhotoItem photo = photos.get(position);
                if (photo != null) {
                    // Notify the derived class that the item is instantiated.
                    onPhotoInstantiated(position);

                    LayoutInflater inflater = (LayoutInflater)PhotoViewerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    photoLayout = (RelativeLayout)inflater.inflate(R.layout.bc_view_item_photo_viewer_photo, container, false);
                    // Every page shares one touch listener, which is how gestures reach the image
                    // on whichever page was touched.
                    photoLayout.setOnTouchListener(touchListener);
                    final PfImageView imageView = (PfImageView)photoLayout.findViewById(R.id.photo_view_photo);
                    if (photo.uri != null) {
                        imageView.setImageURI(photo.uri);
                        // The position tag lets the pager's idle handler find neighbouring images
                        // to reset.
                        imageView.setTag(position);
                        final RelativeLayout parentLayout = photoLayout;
                        imageView.setOnBitmapSetListener(new PfImageView.BitmapSetListener() {
                            @Override
                            public void onBitmapSet(Bitmap bmp) {
                                // Remove listener after initial view transformation.
                                imageView.setOnBitmapSetListener(null);

                                int vW = parentLayout.getWidth();
                                int vH = parentLayout.getHeight();
                                float viewAspect = (float)vW / vH;
                                float bmpAspect = (float)bmp.getWidth() / bmp.getHeight();

                                // Reset image size to make it all fit into its parent view.
                                float scale;
                                int dx, dy;
                                // Whichever side is relatively larger fills the view, and the
                                // other side is centred. Example: a 1080x1920 view (aspect 0.5625)
                                // and a 2000x1000 bitmap (aspect 2) take the first branch, giving
                                // scale 0.54, dx 0 and dy (1920 - 540) / 2 = 690.
                                if (viewAspect < bmpAspect) {
                                    scale = (float)vW / bmp.getWidth();
                                    dx = 0;
                                    dy = (int) ((vH - bmp.getHeight() * scale) / 2);
                                } else {
                                    scale = (float)vH / bmp.getHeight();
                                    dx = (int) ((vW - bmp.getWidth() * scale) / 2);
                                    dy = 0;
                                }

                                // Modify image layout to make its real bounding size equals to w x h.
                                int w = (int)(bmp.getWidth() * scale);
                                int h = (int)(bmp.getHeight() * scale);
                                RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                                imageParam.width = w;
                                imageParam.height = h;
                                imageView.setLayoutParams(imageParam);

                                // If a transition rect is given, play the open transition animation.
                                if (currentIndex == position && transitionRect != null && !transitionDone) {
                                    imageView.setTranslationX(transitionRect[0] - dx);
                                    imageView.setTranslationY(transitionRect[1] - dy);
                                    imageView.setScaleX((float)transitionRect[2] / w);
                                    imageView.setScaleY((float)transitionRect[3] / h);
                                    animateTransform(imageView, 0, 0, 1.0f, 1.0f);
                                    // Clearing the index and setting transitionDone keeps the
                                    // animation from replaying when pages are instantiated again.
                                    currentIndex = 0;
                                    transitionDone = true;
                                }
                            }
                        });
                    }
                    container.addView(photoLayout);
                }
            }
            // Null when the position had no photo; otherwise the layout already added to the
            // container.
            return photoLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View photoLayout = (View)object;
            // Removes the page from the pager directly, because the pager is the container passed
            // into instantiateItem.
            viewPager.removeView(photoLayout);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view.equals(o);
        }

        @Override
        public int getCount() {
            return photos.size();
        }
    };

    /**
     * Single-pointer gestures: a tap toggles the top bar, a double tap zooms, a scroll pans, and a
     * fling starts a decelerating pan.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        // Returning true makes the detector report the down event as consumed, and the touch
        // listener returns that result, so the page keeps receiving the rest of the gesture.
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // A confirmed tap fires only once a double tap is ruled out, so toggling the bar does not
        // collide with double-tap zoom.
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleTopBar(e);
            return true;
        }

        public boolean onDoubleTap(MotionEvent e) {
            zoomAt((PfImageView)currentView, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            panImage((PfImageView)currentView, distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling distance is a tenth of the velocity; for example, 1000 px/s gives 100 px,
            // spread over a 200 ms decelerating animation.
            float progress = 0.2f;
            float transX = velocityX * progress / 2;
            float transY = velocityY * progress / 2;
            // Flips the sign when the finger moved in the direction of the velocity, so the
            // distance matches scroll deltas (previous minus current position), which panImage
            // subtracts. Example: a rightward fling with velocityX 1000 gives -100, which moves
            // the image right.
            transX = (e1.getX() - e2.getX()) * velocityX < 0 ? -transX : transX;
            transY = (e1.getY() - e2.getY()) * velocityY < 0 ? -transY : transY;
            animateFling(transX, transY);

            return true;
        }
    };

    /**
     * Last animated fling values, used to turn absolute animation values into per-frame deltas.
     */
    private float lastTranslateX = 0.0f;
    private float lastTranslateY = 0.0f;
    /**
     * Pinch focus relative to the image view's position, divided by the scale at the start of the
     * pinch.
     */
    private float focusOffsetX = 0.0f;
    private float focusOffsetY = 0.0f;
    /**
     * Horizontal translation of the image when the current pinch began; a value of zero selects
     * the focus-anchored branch in onScale.
     */
    private float startTranslateX = 0.0f;
    /**
     * Scale applied by the previous scale event, used to measure how far the scale has moved since
     * then.
     */
    private float currentScale = 0.0f;

    /**
     * Two-finger pinch zoom on currentView, with the scale kept between 1 and maxZoom.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            PfImageView view = (PfImageView)currentView;
            if (view != null) {
                // The limit is six times the ratio of bitmap width to view width; for example, a
                // 2000-pixel-wide bitmap in a 1080-wide view allows about 11.1x.
                final float maxZoom = 6.0f * view.getBitmapWidth() / view.getWidth();
                final float deltaScale = detector.getScaleFactor();
                // Applies this event's factor to the current scale, never going below 1 (fitted)
                // or above maxZoom.
                final float newScale = Math.max(1.0f, Math.min(currentView.getScaleX() * deltaScale, maxZoom));
                float[] offset = new float[]{0f, 0f};

                int top = view.getTop();

                float newOffsetX = focusOffsetX * newScale;
                float newOffsetY = focusOffsetY * newScale;
                float absOffsetX = Math.abs(focusOffsetX - newOffsetX);
                float absOffsetY = Math.abs(focusOffsetY - newOffsetY);

                float startX = view.getTranslationX();
                float startY = view.getTranslationY();

                // If the image was not panned when the pinch began, the translation is chosen so
                // the focus point stays under the fingers. Example: focusOffsetX 200 at new scale
                // 2 gives a translation of 200 - 400 = -200.
                if (startTranslateX == 0.0f) {
                    offset[0] = focusOffsetX - newOffsetX;
                    offset[1] = focusOffsetY - newOffsetY;
                } else {
                    // If the image was already panned, the current translation is shifted by the
                    // focus offset times the change in scale: left and up when zooming in, right
                    // and down when zooming out. It snaps to zero once the scale returns to 1.
                    float travelX = focusOffsetX * Math.abs(currentScale - newScale);
                    float travelY = focusOffsetY * Math.abs(currentScale - newScale);


                    if (deltaScale > 1f) {
                        startX = startX - travelX;
                        startY = startY - travelY;
                    } else {
                        startX = startX + travelX;
                        startY = startY + travelY;
                    }

                    offset[0] = startX;
                    offset[1] = startY;

                    if (newScale == 1) {
                        offset[0] = 0;
                        offset[1] = 0;
                    }
                }

                // The horizontal translation is never positive, and the vertical translation never
                // exceeds the view's top, which stops the left and top edges from being pulled
                // into view.
                if (offset[0] > 0) {
                    offset[0] = 0;
                }
                if (offset[1] > top) {
                    offset[1] = top;
                }

                currentScale = newScale;
                view.setScaleX(newScale);
                view.setScaleY(newScale);
                view.setTranslationX(offset[0]);
                view.setTranslationY(offset[1]);
            }
            return true;
        }
        // Computes the starting scale and focus offset that onScale reads, and stores the current
        // horizontal translation in the field of the same name.
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            PfImageView view = (PfImageView)currentView;
            final float maxZoom = 6.0f * view.getBitmapWidth() / view.getWidth();
            final float newScale = Math.max(1.0f, Math.min(detector.getScaleFactor() * currentView.getScaleX(), maxZoom));
            currentScale = newScale;

            float wherePressedX = view.getX();
            float wherePressedY = view.getY();
            float startTranslateX = view.getTranslationX();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            // Distance of the focus from the view's on-screen position, which is its left or top
            // plus its translation.
            focusOffsetX = focusX - wherePressedX;
            focusOffsetY = focusY - wherePressedY;

            // Dividing by the scale expresses the offset in unscaled image units; for example, a
            // 400-pixel offset at scale 2 becomes 200.
            focusOffsetX = focusOffsetX / newScale;
            focusOffsetY = focusOffsetY / newScale;

            PhotoViewerActivity.this.startTranslateX = startTranslateX;
            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    /**
     * Image view of the most recently touched page, set on every touch event; all gesture handlers
     * act on it.
     */
    private View currentView = null;
    /**
     * On each new touch down it is removed from the pager's queue and cleared.
     */
    private Runnable pendingRunnable = null;
    /**
     * Set once the opening transition starts, so the transition runs only once.
     */
    private boolean transitionDone;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            currentView = v.findViewById(R.id.photo_view_photo);
            // A finger lift ends a pan that panImage started, and a new touch down cancels any
            // runnable still queued on the pager.
            if (event.getAction() == MotionEvent.ACTION_UP && interacting) {
                onGestureEnd((PfImageView)currentView);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN && pendingRunnable != null) {
                viewPager.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }
            
            // Stops the pager from intercepting at the start of each gesture; panImage and zoomAt
            // release this when the image cannot move further.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                viewPager.requestDisallowInterceptTouchEvent(true);
            }
            // Multi-pointer events go only to the scale detector and single-pointer events only to
            // the gesture detector; the chosen detector's result tells the system whether the
            // touch was consumed.
            return event.getPointerCount() > 1 ? scaleDetector.onTouchEvent(event) : gestureDetector.onTouchEvent(event);
        }
    };


    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout.
     */
    protected void toggleTopBar(MotionEvent ev) {
        topBar.setVisibility(topBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A double tap toggles between fitted (scale 1) and maximum zoom, animating over 300 ms.
     */
    private void zoomAt(PfImageView view, float x, float y) {
        if (view != null) {
            float[] offsets = new float[] {0.0f, 0.0f};

            // Converts the tap into coordinates relative to the image view's position.
            x -= view.getX();
            y -= view.getY();

            final float maxZoom = 6.0f * view.getBitmapWidth() / view.getWidth();
            final float newScale;
            if (view.getScaleX() == 1.0f) {
                newScale = maxZoom;
                // These offsets keep the tapped point in place at the new scale. Example: a tap
                // 100 px from the image's left with maxZoom 3 gives a translation of 100 * (1 - 3)
                // = -200.
                offsets[0] = x * (1 - newScale);
                offsets[1] = y * (1 - newScale);
                adjustZoom(view, newScale, offsets);
                viewPager.requestDisallowInterceptTouchEvent(true);
            } else {
                // Zooming out returns the offsets to zero and lets the pager take swipes again.
                newScale = 1.0f;
                viewPager.requestDisallowInterceptTouchEvent(false);
            }

            animateTransform(view, offsets[0], offsets[1], newScale, newScale);
        }
    }

    /**
     * True while a pan is in progress; onGestureEnd clears it on the finger lift.
     */
    boolean interacting = false;
    /**
     * Moves the image by the negated scroll delta, trimming the delta so the image edges stay
     * within the pager. It lets the pager intercept touches when the image is at a horizontal
     * edge.
     */
    private void panImage(PfImageView view, float dx, float dy) {
        if (view != null) {
            interacting = true;
            float viewLeft = view.getX();
            float viewTop = view.getY();
            float viewHeight = view.getHeight();

            // A positive dx moves the image left, and is allowed only while the image's scaled
            // right edge lies beyond the pager's right edge, trimmed to the remaining overhang.
            // Example: a right edge at 1200 in a 1080 pager leaves 120, so a dx of 150 becomes
            // 120.
            if (dx > 0.0f) {
                float imageRight = view.getX() + view.getWidth() * view.getScaleX();
                float imageRightDiff = imageRight - viewPager.getWidth();
                if (imageRightDiff <= 0.0f) {
                    dx = 0.0f;
                    viewPager.requestDisallowInterceptTouchEvent(false);
                } else if (imageRightDiff < dx) {
                    dx = imageRightDiff;
                    viewPager.requestDisallowInterceptTouchEvent(true);
                } else {
                    viewPager.requestDisallowInterceptTouchEvent(true);
                }
            } else if (dx < 0.0f) {
                // A negative dx moves the image right, and is allowed only while its left edge is
                // off-screen; it is trimmed so the edge stops at 0.
                if (viewLeft >= 0.0f) {
                    dx = 0.0f;
                    viewPager.requestDisallowInterceptTouchEvent(false);
                } else if ((viewLeft - dx) > 0.0f) {
                    dx = viewLeft;
                    viewPager.requestDisallowInterceptTouchEvent(true);
                } else {
                    viewPager.requestDisallowInterceptTouchEvent(true);
                }
            } else {
                // No horizontal movement disables the pager; onGestureEnd enables it again.
                viewPager.setEnabled(false);
            }
            view.setTranslationX(view.getTranslationX() - dx);

            float imageBottom = viewHeight * view.getScaleY() + viewTop;
            float imageBottomDiff = imageBottom - viewPager.getHeight();
            // At scale 1 the image is fitted, so no vertical movement is applied.
            if (view.getScaleY() == 1.0f) {
                dy = 0.0f;
            } else if (dy > 0.0f) {
                // A positive dy moves the image up, limited by how far the image's bottom extends
                // past the pager.
                if (viewTop <= 0.0f) {
                    if (imageBottomDiff < 0.0f)
                        dy = 0.0f;
                    else if (imageBottomDiff < dy)
                        dy = imageBottomDiff;
                } else if (viewTop > 0.0f) {
                    if (imageBottomDiff > 0.0f) {
                        imageBottomDiff = Math.abs(imageBottomDiff) > Math.abs(viewTop) ? imageBottomDiff : viewTop;
                        if (imageBottomDiff < dy) {
                            dy = imageBottomDiff;
                        }
                    } else if (viewTop < dy)
                        dy = viewTop;
                }
            } else if (dy < 0.0f) {
                // A negative dy moves the image down, limited by the image's top position.
                if (viewTop <= 0.0f) {
                    if (imageBottomDiff < 0.0f) {
                        imageBottomDiff = Math.abs(imageBottomDiff) > Math.abs(viewTop) ? imageBottomDiff : viewTop;
                        if (imageBottomDiff > dy)
                            dy = imageBottomDiff;
                    } else if (viewTop > dy)
                        dy = viewTop;
                } else if (viewTop > 0.0f) {
                    if (imageBottomDiff >= 0.0f) {
                        dy = 0.0f;
                    } else {
                        if (Math.abs(imageBottomDiff) < Math.abs(dy))
                            dy = imageBottomDiff;
                    }
                }
            }
            view.setTranslationY(view.getTranslationY() - dy);

        }
    }

    /**
     * Runs on the finger lift after a pan. It re-enables the pager when the image's right edge
     * (its translation plus its scaled width) is within 10 px of the view width, or when its left
     * position is greater than -10.
     */
    private void onGestureEnd(PfImageView view) {
        interacting = false;
        if (view != null) {
            float viewRightMargin = 10.0f;
            float viewLeftMargin = 10.0f;
            float imageRight = view.getTranslationX() + view.getWidth() * view.getScaleX();
            if (imageRight - viewRightMargin < view.getWidth()) {
                viewPager.setEnabled(true);
            } else if (view.getX() + viewLeftMargin > 0f) {
                viewPager.setEnabled(true);
            }
        }
    }

    private int adjustZoom(PfImageView view, float targetScale, float[] offset) {
        return 0;
    }

    /**
     * Animates translation and scale together, from the view's current values to the given end
     * values, over 300 ms.
     */
    private void animateTransform(View view, float transX, float transY, float scaleX, float scaleY) {
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat("translationX", transX);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY", transY);
        PropertyValuesHolder scaleValuesX = PropertyValuesHolder.ofFloat("scaleX", scaleX);
        PropertyValuesHolder scaleValuesY = PropertyValuesHolder.ofFloat("scaleY", scaleY);

        ObjectAnimator.ofPropertyValuesHolder(view, translationX, translationY, scaleValuesX, scaleValuesY)
                .setDuration(300)
                .start();
    }

    /**
     * The names translateX and translateY only label the animated values: onAnimationUpdate reads
     * them back by those names and applies them through panImage, not as view properties.
     */
    private void animateFling(float transX, float transY) {

        // Property value holder
        PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("translateX", transX);
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("translateY", transY);

        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(translateX, translateY);
        animator.addUpdateListener(this);
        animator.setInterpolator(new DecelerateInterpolator());

        // Reset so that the first frame's delta is measured from zero.
        lastTranslateX = 0.0f;
        lastTranslateY = 0.0f;
        animator.setDuration(200).start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float newX = Float.valueOf(animation.getAnimatedValue("translateX").toString());
        float newY = Float.valueOf(animation.getAnimatedValue("translateY").toString());

        // Frame-to-frame difference, so the total pan over the animation equals the fling distance
        // unless panImage trims it at the edges.
        float diffX = newX - lastTranslateX;
        float diffY = newY - lastTranslateY;

        lastTranslateX = newX;
        lastTranslateY = newY;

        if (diffX != 0f || diffY != 0f) {
            panImage((PfImageView) currentView, diffX, diffY);
        }
    }
}
