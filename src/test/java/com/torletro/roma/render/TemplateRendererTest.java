/*
 * Robolectric tests that write template folders into temporary directories, load them with
 * TemplateLoader.loadDirectory and render them with TemplateRenderer, then check the output
 * pixels. Each render follows the same order: the renderer is built with an output size, template,
 * text and optional colours, then setTemplate, cacheBitmap with the user photo, and render. The
 * loader is always given the folder path with a trailing separator and the string "2". Template
 * names come from catalog entries, from the folder name when there is no catalog, or from the name
 * of a layered .mh3 file, as the tests assert. loadCard puts one plist into a fresh folder for the
 * tests that only vary the plist.
 */
package com.torletro.roma.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.test.core.app.ApplicationProvider;

import com.torletro.roma.entity.Template;
import com.torletro.roma.loader.TemplateLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric draw real pixels, which the getPixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateRendererTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The catalog lists Card under key "2", the same string the tests pass to loadDirectory. The
     * Card| keys in templateinfo give its text box, its red text colour and an identity photo
     * matrix.
     */
    private static final String PLIST = "<plist><dict>"
            + "<key>version</key><string>2.0</string>"
            + "<key>cataloginfo</key><array><dict><key>2</key><array><string>Card</string></array></dict></array>"
            + "<key>templateinfo</key><dict>"
            + "<key>Card|fontrect</key><string>20, 200, 280, 60</string>"
            + "<key>Card|fontcolor</key><string>FF0000</string>"
            + "<key>Card|userphotomatrix</key><string>1, 0, 0, 1, 0, 0</string>"
            + "</dict></dict></plist>";

    @Test
    public void loadsFolderAndRendersPhotoTextAndFrame() throws Exception {
        final Context context = ApplicationProvider.getApplicationContext();
        final File dir = tmp.newFolder("card");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "card.plist"))) {
            out.write(PLIST.getBytes(StandardCharsets.UTF_8));
        }
        // The frame: a blue border around a transparent window.
        final Bitmap frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        final Paint clear = new Paint();
        clear.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
        new Canvas(frame).drawRect(40, 40, 360, 360, clear);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Card.png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        final List<Template> templates = TemplateLoader.loadDirectory(context, dir.getPath() + File.separator, "2");
        assertEquals(1, templates.size());
        final Template template = templates.get(0);
        assertEquals("Card", template.getName());

        final Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // No text or background colour is passed here, so the template's own colours apply.
        final TemplateRenderer renderer = new TemplateRenderer(context, new int[] {400, 400}, template, "HELLO", null, null, false);
        renderer.setTemplate(template);
        renderer.cacheBitmap(photo);
        final Bitmap result = renderer.render();

        assertEquals(400, result.getWidth());
        assertEquals(400, result.getHeight());
        // At (5, 5) the frame border lies over the photo, while (200, 80) is inside the window,
        // where the green photo shows through.
        assertEquals(Color.BLUE, result.getPixel(5, 5));
        assertEquals(Color.GREEN, result.getPixel(200, 80));
        int red = 0;
        // Scans a band inside the window for text pixels that are strongly red with little green.
        for (int y = 140; y < 240; y++) {
            for (int x = 40; x < 360; x++) {
                final int c = result.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 80) red++;
            }
        }
        assertTrue("text drawn in the text box", red > 20);
        // Rendering writes the text box's corners back into the template, so the rectangle can be
        // read afterwards.
        assertNotNull("text corners written back", template.getTextRect(new int[] {400, 400}));
    }

    @Test
    public void folderWithoutCatalogGivesOneTemplateNamedAfterIt() throws Exception {
        final File dir = tmp.newFolder("retro");
        // The folder has no plist, only an unrelated file, and still yields exactly one template.
        new File(dir, "notes.txt").createNewFile();

        final List<Template> templates = TemplateLoader.loadDirectory(ApplicationProvider.getApplicationContext(), dir.getPath() + File.separator, "2");

        assertEquals(1, templates.size());
        assertEquals("retro", templates.get(0).getName());
    }

    /**
     * A layered template: a user-photo group with one fully opaque layer, then a text group whose
     * default string is HI and whose red gradient is marked editable as the text colour.
     */
    private static final String MH3 = "<plist><dict>"
            + "<key>version</key><string>1</string>"
            + "<key>vlayers</key><array>"
            + "<dict><key>layertype</key><string>userphotolayer</string><key>layers</key><array><dict><key>alpha</key><string>1</string></dict></array></dict>"
            + "<dict><key>layertype</key><string>textlayer</string>"
            + "<key>scenario</key><dict>"
            + "<key>linePercentage</key><string>0.9</string><key>maxNumberOfLines</key><string>1</string>"
            + "<key>minLineHeight</key><string>10</string><key>maxLineHeight</key><string>200</string>"
            + "<key>spaceBetweenLines</key><string>0</string><key>capsStyle</key><string>0</string>"
            + "<key>defaultString</key><string>HI</string>"
            + "</dict>"
            + "<key>layers</key><array><dict><key>gradient</key><dict>"
            + "<key>locations</key><array><string>0</string></array>"
            + "<key>colors</key><array><string>FF0000</string></array>"
            + "<key>sx</key><string>0</string><key>sy</key><string>0</string>"
            + "<key>ex</key><string>1</string><key>ey</key><string>1</string>"
            + "<key>usereditable</key><string>text</string>"
            + "</dict></dict></array></dict>"
            + "</array></dict></plist>";

    @Test
    public void layeredFileInAFolderRendersThePhotoUnderTheTextInItsDefaultColor() throws Exception {
        final Context context = ApplicationProvider.getApplicationContext();
        final File dir = tmp.newFolder("layered");
        // The test expects the template name wave to come from this file name.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "template_a_wave.mh3"))) {
            out.write(MH3.getBytes(StandardCharsets.UTF_8));
        }

        final List<Template> templates = TemplateLoader.loadDirectory(context, dir.getPath() + File.separator, "2");
        assertEquals(1, templates.size());
        final Template template = templates.get(0);
        assertEquals("wave", template.getName());
        assertTrue(template.hasUserPhoto());
        assertEquals("HI", template.getDefaultString());

        final Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // The template's default text and background colours are passed in explicitly here.
        final TemplateRenderer renderer = new TemplateRenderer(context, new int[] {200, 200}, template, "HELLO",
                template.getDefaultTextColor(), template.getDefaultBackgroundColor(), false);
        renderer.setTemplate(template);
        renderer.cacheBitmap(photo);
        final Bitmap result = renderer.render();

        assertEquals(200, result.getWidth());
        // The photo fills the output, so even a corner pixel is green.
        assertEquals(Color.GREEN, result.getPixel(2, 2));
        int red = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                final int c = result.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 60) red++;
            }
        }
        assertTrue("text in the template's red: " + red, red > 50);
    }

    @Test
    public void folderWithTwoPlistsAndAFileWithoutExtensionListsBothTemplates() throws Exception {
        final File dir = tmp.newFolder("cards");
        // A file without an extension sits next to the two plists and must not add a template.
        new File(dir, "README").createNewFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "card.plist"))) {
            out.write(PLIST.getBytes(StandardCharsets.UTF_8));
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "note.plist"))) {
            // The second plist renames every Card entry to Note, so it describes a separate
            // template.
            out.write(PLIST.replace("Card", "Note").getBytes(StandardCharsets.UTF_8));
        }

        final List<Template> templates = TemplateLoader.loadDirectory(ApplicationProvider.getApplicationContext(), dir.getPath() + File.separator, "2");

        assertEquals(2, templates.size());
        final String names = templates.get(0).getName() + " " + templates.get(1).getName();
        // Directory listing order is not fixed, so both orders of the two names are accepted.
        assertTrue(names, names.equals("Card Note") || names.equals("Note Card"));
    }

    /**
     * Writes the plist as card.plist into a fresh unnamed folder and returns the first template
     * loaded from it.
     */
    private Template loadCard(String plist) throws Exception {
        final File dir = tmp.newFolder();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "card.plist"))) {
            out.write(plist.getBytes(StandardCharsets.UTF_8));
        }
        return TemplateLoader.loadDirectory(ApplicationProvider.getApplicationContext(), dir.getPath() + File.separator, "2").get(0);
    }

    @Test
    public void aCachedPhotoOfTheOutputSizeDrawsAgainOnASecondRender() throws Exception {
        final Template template = loadCard(PLIST);
        // The photo is the same size as the output.
        final Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        final TemplateRenderer renderer = new TemplateRenderer(ApplicationProvider.getApplicationContext(), new int[] {400, 400}, template, "HELLO", null, null, false);
        renderer.setTemplate(template);
        renderer.cacheBitmap(photo);
        renderer.render();

        // The first render must not recycle the cached photo, and a second render must still draw
        // it through the window.
        assertFalse("the cached photo stays usable", photo.isRecycled());
        assertEquals(Color.GREEN, renderer.render().getPixel(200, 80));
    }

    @Test
    public void aVersion1TextMatrixThatCollapsesTheTextStillRendersThePhoto() throws Exception {
        // String.replace changes every match, but "2.0" appears only as the version and
        // "</dict></dict>" only at the end, where templateinfo closes; so the zero text matrix is
        // added inside templateinfo.
        final Template template = loadCard(PLIST.replace("2.0", "1.0")
                .replace("</dict></dict>", "<key>Card|textmatrix</key><string>0, 0, 0, 0, 0, 0</string></dict></dict>"));
        final Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        final TemplateRenderer renderer = new TemplateRenderer(ApplicationProvider.getApplicationContext(), new int[] {400, 400}, template, "HELLO", null, null, false);
        renderer.setTemplate(template);
        renderer.cacheBitmap(photo);

        // The photo must still show inside the window even though the matrix reduces the text to
        // nothing.
        assertEquals(Color.GREEN, renderer.render().getPixel(200, 80));
    }
}
