package com.renvivel.ycf.widgetpool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;
import com.renvivel.ycf.pages.librarypicker.albumpage.AlbumItem;
import com.renvivel.ycf.pages.librarypicker.photopage.PhotoItem;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;
import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.FilterGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the editor as a user does, from the library picker on a photo put into the gallery, and drives its controls. */
public final class EditorTestSupport {
    private static int photos;

    private EditorTestSupport() {
    }

    /** Runs the main looper until the condition holds, as background work of the editor ends. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        boolean held;
        // The condition is asked once a round, and its last answer counts: a condition may look at a file being written.
        while (!(held = condition.call()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(held);
    }

    /**
     * Puts the photo into the gallery (its MediaStore record turned by the given degrees), opens the library picker with the
     * Intent of the launcher's edit tile, taps the album and the photo, and starts the editor with the Intent the picker started.
     */
    public static EditViewActivity openEditor(Bitmap photo, int orientation) throws Exception {
        return editorScreen(photo, orientation).get();
    }

    /** As openEditor, giving the editor's controller, which leaves the editor and comes back to it as Home and the recent apps do. */
    public static ActivityController<EditViewActivity> editorScreen(Bitmap photo, int orientation) throws Exception {
        putInGallery(photo, orientation);
        Intent editor = pick(editTile(), 0, 1);
        // Statics outlive a test method: an earlier test's photo under the same image id goes, as in a new process.
        ViewEngine.getInstance().release(StatusManager.getInstance().getImageId(), true);
        DevelopCenter.getInstance().clearSession(StatusManager.getInstance().getImageId());
        return Robolectric.buildActivity(EditViewActivity.class, editor).setup();
    }

