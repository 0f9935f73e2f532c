/*
 * Parses a frame XML written to app storage into a FrameInfo, checks FrameComposer's two size
 * helpers, and draws one parsed text item onto a white picture. The parser keeps the two text
 * elements of known types, drops the other one, takes the watermark image's layout, and returns
 * null for a missing file or for a file with no frame element. The first text item's region, size,
 * colour and content are copied onto a CollageTextPainter, which a CollageTextView carries into
 * drawTextViews.
 */
package com.renvivel.ycf.kernelctrl.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.renvivel.ycf.kernelctrl.collageComposer.CollageTextPainter;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTextView;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameComposerTest {
    @Test
    public void composesTheTextsOfAFrameXml() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File xml = new File(app.getFilesDir(), "frame.xml");
        try (FileWriter out = new FileWriter(xml)) {
            // Each layout attribute is x, y, width and height in that order.
            out.write("<?xml version=\"1.0\"?><frames><frame guid=\"f-1\" version=\"0.5\" borderImage=\"border.9.png\""
                    + " capInsetLeft=\"40\" capInsetTop=\"30\" capInsetRight=\"40\" capInsetBottom=\"60\">"
                    + "<text type=\"normal\" content=\"HELLO\" color=\"#ff0000\" size=\"40\" align=\"left\" layout=\"10,10,180,50\" zIndex=\"2\"/>"
                    + "<text type=\"datetime\" format=\"yyyy\" color=\"#00ff00\" size=\"20\" layout=\"10,70,180,20\"/>"
                    + "<text type=\"other\" content=\"ignored\"/>"
                    + "<image type=\"watermark\" layout=\"150,150,40,40\" zIndex=\"3\"/>"
                    + "</frame></frames>");
        }
        FrameInfo frame = new FrameParser(app).parseFrameXml(xml.getPath());
        assertEquals("f-1", frame.guid);
        assertEquals(1.0, frame.version, 0.001);
        assertEquals(60, frame.capInsetBottom);
        // Three text elements are written, but the one of type other is not kept, leaving two.
        assertEquals(2, frame.textItems.size());
        FrameInfo.TextItem text = frame.textItems.get(0);
        assertEquals("HELLO", text.content);
        assertEquals(Color.RED, text.color);
        assertEquals(180, text.region.width);
        assertEquals("yyyy", frame.textItems.get(1).format);
        assertEquals(150, frame.watermark.region.x);
        assertEquals(40, frame.watermark.region.height);
        // A path with no file behind it gives null rather than an exception.
        assertNull(new FrameParser(app).parseFrameXml(new File(app.getFilesDir(), "missing.xml").getPath()));
        // A layout without its frame element, as a broken download leaves it, is no frame either.
        try (FileWriter out = new FileWriter(xml)) {
            out.write("<?xml version=\"1.0\"?><frames></frames>");
        }
        assertNull(new FrameParser(app).parseFrameXml(xml.getPath()));

        // The output is kept within 1024 on its long side, and covers the frame's art on its short side.
        assertEquals(new Point(1024, 768), FrameComposer.fitWithinLimit(2048, 1536, null));
        // Here the short side 300 becomes 1024 and the long side keeps the ratio: 400 × 1024 / 300
        // ≈ 1365.
        assertEquals(new Point(1365, 1024), FrameComposer.fitCoveringLimit(400, 300, 512));

        // The frame's text is drawn into its region (x, y, width, height) of the picture, as FrameViewer places it.
        CollageTextPainter painter = new CollageTextPainter(app);
        painter.setPosition(text.region.x, text.region.y);
        painter.setSize(text.region.width, text.region.height);
        painter.setTextSize(text.size);
        painter.setTextColor(text.color);
        painter.setText(text.content);
        CollageTextView view = new CollageTextView(app);
        view.setTextPainter(painter);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        FrameComposer.getInstance().drawTextViews(new Canvas(picture), Collections.singletonList(view));
        // The text rectangle is read after drawing; counting strongly red pixels inside it, with
        // red above 200 and green below 120, shows that the red text was drawn there.
        Rect drawn = painter.getTextRect();
        int reddish = 0;
        for (int x = drawn.left; x < drawn.right; x++) {
            for (int y = drawn.top; y < drawn.bottom; y++) {
                int c = picture.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 120) {
                    reddish++;
                }
            }
        }
        assertNotEquals(0, reddish);
        // (5, 195) lies below the text region, which spans y 10 to 60, so it stays white.
        assertEquals(Color.WHITE, picture.getPixel(5, 195));
    }
}
