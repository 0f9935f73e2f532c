package com.renvivel.ycf.widgetpool.toolbar;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditorAt;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNull;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * A tap on each tool that the editor's bottom bar shows, and on each tool of the groups it opens, opens the tool and leaves
 * the editor taking taps; Back closes the tool, and the bar takes the next tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BottomToolBarJobTest {
    private static final int[] GROUPS = {R.id.bottomToolBarCropFuncBtnRegion, R.id.bottomToolBarOverlayFuncBtnRegion,
            R.id.bottomToolBarAdjustFuncBtnRegion};
    private EditViewActivity editor;
    private Intent entry;

    @Test
    public void eachToolOfTheBarLeavesTheEditorUsable() throws Exception {
        editor = openEditorAt();
        entry = editor.getIntent();
        ViewGroup bar = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.editBottomToolBar)).getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            int tool = bar.getChildAt(i).getId();
            if (!tap(tool)) {
                continue;
            }
            ViewGroup group = shownGroup();
            if (group == null) {
                close(tool);
                continue;
            }
            // The group's first button closes it; each of the others is a tool. A tool closed leaves the group closed too.
            for (int j = 1; j < group.getChildCount(); j++) {
                int inner = group.getChildAt(j).getId();
                if (!editor.findViewById(inner).isShown()) {
                    tap(tool);
                }
                if (tap(inner)) {
                    close(inner);
                }
            }
            if (shownGroup() != null) {
                shownGroup().getChildAt(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void leavingTheEditorWhileTheMakeupExportRunsKeepsTheAppRunning() throws Exception {
        ActivityController<EditViewActivity> screen = EditorTestSupport.editorAt();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        CountDownLatch left = new CountDownLatch(1);
        CountDownLatch saved = new CountDownLatch(2);
        try {
            // An earlier save, still being written, holds the makeup tool's export back until the user has left the editor.
            save(left, saved);
            screen.get().findViewById(R.id.bottomToolBarMakeupBtn).performClick();
            screen.pause().stop().destroy();
            left.countDown();
            // A save queued after the makeup export ends after it.
            save(left, saved);
            waitFor(() -> saved.getCount() == 0);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    /** Saves a small photo with the editor's exporter; its end waits for go, then counts down done. */
    private static void save(CountDownLatch go, CountDownLatch done) {
        Globals.getInstance().getExporter().exportImage(UIImageOrientation.ImageRotate0,
                new ImageBuffer(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), new Exporter.ExportListener() {
                    @Override
                    public void onError(Exporter.Error error) {
                        done.countDown();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onComplete(Exporter.ExportResult result) {
                        try {
                            go.await();
                        } catch (InterruptedException e) {
                            throw new AssertionError(e);
                        }
                        done.countDown();
                    }
                });
    }

    /** Taps the tool if the editor shows it, and waits until the editor takes taps again. */
    private boolean tap(int id) throws Exception {
        View tool = editor.findViewById(id);
        if (!tool.isShown()) {
            return false;
        }
        tool.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String name = editor.getResources().getResourceEntryName(id);
        try {
            waitFor(() -> StatusManager.getInstance().isAutoApply());
        } catch (AssertionError e) {
            throw new AssertionError("the editor takes no taps after " + name);
        }
        return true;
    }

    /** The dialog that offers the makeup app (not on this device), while it shows; or null. */
    private DialogFragment offer() {
        DialogFragment offer = (DialogFragment) editor.getFragmentManager().findFragmentByTag("PromoteYMKDialog");
        return offer != null && offer.getDialog() != null && offer.getDialog().isShowing() ? offer : null;
    }

    /** The group of tools that the bar shows open, or null. */
    private ViewGroup shownGroup() {
        for (int group : GROUPS) {
            if (editor.findViewById(group).isShown()) {
                return editor.findViewById(group);
            }
        }
        return null;
    }

    /**
     * The tool opened a panel, another screen or the makeup app's offer; the user comes back from the screen, closes the
     * offer, or closes the panel with Back (the cutout page's Back leaves the editor, which the user opens again), and the
     * bar shows again, taking taps.
     */
    private void close(int id) throws Exception {
        String name = editor.getResources().getResourceEntryName(id);
        Intent[] started = new Intent[1];
        try {
            waitFor(() -> (started[0] = shadowOf(editor).getNextStartedActivity()) != null || offer() != null
                    || StatusManager.getInstance().getPanel() != StatusManager.Panel.PANEL_NONE);
        } catch (AssertionError e) {
            throw new AssertionError(name + " opens nothing");
        }
        if (started[0] != null) {
            return;
        }
        if (offer() != null) {
            offer().getView().findViewById(R.id.promotionYMKCloseBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(() -> offer() == null && StatusManager.getInstance().isAutoApply());
            return;
        }
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        if (editor.isFinishing()) {
            editor = Robolectric.buildActivity(EditViewActivity.class, entry).setup().get();
        }
        waitFor(() -> StatusManager.getInstance().isAutoApply() && editor.findViewById(R.id.editBottomToolBar).isShown());
    }
}
