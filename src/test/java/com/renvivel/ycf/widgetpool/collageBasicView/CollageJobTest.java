/*
 * Exercises the collage screen from both ways into it. The @Before step fills the device gallery
 * with six one-colour JPEGs, and assertShows checks what a picture shows by looking for those
 * colours in order. The launcher test grows the collage from one to six photos and saves each one,
 * then applies the sixth into the editor and leaves it by Back. The editor test starts from one
 * photo, adds a second through the editor's Collage button, and checks the edit session and the
 * viewer afterwards. openCollage turns each started collage intent into a ready activity.
 */
package com.renvivel.ycf.widgetpool.collageBasicView;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.assertOnScreen;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.editTile;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.fingerTap;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.pick;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.CollageViewActivity;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LauncherActivity;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;
import com.renvivel.ycf.widgetpool.about.BuildInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageJobTest {
    /**
     * Photo i of the gallery is filled with COLOURS[i]. The array's length sets both how many
     * photos exist and the largest collage built.
     */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Six plain photos in the gallery's Camera album, the first colour the newest. */
    @Before
    public void gallery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Its thumbnails show the saved photo in the result page's save icon.
        MediaStoreTestSupport media = MediaStoreTestSupport.installWithThumbnails();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // mkdirs creates DCIM/Camera when it does not exist yet, so the writes below have a folder
        // to go into.
        camera.mkdirs();
        for (int i = 0; i < COLOURS.length; i++) {
            // Widths run 60, 80, 100, 120, 140 and 160 at a height of 80, so each photo has a
            // different shape.
            Bitmap photo = Bitmap.createBitmap(60 + 20 * i, 80, Bitmap.Config.ARGB_8888);
            photo.eraseColor(COLOURS[i]);
            File file = new File(camera, "photo" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            // The last argument falls by one per photo, ranking photo0 newest and photo5 oldest.
            media.addPhoto(file, photo.getWidth(), photo.getHeight(), 10000 - i);
        }
    }

    @Test
    public void aCollageOfOneToSixPhotosFromTheLauncherIsSavedOrEdited() throws Exception {
        PreferenceHelper.setString("KEY_APP_VERSION_SPLASH_INIT_DONE", BuildInfo.getVersionName());
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        CollageViewActivity collage = null;
        for (int count = 1; count <= COLOURS.length; count++) {
            // From the second round on, pausing and resuming brings the launcher back after the
            // previous round's collage. idle then runs what the resume posted before the tile is
            // tapped.
            launcher.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            launcher.get().findViewById(R.id.tileContainer).performClick();
            // The intent the tile started goes to pick with 0 and count. openCollage then checks
            // that the result targets the collage screen and waits for its layout.
            collage = openCollage(pick(shadowOf(app).getNextStartedActivity(), 0, count));
            // One photo uses the singular string and two or more use the plural, each after the
            // number and a space.
            assertEquals(count + " " + collage.getString(count == 1 ? R.string.common_Frame : R.string.common_Frames),
                    ((TextView) collage.findViewById(R.id.moduleTitle)).getText().toString());
            assertShows(preview(collage), count);
            assertWhole((ViewGroup) collage.findViewById(R.id.collageTopToolBar));
            // The bottom Cancel/OK is the editor's entry's own.
            assertFalse(collage.findViewById(R.id.collageBottomToolBar).isShown());

            // This listing is taken before export, so the one new name afterwards is the file this
            // round saved.
            List<String> saved = savedFiles();
            collage.findViewById(R.id.topToolBarExportBtn).performClick();
            // The result page tells when the photo is saved; the user goes on with the collage.
            final FragmentManager fragments = collage.getFragmentManager();
            waitFor(() -> fragments.findFragmentByTag("ResultPageDialog") != null
                    && fragments.findFragmentByTag("ResultPageDialog").getView().findViewById(R.id.dialogMessageContainer).isShown());
            View page = fragments.findFragmentByTag("ResultPageDialog").getView();
            assertOnScreen(page.findViewById(R.id.save_icon));
            assertOnScreen(page.findViewById(R.id.continueEditing));
            if (count == 1) {
                // The save icon fades the saved photo in; a finger's tap on it then closes the page, and the collage stays.
                ImageView saveIcon = page.findViewById(R.id.save_icon);
                // The drawable becomes a BitmapDrawable only once the saved photo has loaded into
                // the icon.
                waitFor(() -> saveIcon.getDrawable() instanceof BitmapDrawable);
                assertShows(((BitmapDrawable) saveIcon.getDrawable()).getBitmap(), 1);
                // One second of looper time lets the fade finish before the tap.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                fingerTap(saveIcon);
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(fragments.findFragmentByTag("ResultPageDialog"));
                assertFalse(collage.isFinishing());
            } else {
                page.findViewById(R.id.continueEditing).performClick();
            }
            List<String> now = savedFiles();
            // removeAll relies on the modifiable ArrayList that savedFiles returns. now.get(0)
            // then takes the single name this export added.
            now.removeAll(saved);
            Bitmap photo = BitmapFactory.decodeFile(new File(Exporter.getSaveFolderPath(), now.get(0)).getPath());
            // Every saved collage is 1000 pixels wide, whatever the number of photos.
            assertEquals(1000, photo.getWidth());
            assertShows(photo, count);
        }

        // Apply takes the collage of six into the editor, as its photo.
        collage.findViewById(R.id.topToolBarApplyBtnContainer).performClick();
        // The started editor intent is read only after the collage screen is finishing.
        waitFor(collage::isFinishing);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), editor.getComponent().getClassName());
        EditViewActivity edit = Robolectric.buildActivity(EditViewActivity.class, editor).setup().get();
        // The editor's image buffer for the current image id must show all six colours.
        assertShows(ViewEngine.getInstance().getImageBuffer(StatusManager.getInstance().getImageId()).toBitmap(), COLOURS.length);
        // The editor's Back key asks whether to leave the edit (the collage is its step), and Leave leaves.
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        // Both halves of the key press are sent, down then up.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TextView leave = shownIn(edit, R.id.MessageDialogButton2);
        assertEquals(edit.getString(R.string.btn_leave), leave.getText().toString());
        // The question slides in; the user taps Leave once it stands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fingerTap(leave);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void theEditorsCollageButtonPutsTheCollageIntoThePhoto() throws Exception {
        // The editor starts from the edit tile's intent with one photo picked from index 0.
        ActivityController<EditViewActivity> screen = Robolectric.buildActivity(EditViewActivity.class, pick(editTile(), 0, 1)).setup();
        EditViewActivity editor = screen.get();
        // The image id is taken before the collage runs, so the session read later belongs to this
        // photo.
        final long imageId = StatusManager.getInstance().getImageId();

        editor.findViewById(R.id.bottomToolBarCollageBtn).performClick();
        // Pause and stop put the editor into the background while the collage screen is in front,
        // and restart and resume below bring it back.
        screen.pause().stop();
        // The editor's photo is picked already; the user adds the next one.
        CollageViewActivity collage = openCollage(pick(shadowOf(editor).getNextStartedActivity(), 1, 1));
        assertShows(preview(collage), 2);
        // Opened from the editor, the bottom Cancel/OK bar shows; from the launcher it stays
        // hidden.
        assertTrue(collage.findViewById(R.id.collageBottomToolBar).isShown());
        collage.findViewById(R.id.toolBarApplyBtn).performClick();
        waitFor(collage::isFinishing);
        screen.restart().resume();

        EditSession session = (EditSession) StatusManager.getInstance().getImageState(imageId);
        // The session's newest state carries the collage panel once the result has been added.
        waitFor(() -> session.getCurrentState().panel == StatusManager.Panel.PANEL_COLLAGE);
        assertShows(session.getCurrentBuffer().toBitmap(), 2);
        // The editor's viewer shows the collage, not the photo it had.
        View viewer = editor.findViewById(R.id.panZoomViewer);
        // The viewer must be laid out with a non-zero size here, because createBitmap rejects a
        // zero width or height.
        Bitmap shown = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.draw(new Canvas(shown));
        assertShows(shown, 2);
    }

    /**
     * It checks that the intent targets CollageViewActivity, builds and sets up the activity, then
     * waits for three conditions in order: the viewer fragment exists, its collage layout exists,
     * and that layout is ready. The order means each step is reached only after the one before it
     * is non-null.
     */
    private static CollageViewActivity openCollage(Intent intent) throws Exception {
        assertEquals(CollageViewActivity.class.getName(), intent.getComponent().getClassName());
        final CollageViewActivity collage = Robolectric.buildActivity(CollageViewActivity.class, intent).setup().get();
        waitFor(() -> collage.getViewerFragment() != null
                && ((CollageBasicView) collage.getViewerFragment()).getCollageLayout() != null
                && ((CollageBasicView) collage.getViewerFragment()).getCollageLayout().isReady());
        return collage;
    }

    /** The collage preview as the screen draws it. */
    private static Bitmap preview(CollageViewActivity collage) {
        // Drawing the whole viewer layout captures what the screen draws, including anything
        // around the collage itself.
        View viewer = collage.findViewById(R.id.viewerLayout);
        Bitmap picture = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.draw(new Canvas(picture));
        return picture;
    }

    /** Each text and picture the bar shows lies whole within its view. */
    private static void assertWhole(ViewGroup bar) {
        // Only the bar's direct children are checked, not views nested inside them.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View view = bar.getChildAt(i);
            if (view.isShown() && view instanceof TextView) {
                TextView text = (TextView) view;
                // A text fits when its left padding, measured width and right padding sum to at
                // most the view's width. With paddings of 8 and 8 and a text 60 pixels wide, the
                // view needs at least 76 pixels.
                assertTrue(text.getText() + " whole", text.getCompoundPaddingLeft() + text.getPaint().measureText(text.getText().toString())
                        + text.getCompoundPaddingRight() <= text.getWidth());
            } else if (view.isShown() && view instanceof ImageView) {
                // The drawable's bounds, mapped through the image matrix, give where the picture
                // lands in the view. Each edge must lie between 0 and the view's size.
                RectF shown = new RectF(((ImageView) view).getDrawable().getBounds());
                ((ImageView) view).getImageMatrix().mapRect(shown);
                assertTrue(view.getContentDescription() + " whole", shown.left >= 0 && shown.top >= 0
                        && shown.right <= view.getWidth() && shown.bottom <= view.getHeight());
            }
        }
    }

    private static List<String> savedFiles() {
        String[] names = new File(Exporter.getSaveFolderPath()).list();
        // list() returns null when the folder does not exist yet, which gives an empty list.
        // Wrapping the result in an ArrayList lets callers remove names from it.
        return new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
    }

    /** The picture holds each of the first count photos' colours. */
    private static void assertShows(Bitmap picture, int count) {
        for (int i = 0; i < count; i++) {
            boolean found = false;
            // Pixels are sampled on a 10-pixel grid, and the search for colour i stops at its
            // first match.
            for (int x = 0; x < picture.getWidth() && !found; x += 10) {
                for (int y = 0; y < picture.getHeight() && !found; y += 10) {
                    int p = picture.getPixel(x, y);
                    // Each channel must be within 39 of the photo's colour. A sample of (230, 20,
                    // 10) matches Color.RED, while (200, 0, 0) misses by 55 in red.
                    found = Math.abs(Color.red(p) - Color.red(COLOURS[i])) < 40 && Math.abs(Color.green(p) - Color.green(COLOURS[i])) < 40
                            && Math.abs(Color.blue(p) - Color.blue(COLOURS[i])) < 40;
                }
            }
            assertTrue("photo " + i + " of " + count + " in the collage", found);
        }
    }
}
