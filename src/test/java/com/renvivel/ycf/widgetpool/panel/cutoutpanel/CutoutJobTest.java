package com.renvivel.ycf.widgetpool.panel.cutoutpanel;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.pick;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.swipe;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.CutoutCropActivity;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.ExtraDownloadActivity;
import com.renvivel.ycf.activity.LauncherActivity;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The photo picked for a cutout from the launcher's cutout tile goes through the crop page into the editor's cutout page, or the editor's Cutout button opens that page on the photo; the template is applied and the picture saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutoutJobTest {
    @Test
    public void chosenTemplateIsAppliedAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        EditorTestSupport.putInGallery(photo, 0);

        // The launcher lets go of the photo open before (an earlier test's, under the same id). Its cutout tile opens the
        // cutout templates, whose first one, on the device already, opens the picker.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.cutoutButton).performClick();
        ExtraDownloadActivity templates = Robolectric.buildActivity(ExtraDownloadActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        GridView list = templates.findViewById(R.id.extraGridView);
        waitFor(() -> list.getChildCount() > 0 && !list.getChildAt(0).findViewById(R.id.downloadBtn).isShown());
        list.getChildAt(0).findViewById(R.id.downloadThumbnail).performClick();
        // The picker pads the picked photo onto a white square for the crop page, whose Apply opens the editor on the cutout page.
        CutoutCropActivity crop = Robolectric.buildActivity(CutoutCropActivity.class, pick(shadowOf(app).getNextStartedActivity(), 0, 1)).setup().get();
        crop.findViewById(R.id.cutoutCropApply).performClick();
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(crop).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The artistic tab is chosen by a tap on it, then its first template by a tap in the grid.
        View tab = shownIn(editor, R.id.CutoutArtistic);
        View bar = editor.findViewById(R.id.CutoutOptionTabBar);
        float x = ((View) tab.getParent()).getX() + tab.getX() + tab.getWidth() / 2f;
        swipe(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
        HorizontalGridView grid = shownIn(editor, R.id.cutout_templates);
        waitFor(() -> grid.getAdapter() instanceof CutoutAdapters.ArtisticAdapter && grid.getChildCount() > 0);
        swipe(grid, grid.getChildAt(0).getWidth() / 2f, grid.getHeight() / 2f, grid.getChildAt(0).getWidth() / 2f, grid.getHeight() / 2f);
        Bitmap saved = save(editor);
        assertEquals(80, saved.getWidth());
        assertEquals(80, saved.getHeight());
        assertEquals(Color.WHITE, saved.getPixel(40, 2));
        int centre = saved.getPixel(40, 40);
        assertEquals(200, Color.red(centre), 8);
        assertEquals(120, Color.green(centre), 8);
        assertEquals(40, Color.blue(centre), 8);
    }

    @Test
    public void theEditorsCutoutButtonOpensThePageOnThePhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        EditViewActivity editor = EditorTestSupport.openEditor(photo);
        editor.findViewById(R.id.bottomToolBarCutoutBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The page opens on its first tab with that tab's first template chosen.
        HorizontalGridView grid = shownIn(editor, R.id.cutout_templates);
        waitFor(() -> grid.getAdapter() instanceof CutoutAdapters.FunAdapter && ((CutoutAdapters.FunAdapter) grid.getAdapter()).getSelectedPosition() == 0);
        // Once the photo shows, the template's box with its handles lies around it as shown.
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        View box = shownIn(editor, R.id.cutout_object_box);
        View shown = ((GPUImageViewer) editor.findViewById(R.id.gpuImageViewer)).getGPUImageView();
        Rect boxAt = new Rect(), photoAt = new Rect();
        box.getGlobalVisibleRect(boxAt);
        shown.getGlobalVisibleRect(photoAt);
        assertTrue(boxAt + " around " + photoAt, boxAt.contains(photoAt));
        // It is saved with the template: the written picture is the photo's size and colour.
        Bitmap saved = save(editor);
        assertEquals(80, saved.getWidth());
        assertEquals(60, saved.getHeight());
        assertEquals(200, Color.red(saved.getPixel(40, 30)), 8);
        assertEquals(120, Color.green(saved.getPixel(40, 30)), 8);
    }

    /** Saving captures the next frame the screen draws and exports it; once the tool bar takes taps again, the written picture is read. */
    private static Bitmap save(EditViewActivity editor) throws Exception {
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        shownIn(editor, R.id.topToolBarExportBtn).performClick();
        final View screen = editor.getWindow().getDecorView();
        final Canvas display = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        final File folder = new File(Exporter.getSaveFolderPath());
        waitFor(() -> {
            screen.draw(display);
            return StatusManager.getInstance().isAutoApply() && folder.list() != null && folder.list().length > 0;
        });
        assertEquals(1, folder.list().length);
        return BitmapFactory.decodeFile(folder.listFiles()[0].getPath());
    }
}
