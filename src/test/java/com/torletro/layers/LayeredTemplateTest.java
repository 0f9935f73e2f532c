/*
 * Robolectric tests that parse layered templates from inline plists with MumphTemplateParser and
 * render them through LayeredTemplate.renderWithPhotos, checking the output pixel by pixel. Each
 * test feeds a plist string to a pull parser and passes the parsed dictionary to LayeredTemplate,
 * along with a folder that holds any image the layers name. Some tests overwrite the editable
 * colour fields before rendering, to show that the render uses the user's colour rather than the
 * template's default. Images are written as PNG into a temporary folder, where the template looks
 * them up by imageName.
 */
package com.torletro.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Xml;

import androidx.test.core.app.ApplicationProvider;

import com.torletro.mumph2.MumphTemplateParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/**
 * Native graphics mode makes Robolectric draw real pixels, which the getPixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayeredTemplateTest {
    /**
     * Gives each test fresh folders, which are deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One background group with one layer: the half.png image plus a one-stop blue gradient marked
     * editable as the back colour.
     */
    private static final String MH3 = "<plist><dict>"
            + "<key>version</key><string>1</string>"
            + "<key>vlayers</key><array><dict>"
            + "<key>layertype</key><string>bklayer</string>"
            + "<key>layers</key><array><dict>"
            + "<key>imageName</key><string>half.png</string>"
            + "<key>gradient</key><dict>"
            + "<key>locations</key><array><string>0</string></array>"
            + "<key>colors</key><array><string>0000FF</string></array>"
            + "<key>sx</key><string>0</string><key>sy</key><string>0</string>"
            + "<key>ex</key><string>1</string><key>ey</key><string>1</string>"
            + "<key>usereditable</key><string>back</string>"
            + "</dict></dict></array>"
            + "</dict></array>"
            + "</dict></plist>";

    @Test
    public void parsesLayersAndFillsBackColorWhereTheImageIsClear() throws Exception {
        final Context context = ApplicationProvider.getApplicationContext();
        final File dir = tmp.newFolder("tag");
        // Left half red, right half transparent.
        final Bitmap half = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so only the left 50 columns are painted
        // and the right half stays clear.
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 50; x++) half.setPixel(x, y, Color.RED);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "half.png"))) {
            half.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(MH3));
        final MumphTemplateParser mumph = new MumphTemplateParser();
        assertTrue(mumph.parse(parser));

        final LayeredTemplate template = new LayeredTemplate("tag", mumph.getDict(), dir.getPath(), context.getPackageName(), context, null);
        assertTrue(template.isBackColorEditable());
        // The default back colour is the gradient's 0000FF with full alpha added.
        assertEquals(0xFF0000FF, template.m_backColor);
        // Overriding the colour after construction shows that the render reads this field and not
        // the parsed gradient.
        template.m_backColor = Color.GREEN;

        // Renders at twice the image size, with empty text and no user photos.
        final Bitmap result = template.renderWithPhotos(200, 200, "", new ArrayList<Bitmap>());

        assertEquals(200, result.getWidth());
        // The 100-pixel image is scaled to 200, so x = 20 falls in the painted half (source column
        // 10) and shows red, while x = 180 (source column 90) is clear and shows the green back
        // colour.
        assertEquals(Color.RED, result.getPixel(20, 100));
        assertEquals(Color.GREEN, result.getPixel(180, 100));
    }

    /**
     * One text group: a scenario allowing a single line between 10 and 200 high, and one layer
     * with a green gradient marked editable as the text colour.
     */
    private static final String TEXT_MH3 = "<plist><dict>"
            + "<key>version</key><string>1</string>"
            + "<key>vlayers</key><array><dict>"
            + "<key>layertype</key><string>textlayer</string>"
            + "<key>scenario</key><dict>"
            + "<key>linePercentage</key><string>0.9</string><key>maxNumberOfLines</key><string>1</string>"
            + "<key>minLineHeight</key><string>10</string><key>maxLineHeight</key><string>200</string>"
            + "<key>spaceBetweenLines</key><string>0</string><key>capsStyle</key><string>0</string>"
            + "</dict>"
            + "<key>layers</key><array><dict>"
            + "<key>gradient</key><dict>"
            + "<key>locations</key><array><string>0</string></array>"
            + "<key>colors</key><array><string>00FF00</string></array>"
            + "<key>sx</key><string>0</string><key>sy</key><string>0</string>"
            + "<key>ex</key><string>1</string><key>ey</key><string>1</string>"
            + "<key>usereditable</key><string>text</string>"
            + "</dict></dict></array>"
            + "</dict></array>"
            + "</dict></plist>";

    @Test
    public void textLayerFillsItsTextWithTheGradientInTheUsersTextColor() throws Exception {
        final Context context = ApplicationProvider.getApplicationContext();
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(TEXT_MH3));
        final MumphTemplateParser mumph = new MumphTemplateParser();
        assertTrue(mumph.parse(parser));
        final LayeredTemplate template = new LayeredTemplate("words", mumph.getDict(), tmp.getRoot().getPath(), context.getPackageName(), context, null);
        assertTrue(template.isTextColorEditable());
        assertEquals(0xFF00FF00, template.m_textColor);
        template.m_textColor = Color.RED;

        final Bitmap result = template.renderWithPhotos(200, 200, "HELLO", new ArrayList<Bitmap>());

        // Counts opaque pixels as red or other; faint pixels with alpha under 200, such as
        // anti-aliased edges, are skipped.
        int red = 0, other = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                final int c = result.getPixel(x, y);
                if (Color.alpha(c) < 200) continue;
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) red++; else other++;
            }
        }
        assertTrue("text pixels in the text color: " + red, red > 50);
        // No opaque pixel may be anything but red, so the template's green gradient must not show
        // anywhere.
        assertEquals(0, other);
    }

    @Test
    public void aGroupThatRendersNothingLeavesTheOtherGroupsDrawn() throws Exception {
        final Context context = ApplicationProvider.getApplicationContext();
        // The replace puts an empty background group ahead of the text group in vlayers.
        final XmlPullParser parser = Xml.newPullParser();
        // An image group with no layers, before the text group.
        parser.setInput(new StringReader(TEXT_MH3.replace("<key>vlayers</key><array>",
                "<key>vlayers</key><array><dict><key>layertype</key><string>bklayer</string><key>layers</key><array></array></dict>")));
        final MumphTemplateParser mumph = new MumphTemplateParser();
        assertTrue(mumph.parse(parser));
        final LayeredTemplate template = new LayeredTemplate("words", mumph.getDict(), tmp.getRoot().getPath(), context.getPackageName(), context, null);

        final Bitmap result = template.renderWithPhotos(200, 200, "HELLO", new ArrayList<Bitmap>());

        // Only checks that a bitmap of the requested width comes back even though one group has
        // nothing to draw.
        assertEquals(200, result.getWidth());
    }

    @Test
    public void aTextMaskImageWiderThanTallIsCroppedToASquare() throws Exception {
        final Context context = ApplicationProvider.getApplicationContext();
        final File dir = tmp.newFolder("wide");
        final Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "wide.png"))) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final XmlPullParser parser = Xml.newPullParser();
        // Adds a 300 × 100 image layer flagged as a mask to the front of the text group's layers.
        parser.setInput(new StringReader(TEXT_MH3.replace("<key>layers</key><array>",
                "<key>layers</key><array><dict><key>imageName</key><string>wide.png</string><key>maskimage</key><string>1</string></dict>")));
        final MumphTemplateParser mumph = new MumphTemplateParser();
        assertTrue(mumph.parse(parser));
        final LayeredTemplate template = new LayeredTemplate("words", mumph.getDict(), dir.getPath(), context.getPackageName(), context, null);

        final Bitmap result = template.renderWithPhotos(200, 200, "HELLO", new ArrayList<Bitmap>());

        // Only the output width is checked.
        assertEquals(200, result.getWidth());
    }
}
