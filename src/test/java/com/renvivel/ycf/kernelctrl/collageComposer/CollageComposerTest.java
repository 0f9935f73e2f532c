/*
 * Builds a two-cell collage from a template XML written to app storage and checks that
 * CollageComposer fills each cell with one of two registered photos. The photos are source buffers
 * under ids 71 and 72 and are listed in that order through StatusManager; the parser turns the XML
 * into a Collage, CollageLayout takes it, and the composer renders either through a callback or
 * directly through render. A second template with swapped zIndex values checks that the photo
 * order follows the document order of the image cells.
 */
package com.renvivel.ycf.kernelctrl.collageComposer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.pf.common.PfCommon;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageComposerTest {
    /**
     * 60x80 buffer of one solid colour, so any pixel sampled inside a cell must match that colour
     * exactly.
     */
    private static ImageBuffer photo(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new ImageBuffer(bitmap);
    }

    @Test
    public void composesATemplateFromTwoPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PfCommon.init(app, Collections.<String>emptyList());
        ViewEngine.getInstance().setSourceBuffer(71, photo(Color.RED));
        ViewEngine.getInstance().setSourceBuffer(72, photo(Color.BLUE));
        // The order of this id list decides the cells: 71, red, goes to the first image element
        // and 72, blue, to the second.
        StatusManager.getInstance().setImageIds(Arrays.asList(71L, 72L), UUID.randomUUID());

        File folder = new File(app.getFilesDir(), "collage_2x1");
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "template.xml"))) {
            // A 200x100 canvas with two 100x100 cells side by side, the left at x 0 and the right
            // at x 100.
            out.write("<collage guid=\"c1\" version=\"1\" width=\"200\" height=\"100\" bgColor=\"#ffffff\">"
                    + "<image zIndex=\"1\" layout=\"0,0,100,100\"/>"
                    + "<image zIndex=\"2\" layout=\"100,0,100,100\"/>"
                    + "</collage>");
        }
        // The folder path is passed with a trailing slash, and the file name separately.
        CollageTemplateParser.Collage collage = new CollageTemplateParser(app).loadTemplate(folder.getPath() + "/", "template.xml");
        assertNotNull(collage);
        assertEquals(2, collage.images.size());

        CollageLayout layout = new CollageLayout(app);
        layout.setTemplate(collage);
        // With the template set, the layout must report ready before composing.
        assertTrue(layout.isReady());

        final AtomicReference<Bitmap> composed = new AtomicReference<Bitmap>();
        // The bitmap arrives on a callback; onError and onCancel leave the reference null, which
        // the null check after the wait catches.
        CollageComposer.getInstance().compose(app, layout, new CollageComposer.Callback() {
            @Override
            public void onComposed(Bitmap composedBitmap) {
                composed.set(composedBitmap);
            }

            @Override
            public void onError(String errorMsg) {
            }

            @Override
            public void onCancel() {
            }
        });
        // Up to 500 rounds of 10 ms, idling the main looper so that a result posted to it is
        // delivered.
        for (int i = 0; i < 500 && composed.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap result = composed.get();
        assertNotNull(result);
        assertEquals(200, result.getWidth());
        assertEquals(100, result.getHeight());
        // (50, 50) is the centre of the left cell and (150, 50) the centre of the right cell.
        assertEquals(Color.RED, result.getPixel(50, 50));
        assertEquals(Color.BLUE, result.getPixel(150, 50));

        // The photos go to the image cells in the template's order, whatever their z order.
        try (FileWriter out = new FileWriter(new File(folder, "template_z.xml"))) {
            // zIndex is now 2 then 1 for the same two positions; red must still land in the left
            // cell.
            out.write("<collage guid=\"c2\" version=\"1\" width=\"200\" height=\"100\" bgColor=\"#ffffff\">"
                    + "<image zIndex=\"2\" layout=\"0,0,100,100\"/>"
                    + "<image zIndex=\"1\" layout=\"100,0,100,100\"/>"
                    + "</collage>");
        }
        layout.setTemplate(new CollageTemplateParser(app).loadTemplate(folder.getPath() + "/", "template_z.xml"));
        // render at scale 1.0 returns the bitmap directly, so no wait is needed here.
        result = CollageComposer.getInstance().render(app, layout, 1.0);
        assertEquals(Color.RED, result.getPixel(50, 50));
        assertEquals(Color.BLUE, result.getPixel(150, 50));
    }
}
