package com.renvivel.ycf.widgetpool.panel.cutoutpanel;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.swipe;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.CutoutCropActivity;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The photo picked for a cutout goes through the crop page into the editor's cutout page, or the editor's Cutout button opens that page on the photo; the template is applied and the picture saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutoutJobTest {
    @Test
    public void chosenTemplateIsAppliedAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The library picker squares the picked photo for a cutout and makes it the current image.
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        ViewEngine.getInstance().setImageBuffer(-11L, new ImageBuffer(photo));
        StatusManager.getInstance().setImageId(-11L, null);
        Intent picked = new Intent(app, CutoutCropActivity.class)
                .putExtra("LibraryPickerActivity_STATE", new LibraryPickerActivity.State(ViewName.cutoutCropView))
                .putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", new EditViewActivity.EditDownloadedExtra(1, CategoryType.CUTOUT));
        CutoutCropActivity crop = Robolectric.buildActivity(CutoutCropActivity.class, picked).setup().get();
        // Apply on the crop page opens the editor, which opens the cutout page on the template from the download page.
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
        assertEquals(64, saved.getWidth());
        assertEquals(64, saved.getHeight());
        int centre = saved.getPixel(32, 32);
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
        // Once the photo shows, it is saved with the template: the written picture is the photo's size and colour.
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        Bitmap saved = save(editor);
        assertEquals(80, saved.getWidth());
        assertEquals(60, saved.getHeight());
        assertEquals(200, Color.red(saved.getPixel(40, 30)), 8);
        assertEquals(120, Color.green(saved.getPixel(40, 30)), 8);
    }

    /** Saving captures the next frame the screen draws, and exports it: the written picture. */
    private static Bitmap save(EditViewActivity editor) throws Exception {
        shownIn(editor, R.id.topToolBarExportBtn).performClick();
        final View screen = editor.getWindow().getDecorView();
        final Canvas display = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        final File folder = new File(Exporter.getSaveFolderPath());
        final Bitmap[] written = new Bitmap[1];
        waitFor(() -> {
            screen.draw(display);
            File[] files = folder.listFiles();
            return files != null && files.length > 0 && (written[0] = BitmapFactory.decodeFile(files[0].getPath())) != null;
        });
        return written[0];
    }
}
