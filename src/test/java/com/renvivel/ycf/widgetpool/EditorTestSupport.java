package com.renvivel.ycf.widgetpool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.ViewName;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the editor as the library picker does, on a photo the test makes, and drives its controls. */
public final class EditorTestSupport {
    public static final long IMAGE_ID = 41;

    private EditorTestSupport() {
    }

    /** Runs the main looper until the condition holds, as background work of the editor ends. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline && !condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The photo picked in the library is in the engine, and the picker opens the editor. */
    public static EditViewActivity openEditor(Bitmap photo, Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A picked photo starts new edit sessions (PhotoView), so a test's undo stays within its own photo.
        StatusManager.getInstance().clearImageStates();
        ViewEngine.getInstance().setSourceBuffer(IMAGE_ID, new ImageBuffer(photo));
        StatusManager.getInstance().setImageId(IMAGE_ID, null);
        Intent intent = new Intent(app, EditViewActivity.class)
                .putExtra("LibraryPickerActivity_STATE", new LibraryPickerActivity.State(ViewName.editView));
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(EditViewActivity.class, intent).setup().get();
    }

    /** Opens the editor on a plain 64 x 48 photo, then taps the given tool bar buttons in turn. */
    public static EditViewActivity openEditorAt(int... buttons) {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.rgb(200, 120, 40));
        EditViewActivity activity = openEditor(photo, null);
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    public static EditSession session() {
        return (EditSession) StatusManager.getInstance().getImageState(IMAGE_ID);
    }

    /** Waits until the newest state of the photo's session comes from the given panel, and gives its picture. */
    public static Bitmap appliedBy(final StatusManager.Panel panel) throws Exception {
        waitFor(() -> session().getCurrentState() != null && session().getCurrentState().panel == panel
                && session().getCurrentBuffer() != null);
        return session().getCurrentBuffer().toBitmap();
    }

    /** Waits until the view with the id shows in the activity, and gives it. */
    @SuppressWarnings("unchecked")
    public static <V extends android.view.View> V shownIn(final android.app.Activity activity, final int id) throws Exception {
        try {
            waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        } catch (AssertionError e) {
            StringBuilder chain = new StringBuilder(activity.getResources().getResourceEntryName(id));
            for (Object v = activity.findViewById(id); v instanceof android.view.View; v = ((android.view.View) v).getParent()) {
                android.view.View view = (android.view.View) v;
                chain.append(" <- ").append(view.getClass().getSimpleName()).append(view.getId() > 0 ? "#" + activity.getResources().getResourceEntryName(view.getId()) : "")
                        .append(view.getVisibility() == 0 ? "" : view.getVisibility() == 4 ? " INVISIBLE" : " GONE");
            }
            throw new AssertionError("not shown: " + chain);
        }
        return (V) activity.findViewById(id);
    }

    /** Draws a finger across the view from one point to another, as a stroke on the photo. */
    public static void swipe(android.view.View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the slider's thumb with a finger to the given share (0..1) of its track. */
    public static void drag(SeekBar bar, float share) {
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
