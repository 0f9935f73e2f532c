package com.renvivel.ycf.widgetpool;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.drag;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditorAt;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.session;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.view.View;
import android.widget.SeekBar;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.gpuimage.SpotlightFilter;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Crop, flip/rotate (with compare), the opened photo, vignette and the open panel's place: chosen, used, applied, read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropRotateRetouchJobsTest {
    private static Bitmap photo(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        photo.setPixel(0, 0, Color.RED);
        return photo;
    }

    /** Opens the tool from the basic-edit bar, once the last step's panel has closed. */
    private static void open(EditViewActivity activity, int tool) throws Exception {
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
        activity.findViewById(R.id.bottomToolBarBasicEditBtn).performClick();
        activity.findViewById(tool).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tool bars drop taps until the panel is ready.
        waitFor(() -> StatusManager.getInstance().isAutoApply());
    }

    /** Applies the panel and gives the photo's newest step, once the panel has closed, checking its size (to a pixel). */
    private static Bitmap applied(EditViewActivity activity, int width, int height) throws Exception {
        tapApply(activity);
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
        Bitmap result = session().getCurrentBuffer().toBitmap();
        assertEquals(width, result.getWidth(), 1);
        assertEquals(height, result.getHeight(), 1);
        return result;
    }

    private static void chooseRatio(EditViewActivity activity, int ratio) throws Exception {
        // A ratio is chosen by a tap on its tab in the bar, which the bar itself handles.
        View tab = shownIn(activity, ratio);
        View bar = activity.findViewById(R.id.AspRatioTabBar);
        float x = ((View) tab.getParent()).getX() + tab.getX() + tab.getWidth() / 2f;
        EditorTestSupport.swipe(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
    }

    @Test
    public void aCropOfACropCutsTheCroppedPhoto() throws Exception {
        // A small photo, and one past the Normal quality, which is cut at full size first.
        for (int[] size : new int[][] {{160, 100}, {2000, 1250}}) {
            EditViewActivity activity = openEditor(photo(size[0], size[1]));
            int side = size[1];
            open(activity, R.id.bottomToolBarCropBtn);
            chooseRatio(activity, R.id.crop1x1);
            applied(activity, side, side);
            open(activity, R.id.bottomToolBarCropBtn);
            chooseRatio(activity, R.id.crop4x3);
            Bitmap result = applied(activity, side, side * 3 / 4);
            // The cut is centred: the photo's colour, not the red corner.
            assertEquals(Color.rgb(200, 120, 40), result.getPixel(0, 0));
            // An untouched Apply leaves the photo as it is.
            open(activity, R.id.bottomToolBarCropBtn);
            shownIn(activity, R.id.crop1x1);
            applied(activity, side, side * 3 / 4);
            activity.finish();
        }
    }

    @Test
    public void aFlipAfterATurnWorksOnTheTurnedPhoto() throws Exception {
        // Small photos both ways round, and one past the Normal quality, which is turned at full size first.
        for (int[] size : new int[][] {{150, 90}, {90, 150}, {2400, 1500}}) {
            EditViewActivity activity = openEditor(photo(size[0], size[1]));
            open(activity, R.id.bottomToolBarRotateBtn);
            shownIn(activity, R.id.rotateClockwiseBtn).performClick();
            // A clockwise turn takes the red top-left corner to the top right.
            assertEquals(Color.RED, applied(activity, size[1], size[0]).getPixel(size[1] - 1, 0));
            open(activity, R.id.bottomToolBarRotateBtn);
            shownIn(activity, R.id.flipHorizontalBtn).performClick();
            assertEquals(Color.RED, applied(activity, size[1], size[0]).getPixel(0, 0));
            // An untouched Apply leaves the photo as it is.
            open(activity, R.id.bottomToolBarRotateBtn);
            shownIn(activity, R.id.flipHorizontalBtn);
            assertEquals(Color.RED, applied(activity, size[1], size[0]).getPixel(0, 0));
            activity.finish();
        }
    }

    @Test
    public void aPhotoStoredTurnedOpensUprightBetweenTheBars() throws Exception {
        // The gallery's record says the stored pixels are to be turned a quarter clockwise.
        final EditViewActivity activity = openEditor(photo(140, 80), 90);
        final ImageViewer viewer = shownIn(activity, R.id.panZoomViewer);
        waitFor(() -> viewer.getBitmap() != null);
        assertEquals(80, viewer.getBitmap().getWidth());
        assertEquals(140, viewer.getBitmap().getHeight());
        assertEquals(Color.RED, viewer.getBitmap().getPixel(79, 0));
        int[] photoAt = new int[2];
        int[] barAt = new int[2];
        viewer.getLocationInWindow(photoAt);
        activity.findViewById(R.id.bottomToolBar).getLocationInWindow(barAt);
        assertTrue(photoAt[1] + viewer.getHeight() + " > " + barAt[1], photoAt[1] + viewer.getHeight() <= barAt[1]);
    }

    @Test
    public void holdingCompareShowsTheOriginalPhoto() throws Exception {
        final EditViewActivity activity = openEditorAt(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarRotateBtn);
        shownIn(activity, R.id.rotateClockwiseBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapApply(activity);
        appliedBy(StatusManager.Panel.PANEL_FLIP_ROTATE);
        // Compare is touched once the applied panel has closed.
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);

        View compare = activity.findViewById(R.id.EditViewCompareBtn);
        long t = SystemClock.uptimeMillis();
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup compareView = activity.findViewById(R.id.compareView);
        ImageView original = (ImageView) compareView.getChildAt(0);
        assertEquals(64, ((BitmapDrawable) original.getDrawable()).getBitmap().getWidth());
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, compareView.getChildCount());
    }

    /** Whether the shade the preview hands the renderer is centred on the photo (0.5, 0.5 of its width and height). */
    private static boolean centred(SpotlightFilter shade) {
        PointF centre = shade == null ? null : (PointF) shade.getParameter("center");
        return centre != null && Math.abs(centre.x - 0.5f) < 0.01f && Math.abs(centre.y - 0.5f) < 0.01f;
    }

    @Test
    public void vignetteIsCentredOnThePhotoAndOpenedASecondTimeIsApplied() throws Exception {
        // Photos of several shapes, each smaller than the viewer.
        for (int[] size : new int[][] {{130, 170}, {170, 110}, {200, 120}}) {
            EditViewActivity activity = openEditor(photo(size[0], size[1]));
            for (int opening = 0; opening < 2; opening++) {
                waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
                activity.findViewById(R.id.bottomToolBarBasicAdjustBtn).performClick();
                activity.findViewById(R.id.bottomToolBarVignetteBtn).performClick();
                // Untouched, the shade is centred on the photo, and its ring is drawn on the photo as shown, around its centre.
                waitFor(() -> centred(EditorTestSupport.previewFilter(activity, SpotlightFilter.class)));
                View ring = activity.findViewById(R.id.VignetteDrawView);
                View shown = EditorTestSupport.<GPUImageViewer>shownIn(activity, R.id.gpuImageViewer).getGPUImageView();
                Bitmap drawn = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
                ring.draw(new Canvas(drawn));
                Rect extent = new Rect(drawn.getWidth(), drawn.getHeight(), 0, 0);
                for (int x = 0; x < drawn.getWidth(); x++) {
                    for (int y = 0; y < drawn.getHeight(); y++) {
                        if (drawn.getPixel(x, y) == Color.WHITE) {
                            extent.union(x, y);
                        }
                    }
                }
                Rect photo = new Rect(shown.getLeft(), shown.getTop(), shown.getRight(), shown.getBottom());
                assertTrue(extent + " on " + photo, photo.contains(extent));
                assertEquals(photo.exactCenterX(), extent.exactCenterX(), 2);
                assertEquals(photo.exactCenterY(), extent.exactCenterY(), 2);
                drag(EditorTestSupport.<SeekBar>shownIn(activity, R.id.EffectSeekBar), 0f);
                // The shade's far end darkens the edges most.
                EditorTestSupport.waitForPreview(activity, SpotlightFilter.class, "tint", -0.8f);
                final int steps = session().getCurrentIndex();
                tapApply(activity);
                waitFor(() -> session().getCurrentIndex() == steps + 1);
                assertEquals(StatusManager.Panel.PANEL_VIGNETTE, session().getCurrentState().panel);
            }
            // The editor is left once the last Apply has closed its panel.
            waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
            activity.finish();
        }
    }

    @Test
    public void aCancelledVignetteDragDoesNotGoOnInTheNextTouch() throws Exception {
        EditViewActivity activity = openEditor(photo(170, 110));
        activity.findViewById(R.id.bottomToolBarBasicAdjustBtn).performClick();
        activity.findViewById(R.id.bottomToolBarVignetteBtn).performClick();
        waitFor(() -> centred(EditorTestSupport.previewFilter(activity, SpotlightFilter.class)));
        View ring = activity.findViewById(R.id.VignetteDrawView);
        View shown = EditorTestSupport.<GPUImageViewer>shownIn(activity, R.id.gpuImageViewer).getGPUImageView();
        // A finger takes the shade's centre, and the system cancels the gesture; the next finger lands away from the shade and moves.
        long t = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.getLeft() + shown.getWidth() / 2f, shown.getTop() + shown.getHeight() / 2f, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, shown.getLeft() + shown.getWidth() / 2f, shown.getTop() + shown.getHeight() / 2f, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_MOVE, 20, 20, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 200, MotionEvent.ACTION_UP, 20, 20, 0));
        drag(EditorTestSupport.<SeekBar>shownIn(activity, R.id.EffectSeekBar), 0f);
        EditorTestSupport.waitForPreview(activity, SpotlightFilter.class, "tint", -0.8f);
        assertTrue(centred(EditorTestSupport.previewFilter(activity, SpotlightFilter.class)));
    }

    @Test
    public void anOpenPanelLiesBelowThePhotoShownWhole() throws Exception {
        // A small photo, and larger ones than the viewer, as a camera's are: wide and tall.
        for (int[] size : new int[][] {{130, 170}, {540, 760}, {100, 230}}) {
            // A red band along the photo's top and a blue one along its bottom tell where it is cut.
            Bitmap banded = photo(size[0], size[1]);
            Paint band = new Paint();
            band.setColor(Color.RED);
            new Canvas(banded).drawRect(0, 0, size[0], size[1] / 10, band);
            band.setColor(Color.BLUE);
            new Canvas(banded).drawRect(0, size[1] - size[1] / 10, size[0], size[1], band);
            EditViewActivity activity = openEditor(banded);
            // The vignette's pan-zoom viewer is read on the small photo; the larger ones are read in the text bubble's picture
            // and in the plain GPU viewer of light leak.
            int[][] tools = {{R.id.bottomToolBarBasicAdjustBtn, R.id.bottomToolBarVignetteBtn}, {R.id.bottomToolBarTextBubbleBtn},
                    {R.id.bottomToolBarBasicOverlayBtn, R.id.bottomToolBarLightLeakBtn}};
            for (int[] buttons : size[0] == 130 ? tools : java.util.Arrays.copyOfRange(tools, 1, 3)) {
                for (int button : buttons) {
                    activity.findViewById(button).performClick();
                }
                // The panel shows with its Apply, and the photo in the tool's viewer, or in the text bubble's picture, once laid out.
                shownIn(activity, R.id.toolBarApplyBtn);
                Rect photo = new Rect();
                waitFor(() -> {
                    // The screen's clock goes on as the user looks, so its next frame lays the panel and the photo out.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                    return photoOf(activity) != null && photoOf(activity).getGlobalVisibleRect(photo)
                            && !activity.getWindow().getDecorView().isLayoutRequested();
                });
                int[] panelAt = new int[2];
                activity.findViewById(R.id.bottomPanelRegion).getLocationInWindow(panelAt);
                assertTrue(photo + " above " + panelAt[1], photo.bottom <= panelAt[1]);
                // The photo is shown whole: its view is not cut by the viewer, and down its middle it runs from the red band
                // to the blue one.
                View shown = photoOf(activity);
                assertEquals(size[0] + "x" + size[1] + " in " + photo, shown.getWidth(), photo.width());
                assertEquals(size[0] + "x" + size[1] + " in " + photo, shown.getHeight(), photo.height());
                waitFor(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                    int[] ends = drawnEnds(photoOf(activity));
                    return ends != null && ends[0] == Color.RED && ends[1] == Color.BLUE;
                });
                tapApply(activity);
                waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
            }
            activity.finish();
        }
    }

    /** The first and last colours that the view draws down its middle column, or null when it draws nothing there. */
    private static int[] drawnEnds(View view) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int first = 0, last = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            int pixel = drawn.getPixel(drawn.getWidth() / 2, y);
            if (Color.alpha(pixel) == 255 && pixel != Color.BLACK) {
                first = first == 0 ? pixel : first;
                last = pixel;
            }
        }
        return first == 0 ? null : new int[] {first, last};
    }

    private static View photoOf(EditViewActivity activity) {
        GPUImageViewer viewer = activity.findViewById(R.id.gpuImageViewer);
        return viewer != null ? viewer.getGPUImageView() : activity.findViewById(R.id.textBubbleImageView);
    }
}