    /** Puts the photo into the gallery's Camera album, its MediaStore record turned by the given degrees. */
    public static void putInGallery(Bitmap photo, int orientation) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreTestSupport media = MediaStoreTestSupport.install();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/photo" + ++photos + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long id = media.addPhoto(file, photo.getWidth(), photo.getHeight(), 1000);
        ContentValues turned = new ContentValues();
        turned.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        media.update(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), turned, null, null);
    }

    /** The Intent that the launcher's edit tile sends: the library picker, on its way to the editor. */
    public static Intent editTile() {
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), LibraryPickerActivity.class)
                .putExtra("LibraryPickerActivity_STATE", new LibraryPickerActivity.State(ViewName.editView));
        BottomToolBar.BottomMode.PHOTO_EDIT.applyTo(tile);
        return tile;
    }

    /**
     * Opens the picker with the intent, taps the Camera album and count photos from the given one
     * with a finger, then the picker's Apply when it waits for more; gives the Intent that the picker started.
     */
    public static Intent pick(Intent intent, int from, int count) throws Exception {
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, intent).setup().get();
        pace();
        // The picker opens on the album list, or in the album the user was in last, whose title leads back to the list.
        if (!picker.findViewById(R.id.albumView).isShown()) {
            picker.findViewById(R.id.moduleTitle).performClick();
            pace();
        }
        tap(picker.findViewById(R.id.albumView), item -> item instanceof AlbumItem && "Camera".equals(((AlbumItem) item).getDisplayName()), 0);
        for (int i = from; i < from + count; i++) {
            tap(picker.findViewById(R.id.photoView), PhotoItem.class::isInstance, i);
        }
        if (!picker.isFinishing()) {
            pace();
            picker.findViewById(R.id.topToolBarApplyBtnContainer).performClick();
        }
        assertTrue(picker.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps with a finger the cell of the list's index-th item that the test accepts, once it shows. */
    private static void tap(final AdapterView<?> list, final Predicate<Object> accepts, final int index) throws Exception {
        final android.view.View[] cell = new android.view.View[1];
        waitFor(() -> {
            for (int i = 0, n = 0; list.getAdapter() != null && i < list.getChildCount(); i++) {
                if (accepts.test(list.getAdapter().getItem(list.getFirstVisiblePosition() + i)) && n++ == index) {
                    cell[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        pace();
        float x = cell[0].getLeft() + cell[0].getWidth() / 2f, y = cell[0].getTop() + cell[0].getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        pace();
    }

    /** A user's pace: past the pickers' 400 ms click throttle. */
    private static void pace() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static EditViewActivity openEditor(Bitmap photo) throws Exception {
        return openEditor(photo, 0);
    }

    /** Opens the editor on a plain 64 x 48 photo, then taps the given tool bar buttons in turn and waits for the last panel. */
    public static EditViewActivity openEditorAt(int... buttons) throws Exception {
        return editorAt(buttons).get();
    }

    /** As openEditorAt, giving the editor's controller. */
    public static ActivityController<EditViewActivity> editorAt(int... buttons) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.rgb(200, 120, 40));
        ActivityController<EditViewActivity> screen = editorScreen(photo, 0);
        EditViewActivity activity = screen.get();
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The tool bars drop taps until the opened panel is ready; the user waits for it.
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        return screen;
    }

    /** A finger's tap at the view's centre, dispatched on its window's root. */
    public static void fingerTap(android.view.View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the open panel's own Apply, on screen as a user sees it (the top bar hides its Apply while a panel is open). */
    public static void tapApply(android.app.Activity activity) throws Exception {
        // The tool bars drop taps while the panel works on the last one; the user waits for it.
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        android.view.View apply = shownIn(activity, R.id.toolBarApplyBtn);
        assertTrue("Apply off screen", apply.getGlobalVisibleRect(new android.graphics.Rect()));
        apply.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view lies whole inside its window, with a size: the user sees it and can tap it. */
    public static void assertOnScreen(android.view.View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(view.getResources().getResourceEntryName(view.getId()) + " not on screen", view.isShown() && view.getWidth() > 0
                && view.getHeight() > 0 && view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight());
    }

    /** The filter of the type that the page's viewer hands the GPU renderer stand-in to draw its preview with (or the
     * pan-zoom filter around them); null when none. */
    public static <T extends CLBaseFilter> T previewFilter(android.app.Activity activity, Class<T> type) {
        GPUImageViewer viewer = activity.findViewById(R.id.gpuImageViewer);
        CLBaseFilter shown = viewer == null || viewer.getGPUImageView() == null ? null : viewer.getGPUImageView().getFilter();
        FilterGroup filters = new FilterGroup();
        filters.addFilter(shown);
        for (CLBaseFilter filter : shown instanceof GPUImagePanZoomFilter ? ((GPUImagePanZoomFilter) shown).getFilters()
                : java.util.Collections.<CLBaseFilter>emptyList()) {
            filters.addFilter(filter);
        }
        return filters.getFilter(type);
    }

    /** Waits until the preview's filter of the type holds the value (to 0.01) under the parameter's name. */
    public static void waitForPreview(android.app.Activity activity, Class<? extends CLBaseFilter> type, String name, float value)
            throws Exception {
        waitFor(() -> previewFilter(activity, type) != null && previewFilter(activity, type).getParameter(name) instanceof Float
                && Math.abs((Float) previewFilter(activity, type).getParameter(name) - value) < 0.01f);
    }

    public static EditSession session() {
        return (EditSession) StatusManager.getInstance().getImageState(StatusManager.getInstance().getImageId());
    }

    /**
     * Waits until the newest state of the photo's session comes from the given panel and holds its own pixels (a panel's
     * preview state has none, shown over the last picture), and gives its picture.
     */
    public static Bitmap appliedBy(final StatusManager.Panel panel) throws Exception {
        waitFor(() -> session().getCurrentState() != null && session().getCurrentState().panel == panel
                && session().getCurrentState().getBuffer() != null);
        return session().getCurrentState().getBuffer().toBitmap();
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

    /** Drags the slider's thumb with a finger to the given share (0..1) of its track, once the photo shows (an opening
     * panel resizes the viewer, which then builds its picture again). */
    public static void drag(SeekBar bar, float share) throws Exception {
        GPUImageViewer viewer = bar.getRootView().findViewById(R.id.gpuImageViewer);
        if (viewer != null) {
            waitFor(() -> viewer.getGPUImageView() != null);
        }
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
