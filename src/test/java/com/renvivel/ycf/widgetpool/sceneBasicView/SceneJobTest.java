/*
 * Tests the scene tool in two ways, and each starts by copying the bundled scene assets through
 * SceneTemplateSource. The first goes from the editor's scene button to the SceneActivity built
 * from the intent the editor started. It waits for the face crop and the template grid, picks the
 * first scene and applies, then checks the applied bitmap's colours. The second inserts a template
 * record whose folder does not exist, reloads the source's downloaded templates and checks that
 * none was kept.
 */
package com.renvivel.ycf.widgetpool.sceneBasicView;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.SceneActivity;
import com.renvivel.ycf.database.more.template.CategoryWeight;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.unzipped.UnzippedImageChefMetadata;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneJobTest {

    @Test
    public void aChosenSceneFramesThePhotoOnApply() throws Exception {
        // The first start copies the bundled scenes out of the assets (SplashActivity).
        assertTrue(SceneTemplateSource.copySceneAssets(0));
        // A plain green 300 x 300 photo, so the photo's pixels can be told apart from the scene's
        // by colour alone.
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        EditViewActivity editor = openEditor(photo);

        editor.findViewById(R.id.bottomToolBarSceneBtn).performClick();
        // The editor does not show the scene itself; it starts SceneActivity, which the test
        // builds from the recorded intent with whatever extras the editor put in it.
        Intent sent = shadowOf(editor).getNextStartedActivity();
        final SceneActivity scene = Robolectric.buildActivity(SceneActivity.class, sent).setup().get();
        // The scene screen first finds the face and crops the photo around it.
        waitFor(() -> Globals.getInstance().hasCachedBitmap());
        // The grid is looked up again on every poll because the view may not exist yet, and the
        // checks cover the view, its adapter and a non-empty list.
        waitFor(() -> {
            HorizontalGridView grid = (HorizontalGridView) scene.findViewById(R.id.scenePanelGridArea);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        });
        HorizontalGridView grid = (HorizontalGridView) scene.findViewById(R.id.scenePanelGridArea);
        // The first item's view comes from the adapter rather than from the grid's children, so
        // the click does not depend on the grid having been laid out.
        View item = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(item, 0, grid.getAdapter().getItemId(0));
        // Apply is tapped only after the fragment holds the chosen template; the template field is
        // read directly, which the shared package permits.
        waitFor(() -> ((SceneBasicFragment) scene.getCurrentFragment()).template != null);

        scene.findViewById(R.id.toolBarApplyBtn).performClick();
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_SCENE);
        // The photo shows through the scene's window, and the scene's blue border lies around it.
        assertEquals(result.getWidth() + "x" + result.getHeight() + " corner " + Integer.toHexString(result.getPixel(2, 2)),
                Color.GREEN, result.getPixel(result.getWidth() / 2, result.getHeight() / 3));
        // The corner check is loose: it asks only for more blue than green and for a colour other
        // than pure green, not for an exact border colour.
        int edge = result.getPixel(2, 2);
        assertTrue(Color.blue(edge) > Color.green(edge));
        assertNotEquals(Color.GREEN, edge);
    }

    @Test
    public void aDownloadedSceneWhoseFolderIsGoneIsLeftOut() {
        assertTrue(SceneTemplateSource.copySceneAssets(0));
        // A downloaded scene whose folder was deleted (by a storage cleaner, say) while its download record stayed.
        File gone = new File(Globals.getInstance().getFilesDir(), "scene_9101");
        // The metadata points at scene_9101 in the files folder, which the test never creates. The
        // id 9101 also lets the record be deleted below.
        MoreDatabaseProvider.getTemplateFileInfoDao().insert(new TemplateRecord(9101, 0, new UnzippedImageChefMetadata(gone.getPath(), 1.0),
                new CategoryWeight(CategoryType.IMAGECHEFS, 1.0), CollageType.NONE, CollageLayoutType.NONE, "g9101"));
        SceneTemplateSource source = SceneTemplateSource.getInstance();
        // The reload reads the records while the dangling one is present. Deleting it straight
        // after, before the assertion, removes it even when the assertion fails.
        source.reloadDownloadedTemplates();
        MoreDatabaseProvider.getTemplateFileInfoDao().delete(9101);
        // An empty list means the missing folder kept the record out and no other downloaded scene
        // was loaded.
        assertTrue(source.templates.isEmpty());
    }
}
