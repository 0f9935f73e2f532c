/*
 * Checks, under Robolectric with native graphics, that a pan-and-zoom viewer fits an 800x600
 * striped photo into a 400x300 view, zooms in on a two-finger spread and pans on a one-finger
 * drag, while a 60x60 bird view follows along. The photo reaches the viewer only through the
 * shared ViewEngine under IMAGE_ID, so it is registered before loadImage. Both views are laid out
 * by hand before any touch. Synthetic touch events then go through dispatchTouchEvent, and the
 * test reads back the zoom mode, scale, display bounds and the pixel at the middle of the bird
 * view.
 */
package com.renvivel.ycf.kernelctrl.panzoomviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pf.common.PfCommon;
import com.renvivel.ycf.kernelctrl.BirdView;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanZoomViewerTest {
    private static final long IMAGE_ID = 63;

    /**
     * Builds a finger event with one pointer per row of points, giving pointer ids 0, 1, … in row
     * order so a finger keeps its id across a gesture; every event of a gesture shares the down
     * time while the event time is the current uptime.
     */
    private static MotionEvent event(long down, int action, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The colour at the middle of what the bird view draws, once its queued frame is taken in. */
    private static int birdViewCenter(BirdView birdView) {
        // Idling the main looper runs anything posted to the bird view before it is drawn, so the
        // pixel reflects the latest viewer state.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap drawn = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        birdView.draw(new Canvas(drawn));
        // Forcing the alpha byte to ff lets the result compare with the opaque Color constants
        // whatever alpha the drawn pixel carries.
        return drawn.getPixel(30, 30) | 0xff000000;
    }

    @Test
    public void followsAPinchAndAPanAndShowsTheBirdView() {
        // PfCommon is set up before the engine and views are touched; the extra string list is
        // empty.
        PfCommon.init(Robolectric.setupActivity(Activity.class), Collections.<String>emptyList());
        // Three upright stripes: red, green from x 300, blue from x 500.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Canvas stripes = new Canvas(photo);
        // clipRect intersects with the canvas clip, so each stripe gets a fresh Canvas to draw
        // outside the previous stripe's clip.
        stripes.clipRect(300, 0, 500, 600);
        stripes.drawColor(Color.GREEN);
        stripes = new Canvas(photo);
        stripes.clipRect(500, 0, 800, 600);
        stripes.drawColor(Color.BLUE);
        ViewEngine.getInstance().setSourceBuffer(IMAGE_ID, new ImageBuffer(photo));

        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        PanZoomViewer viewer = new PanZoomViewer(activity);
        BirdView birdView = new BirdView(activity);
        root.addView(viewer, new FrameLayout.LayoutParams(400, 300));
        root.addView(birdView, new FrameLayout.LayoutParams(60, 60));
        activity.setContentView(root);
        // Explicit measure and layout give the viewer its 400x300 size before loadImage, which the
        // fit scale depends on.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 300);

        viewer.loadImage(IMAGE_ID, null, null);
        viewer.setBirdView(birdView);
        // Both 400/800 and 300/600 are 0.5, so at fit the photo fills the view exactly.
        assertEquals(0.5f, viewer.imageInfo.scaleInfo.fitScale, 0.001f);
        assertEquals(PanZoomViewer.ZoomMode.FitScreen, viewer.getZoomMode());

        // Two fingers moving apart (further than the platform's minimum scaling span) zoom in.
        long down = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[][]{{100, 150}}));
        // Shifting the index into the action marks pointer index 1 as the finger going down.
        viewer.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{100, 150}, {300, 150}}));
        for (int step = 1; step <= 5; step++) {
            // Each step moves both fingers 15 px outward about x 200, so the span grows from 200
            // to 350 px while the focus stays at the view's middle.
            viewer.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, new float[][]{{100 - 15 * step, 150}, {300 + 15 * step, 150}}));
        }
        assertTrue(viewer.imageInfo.scaleInfo.currentScale > 0.5f);
        assertEquals(PanZoomViewer.ZoomMode.ZoomIn, viewer.getZoomMode());
        assertEquals(View.VISIBLE, birdView.getVisibility());
        // The bird view shows the part of the photo at the middle of the view: the green stripe.
        assertEquals(Color.GREEN, birdViewCenter(birdView));
        // Lifting pointer index 1 and then the last finger ends the gesture, after which the bird
        // view is expected to hide.
        viewer.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{25, 150}, {375, 150}}));
        viewer.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[][]{{25, 150}}));
        assertEquals(View.INVISIBLE, birdView.getVisibility());

        // One finger drags the zoomed photo; it still covers the whole view.
        float before = viewer.getDisplayBounds().left;
        down = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[][]{{200, 150}}));
        for (int step = 1; step <= 5; step++) {
            // Each step drags 30 px left, 150 px in all, moving the photo's right side toward the
            // middle.
            viewer.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, new float[][]{{200 - 30 * step, 150}}));
        }
        // Dragged to the left, the middle of the view and the bird view are on the blue stripe.
        assertTrue(viewer.convert(200, 150, false).pointX * 800 > 500);
        assertEquals(Color.BLUE, birdViewCenter(birdView));
        viewer.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[][]{{50, 150}}));
        ImageViewer.ViewerBounds bounds = viewer.getDisplayBounds();
        assertTrue(bounds.left < before);
        // Bounds read after the finger lifts must still reach past every edge of the 400x300 view,
        // so the drag left no uncovered strip.
        assertTrue(bounds.left <= 0 && bounds.right >= 400);
        assertTrue(bounds.top <= 0 && bounds.bottom >= 300);
    }
}
