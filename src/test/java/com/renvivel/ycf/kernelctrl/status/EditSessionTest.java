/*
 * Exercises an edit session's image state and history through the ViewEngine and StatusManager
 * singletons: opening a PNG into a session, taking scaled and cropped buffers from the engine,
 * rotating a buffer, and undoing and redoing saved states by UndoTask, StateLoadTask and direct
 * calls. setUp resets both singletons before each test so buffers and history from one test never
 * reach the next. The tasks run on the session's executor and their results reach the test only
 * once the main looper is idled, so each wait sleeps and idles in turn for up to 500 rounds of 10
 * ms.
 */
package com.renvivel.ycf.kernelctrl.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.pf.common.PfCommon;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.ImageBufferHelper;
import com.renvivel.ycf.kernelctrl.ROI;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditSessionTest {
    private static final long IMAGE_ID = 41;

    @Before
    public void setUp() {
        // PfCommon is initialised with the application before the singletons are reset.
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        ViewEngine.getInstance().reset();
        StatusManager.getInstance().clearImageStates();
    }

    /** A photo whose left half is red and right half blue. */
    private static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // For a 40-wide photo, x 0 to 19 are red and x 20 to 39 blue.
                bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
            }
        }
        return bitmap;
    }

    private static ImageBuffer filled(int color) {
        // An 8x6 buffer in one colour serves as the snapshot saved with each state.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new ImageBuffer(bitmap);
    }

    private static int pixel(ImageBuffer buffer, int x, int y) {
        return buffer.toBitmap().getPixel(x, y);
    }

    @Test
    public void opensAPhotoFileIntoAnEditSession() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the red and blue pixels survive the round trip through the file
            // exactly.
            photo(40, 30).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageBuffer opened = ImageBufferHelper.loadImageFromFile(file.getPath(), false);
        ViewEngine.getInstance().setSourceBuffer(IMAGE_ID, opened);
        opened.release();

        // The state source the manager returns for this id is an EditSession, and initSession is
        // called before its current state is read.
        EditSession session = (EditSession) StatusManager.getInstance().getImageState(IMAGE_ID);
        session.initSession();
        ImageState state = session.getCurrentState();
        assertEquals(40, state.width);
        assertEquals(30, state.height);
        assertEquals(UIImageOrientation.ImageRotate0, state.orientation);
        assertEquals(-2, state.faceIndex);
        // Pixel (2, 2) lies in the red left half.
        assertEquals(Color.RED, pixel(session.getCurrentBuffer(), 2, 2));

        // The engine hands out scaled copies and regions of the photo.
        ImageBuffer half = ViewEngine.getInstance().getImageBuffer(IMAGE_ID, 0.5, null);
        assertEquals(20, half.getWidth());
        assertEquals(15, half.getHeight());
        // The ROI arguments act as x, y, width and height here: starting at x 20, width 20, it is
        // the blue right half.
        ImageBuffer right = ViewEngine.getInstance().getImageBuffer(IMAGE_ID, 1.0, new ROI(20, 0, 20, 30));
        assertEquals(20, right.getWidth());
        assertEquals(Color.BLUE, pixel(right, 0, 0));

        // Turned a quarter, the photo is 30 wide and its red half ends on top.
        ImageBuffer turned = new ImageBuffer();
        // A quarter turn swaps the sides to 30x40 and puts the photo's left column on the top row,
        // so x 15 near the top is red and near the bottom blue.
        assertTrue(turned.createBufferFromImageBuffer(session.getCurrentBuffer(), UIImageOrientation.ImageRotate90));
        assertEquals(30, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertEquals(Color.RED, pixel(turned, 15, 2));
        assertEquals(Color.BLUE, pixel(turned, 15, 37));
    }

    @Test
    public void undoAndRedoLoadTheStatesBackFromDisk() throws Exception {
        ImageStateSource source = StatusManager.getInstance().getImageState(IMAGE_ID);
        EditSession session = (EditSession) source;
        // With only one saved state there is nothing to undo.
        session.saveState(ImageState.builder().setImageId(IMAGE_ID).setWidth(8).setHeight(6).build(), filled(Color.RED));
        assertFalse(source.canUndo());
        session.saveState(ImageState.builder().setImageId(IMAGE_ID).setWidth(8).setHeight(6)
                .setPanel(StatusManager.Panel.PANEL_EFFECT).build(), filled(Color.GREEN));
        assertTrue(source.canUndo());
        assertFalse(source.canRedo());
        // The older state was swapped out to a file in the session folder.
        assertEquals(1, new File(source.getSessionFolder()).list().length);

        // A one-element array lets the anonymous callback hand its event back to the test.
        final ImageStateChangedEvent[] events = new ImageStateChangedEvent[1];
        new UndoTask(source, new TaskCallback<ImageStateChangedEvent, Void, Void>() {
            @Override
            public void onResult(ImageStateChangedEvent event) {
                events[0] = event;
            }

            @Override
            public void onError(Void error) {
            }

            @Override
            public void onCancel(Void cancel) {
            }
        }).executeOnExecutor(source.getExecutor());
        // Waits up to 500 rounds of 10 ms, about 5 s, for the undo to report.
        for (int i = 0; i < 500 && events[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(events[0]);
        assertEquals(ImageStateChangedEvent.ActionDirection.undo, events[0].getDirection());
        // The first state never set a panel, so after undo the panel is null and the buffer red
        // again.
        assertNull(events[0].getImageState().panel);
        assertEquals(Color.RED, pixel(session.getCurrentBuffer(), 3, 3));
        assertTrue(source.canRedo());

        // With a redo entry present, loadStateChangedEvent performs the redo and returns its
        // event; once nothing is left to redo it returns null.
        ImageStateChangedEvent redo = source.loadStateChangedEvent();
        assertEquals(ImageStateChangedEvent.ActionDirection.redo, redo.getDirection());
        // Redo puts the PANEL_EFFECT of the second state back into StatusManager's state info for
        // this id.
        assertEquals(StatusManager.Panel.PANEL_EFFECT, StatusManager.getInstance().getImageStateInfo(IMAGE_ID).panel);
        assertEquals(Color.GREEN, pixel(session.getCurrentBuffer(), 3, 3));
        assertNull(source.loadStateChangedEvent());

        // A new state after an undo drops the entry that could have been redone.
        source.undo();
        // Saving after undo replaces the green entry, so redo is no longer possible and the
        // current buffer is blue.
        session.saveState(ImageState.builder().setImageId(IMAGE_ID).build(), filled(Color.BLUE));
        assertFalse(source.canRedo());
        assertEquals(Color.BLUE, pixel(session.getCurrentBuffer(), 0, 0));
    }

    @Test
    public void undoAndRedoWithoutACallbackStillTellStatusManager() throws Exception {
        ImageStateSource source = StatusManager.getInstance().getImageState(IMAGE_ID);
        ((EditSession) source).saveState(ImageState.builder().setImageId(IMAGE_ID).build(), filled(Color.RED));
        ((EditSession) source).saveState(ImageState.builder().setImageId(IMAGE_ID).build(), filled(Color.GREEN));
        final List<ImageStateChangedEvent> events = new ArrayList<ImageStateChangedEvent>();
        // The method reference collects every state change StatusManager announces.
        StatusManager.ImageStateListener listener = events::add;
        StatusManager.getInstance().addImageStateListener(listener);
        // With a null callback the undo is still expected to reach StatusManager listeners.
        new UndoTask(source, null).executeOnExecutor(source.getExecutor());
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Run right after the undo, StateLoadTask reloads the newer state and reports it as a
        // redo.
        new StateLoadTask(source, null).executeOnExecutor(source.getExecutor());
        for (int i = 0; i < 500 && events.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The listener is removed so the singleton does not keep feeding this list in later tests.
        StatusManager.getInstance().removeImageStateListener(listener);
        assertEquals(2, events.size());
        assertEquals(ImageStateChangedEvent.ActionDirection.undo, events.get(0).getDirection());
        assertEquals(ImageStateChangedEvent.ActionDirection.redo, events.get(1).getDirection());
    }
}
