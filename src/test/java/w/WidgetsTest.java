/*
 * Robolectric tests of custom views, each built in a fresh activity whose content is an empty
 * FrameLayout. The views covered are PfImageView, PreferenceView, StateDrawableView,
 * RoundedColorView, StickerPageAdapter with a ViewPager, SectorShapeView and SwipeRelativeLayout.
 * Image loads are not done when setImageURI returns, so those tests poll by sleeping and idling
 * the main looper. Drawing tests measure, lay out and draw a view into a bitmap with drawn() and
 * then read its pixels. The swipe test feeds a synthetic gesture from swipe() into the layout.
 */
package w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.widget.R;
import com.renvivel.ycf.funcam.FlingGestureListener;
import com.torletro.you.sticker.StickerObj;
import com.torletro.you.sticker.StickerPage;
import com.torletro.you.sticker.StickerPageAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Native graphics mode gives real PNG encoding and real pixels to the drawing and image checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // Runs before any view is built, with the application and an empty list.
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        // Setting root as the content view attaches the views added to it to the activity's
        // window.
        activity.setContentView(root);
    }

    @Test
    public void pfImageViewShowsALocalImageThroughGlide() throws Exception {
        File file = new File(activity.getCacheDir(), "local.png");
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // The view is added at the image's own 40x30 size. The looper is idled so layout runs
        // before the load starts.
        PfImageView view = new PfImageView(activity);
        root.addView(view, new FrameLayout.LayoutParams(40, 30));
        shadowOf(Looper.getMainLooper()).idle();
        view.setImageURI(Uri.fromFile(file));
        // Waits at most 100 rounds of 50 ms (about 5 s), idling the main looper each round so that
        // posted results are delivered.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure message is the drawable's string form, showing what was there instead of a
        // bitmap.
        assertTrue(String.valueOf(view.getDrawable()), view.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Writes a 40x30 PNG whose columns 0 to 19 are leftColor and 20 to 39 are rightColor. The
     * column is i % 40; for example, i = 45 is column 5 and gets leftColor.
     */
    private Uri png(String name, int leftColor, int rightColor) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        int[] pixels = new int[40 * 30];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 40 < 20 ? leftColor : rightColor;
        }
        Bitmap source = Bitmap.createBitmap(pixels, 40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    private static int shownPixel(PfImageView view, int x, int y) throws Exception {
        for (int i = 0; i < 100 && !view.hasBitmap(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view.hasBitmap());
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void pfImageViewShowsTheImageRequestedLast() throws Exception {
        Uri red = png("red.png", Color.RED, Color.RED);
        Uri blue = png("blue.png", Color.BLUE, Color.BLUE);
        PfImageView view = new PfImageView(activity);
        root.addView(view, new FrameLayout.LayoutParams(40, 30));
        shadowOf(Looper.getMainLooper()).idle();
        view.setImageURI(red);
        // Waits for the first load before the next two requests, so red is already loaded once
        // when it is asked for again.
        assertEquals(Color.RED, shownPixel(view, 20, 15));
        // Red again while blue still loads: red, from Glide's memory cache, is what stays.
        view.setImageURI(blue);
        view.setImageURI(red);
        assertEquals(Color.RED, shownPixel(view, 20, 15));
    }

    /**
     * The crop and circle options are given as attributes, as a layout would give them.
     */
    @Test
    public void pfImageViewCropsBeforeItCutsTheCircle() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(com.pf.common.image.R.attr.bc_crop_right, "20px")
                .addAttribute(com.pf.common.image.R.attr.bc_circle_bitmap, "true")
                .build();
        PfImageView view = new PfImageView(activity, attrs);
        root.addView(view, new FrameLayout.LayoutParams(40, 30));
        shadowOf(Looper.getMainLooper()).idle();
        // The right, blue half is cut away, so the circle is red throughout.
        view.setImageURI(png("halves.png", Color.RED, Color.BLUE));
        // Column 22 is in the source's blue half (columns 20 to 39). Red there means the cut-away
        // half never reached the drawn circle.
        assertEquals(Color.RED, shownPixel(view, 22, 15));
    }

    @Test
    public void preferenceViewShowsItsRowAndPassesSwitchChanges() {
        final List<Boolean> changes = new ArrayList<>();
        PreferenceView row = new PreferenceView.Builder(activity)
                .setTitle("Title")
                .setValue("On")
                .setChecked(true)
                .setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        changes.add(checked);
                    }
                })
                .build();
        // The row's views are found under the widget library's ids for title, value, switch and
        // disable mask.
        assertEquals("Title", ((TextView) row.findViewById(R.id.item_goto_left_text)).getText().toString());
        assertEquals("On", ((TextView) row.findViewById(R.id.item_goto_right_text)).getText().toString());
        CompoundButton toggle = (CompoundButton) row.findViewById(R.id.item_switch);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(toggle.isChecked());
        // Clicking a checked switch unchecks it. The list then holding only false shows that
        // setChecked(true) in the builder fired no callback.
        toggle.performClick();
        assertEquals(Arrays.asList(false), changes);

        row.setEnabled(false);
        // Disabling the row shows the disable mask.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_disable_mask).getVisibility());
    }

    @Test
    public void stateDrawableViewSwitchesItsBackgroundWithItsState() {
        // The colour strings resolve to ColorDrawables, one for the pressed state and one for the
        // default.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drawable_pressed, "#FFFF0000")
                .addAttribute(R.attr.drawable_default, "#FF00FF00")
                .build();
        StateDrawableView view = new StateDrawableView(activity, attrs);
        root.addView(view, new ViewGroup.LayoutParams(10, 10));
        // getCurrent() returns the drawable chosen for the view's present state, so the default
        // colour shows before any press.
        assertEquals(0xFF00FF00, ((ColorDrawable) view.getBackground().getCurrent()).getColor());
        view.setPressed(true);
        assertEquals(0xFFFF0000, ((ColorDrawable) view.getBackground().getCurrent()).getColor());
        // Releasing must bring back the default colour, not keep the pressed one.
        view.setPressed(false);
        assertFalse(view.isPressed());
        assertEquals(0xFF00FF00, ((ColorDrawable) view.getBackground().getCurrent()).getColor());
    }

    /**
     * Measures the view at exactly w x h, lays it out at the origin and draws it into a new ARGB
     * bitmap. The view need not be attached to root.
     */
    private static Bitmap drawn(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void roundedColorViewKeepsItsBackgroundColorInItsRoundedShape() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#FF0000FF")
                .addAttribute(R.attr.circular, "true")
                .build();
        RoundedColorView view = new RoundedColorView(activity, attrs);
        // A 40x20 view holds a circle of 20 in its middle.
        Bitmap circle = drawn(view, 40, 20);
        // (20,10) is the centre of the 40x20 view, inside the circle of radius 10.
        assertEquals(Color.BLUE, circle.getPixel(20, 10));
        // (3,10) is 17 pixels left of the centre, beyond the radius of 10, so it is left
        // transparent.
        assertEquals(Color.TRANSPARENT, circle.getPixel(3, 10));

        view.setColor(Color.RED);
        // Without the circle the whole rectangle is filled, so the edge pixel at (3,10) turns red
        // as well.
        view.setCircular(false);
        Bitmap rect = drawn(view, 40, 20);
        assertEquals(Color.RED, rect.getPixel(20, 10));
        assertEquals(Color.RED, rect.getPixel(3, 10));
    }

    @Test
    public void roundedColorViewMadeInCodeShowsItsColor() {
        // Built with no attributes; setColor alone must be enough for the colour to draw.
        RoundedColorView view = new RoundedColorView(activity);
        view.setColor(Color.RED);
        assertEquals(Color.RED, drawn(view, 40, 20).getPixel(20, 10));
    }

    @Test
    public void stickerPagerKeepsWorkingWhenAPageIsReplaced() {
        View first = new View(activity);
        View second = new View(activity);
        // The two pages are keyed "1" and "2" with no pack.
        StickerPageAdapter adapter = new StickerPageAdapter(activity, new ArrayList<>(Arrays.asList(
                new StickerPage(first, "1", null), new StickerPage(second, "2", null))), false);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(adapter);
        root.addView(pager, new FrameLayout.LayoutParams(100, 100));
        // Idling the looper lets the pager lay out. With ViewPager's default offscreen limit of 1,
        // the page next to the current one is created and attached too, which the next line
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pager, second.getParent());

        // Page 0 is replaced with an empty list. The first view must leave the pager, while the
        // second stays attached.
        adapter.replaceItem(0, Collections.<StickerPage>emptyList());
        assertEquals(pager, second.getParent());
        assertNull(first.getParent());
    }

    @Test
    public void stickerPageHighlightsInASingleRowAndInAShorterLastRow() {
        // stickerRows(sticker, 3) gives one row of three cells with the sticker in cell 2.
        // stickerRows(sticker, 2, 1) gives a second row of one cell holding the sticker.
        StickerObj sticker = new StickerObj(1, 12, "s");
        ViewGroup single = stickerRows(sticker, 3);
        ViewGroup uneven = stickerRows(sticker, 2, 1);
        StickerPageAdapter adapter = new StickerPageAdapter(activity, new ArrayList<>(Arrays.asList(
                new StickerPage(single, "-999", null), new StickerPage(uneven, "-999", null))), false);
        // Each page is highlighted at its own index in the adapter.
        adapter.highlightSticker(0, sticker);
        adapter.highlightSticker(1, sticker);
        // Only the tagged cell gains a background: cell 2 of the single row does, while cell 0
        // stays without one.
        assertNotNull(((ViewGroup) single.getChildAt(0)).getChildAt(2).getBackground());
        assertNull(((ViewGroup) single.getChildAt(0)).getChildAt(0).getBackground());
        // In the uneven page, the tagged cell is cell 0 of the shorter second row.
        assertNotNull(((ViewGroup) uneven.getChildAt(1)).getChildAt(0).getBackground());
    }

    // Rows of sticker cells; the sticker is the last cell of the last row.
    private ViewGroup stickerRows(StickerObj sticker, int... rowSizes) {
        LinearLayout page = new LinearLayout(activity);
        for (int size : rowSizes) {
            LinearLayout row = new LinearLayout(activity);
            for (int i = 0; i < size; i++) {
                row.addView(new ImageView(activity));
            }
            page.addView(row);
        }
        // The tag goes on the last cell of the last row, whatever the row sizes.
        ViewGroup last = (ViewGroup) page.getChildAt(page.getChildCount() - 1);
        last.getChildAt(last.getChildCount() - 1).setTag(sticker);
        return page;
    }

    @Test
    public void sectorShapeViewFromItsLayoutDrawsTheBitmapOverTheSweptPartOnly() {
        // The view is taken from an inflated item layout, so its attributes come from that layout.
        View item = LayoutInflater.from(activity).inflate(com.renvivel.ycf.R.layout.item_fun_sticker, root, false);
        SectorShapeView view = (SectorShapeView) item.findViewById(com.renvivel.ycf.R.id.downloadProgressBar);
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A 4x4 red bitmap, while the view is drawn at 40x40.
        view.setBitmap(red);
        view.setPercentage(0.25f);
        Bitmap quarter = drawn(view, 40, 40);
        // With a quarter swept, (30,10) in the top-right quadrant is red. The top-left (10,10) and
        // bottom-right (30,30) quadrants stay transparent.
        assertEquals(Color.RED, quarter.getPixel(30, 10));
        assertEquals(Color.TRANSPARENT, quarter.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, quarter.getPixel(30, 30));

        // Progress never goes back, but 0 resets it.
        view.setPercentage(0.1f);
        // After 0.25, setting 0.1 still draws (30,10) red: the quarter stays.
        assertEquals(Color.RED, drawn(view, 40, 40).getPixel(30, 10));
        view.setPercentage(0f);
        assertEquals(Color.TRANSPARENT, drawn(view, 40, 40).getPixel(30, 10));
    }

    /**
     * Sends ACTION_DOWN at fromX, then four events at equal steps, spaced 10 ms apart by their
     * event times; the fourth is ACTION_UP at toX. For 350 to 50, the events fall at x = 275, 200,
     * 125 and 50, so 300 pixels pass in 40 ms. The y coordinate is always 100.
     */
    private static void swipe(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 4; i++) {
            float x = fromX + (toX - fromX) * i / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, 100, 0));
        }
    }

    @Test
    public void swipeRelativeLayoutFromItsLayoutHandsAHorizontalSwipeToItsListenerAndCancelsTheChildTouch() {
        // The root of the inflated layout is the SwipeRelativeLayout itself.
        SwipeRelativeLayout layout = (SwipeRelativeLayout) LayoutInflater.from(activity)
                .inflate(com.renvivel.ycf.R.layout.activity_my_fun_filters, root, false);
        final List<Integer> childActions = new ArrayList<>();
        View child = new View(activity);
        // The child consumes every event and records its masked action, so the test sees what
        // reached it.
        child.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                childActions.add(event.getActionMasked());
                return true;
            }
        });
        // Filling the layout puts the child under every point that swipe() touches.
        layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final List<FlingGestureListener.Direction> swipes = new ArrayList<>();
        layout.setSwipeListener(new SwipeRelativeLayout.SwipeListener() {
            @Override
            public boolean onSwipe(FlingGestureListener.Direction direction) {
                swipes.add(direction);
                return true;
            }
        });
        // Lays the layout out at 400x400 so the child has bounds that hold the touch points. The
        // drawn bitmap is not used.
        drawn(layout, 400, 400);

        swipe(layout, 350, 50);
        assertEquals(Arrays.asList(FlingGestureListener.Direction.LEFT), swipes);
        // When the layout takes the swipe, the child's last event is ACTION_CANCEL instead of the
        // up.
        assertEquals(MotionEvent.ACTION_CANCEL, (int) childActions.get(childActions.size() - 1));

        // A short move is no swipe: the child gets its own ACTION_UP.
        swipe(layout, 100, 120);
        assertEquals(1, swipes.size());
        // With no swipe, the child receives the gesture through to its ACTION_UP.
        assertEquals(MotionEvent.ACTION_UP, (int) childActions.get(childActions.size() - 1));
    }
}
