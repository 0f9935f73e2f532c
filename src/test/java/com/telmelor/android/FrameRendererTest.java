/*
 * Tests FrameRenderer's drawing under Robolectric's native graphics by reading pixels back from
 * getBitmap(). Each test makes its own renderer of a given size, fills or leaves the background,
 * draws, then checks a few pixels against the expected colour. The static helpers for text layout,
 * masks and gradients are checked on the bitmaps they return.
 */
package com.telmelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameRendererTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Returns a bitmap of one colour, used both as a source image and as a mask.
     */
    private static Bitmap solid(int w, int h, int color) {
        final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void drawsWithAlphaBlendAndMatrix() {
        final FrameRenderer renderer = new FrameRenderer(context, 100, 100);
        renderer.fillBackground(Color.WHITE);
        // Multiply of red over white keeps red channel by channel (255×255/255 = 255, 255×0/255 =
        // 0), so the centre pixel reads exactly Color.RED.
        renderer.drawBitmapWithBlend(solid(10, 10, Color.rgb(255, 0, 0)), FrameRenderer.BLEND_MODE.MULTIPLY);
        assertEquals(Color.RED, renderer.getBitmap().getPixel(50, 50));

        renderer.drawBitmapWithAlpha(solid(10, 10, Color.BLUE), 0.5f);
        final int mixed = renderer.getBitmap().getPixel(50, 50);
        // Half-opaque blue over red gives about 255×0.5 in each of red and blue (128 and 127 after
        // rounding); the tolerance of 4 allows for rounding in the blend.
        assertTrue(Math.abs(Color.red(mixed) - 128) < 4 && Math.abs(Color.blue(mixed) - 127) < 4);

        // A half-size scale about the reference canvas origin covers only the top-left quarter.
        final FrameRenderer scaled = new FrameRenderer(context, 100, 100);
        scaled.drawBitmapWithMatrix(solid(10, 10, Color.GREEN), FrameRenderer.makeMatrix(0.5f, 0, 0, 0.5f, 0, 0));
        assertEquals(Color.GREEN, scaled.getBitmap().getPixel(20, 20));
        // The canvas was never filled, so a pixel outside the drawn quarter keeps its starting
        // value 0, transparent black.
        assertEquals(0, scaled.getBitmap().getPixel(80, 80));
    }

    @Test
    public void drawsTextPathsMasksAndGradients() {
        final FrameRenderer.TextLayout layout = FrameRenderer.layoutTextInRect(320, 320, new RectF(20, 120, 300, 200), "HELLO",
                Typeface.DEFAULT, Color.BLACK, false, 40, 10);
        final FrameRenderer renderer = new FrameRenderer(context, 320, 320);
        renderer.fillBackground(Color.WHITE);
        renderer.drawLayoutWithMatrix(layout, new Matrix());
        int dark = 0;
        for (int y = 120; y < 200; y++) {
            for (int x = 20; x < 300; x++) {
                // A red channel under 100 counts as text ink, since the background is white; more
                // than 50 such pixels inside the box shows the word was drawn there.
                if (Color.red(renderer.getBitmap().getPixel(x, y)) < 100) dark++;
            }
        }
        assertTrue(dark > 50);
        assertEquals(Color.WHITE, renderer.getBitmap().getPixel(160, 20));

        final Bitmap mask = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++) {
            // Only the left five columns are opaque; the rest stay 0 from createBitmap, so (1,5)
            // lies under the mask and (8,5) does not.
            for (int x = 0; x < 5; x++) mask.setPixel(x, y, Color.BLACK);
        }
        final Bitmap kept = FrameRenderer.maskIn(solid(10, 10, Color.RED), mask);
        assertEquals(Color.RED, kept.getPixel(1, 5));
        assertEquals(0, Color.alpha(kept.getPixel(8, 5)));
        final Bitmap removed = FrameRenderer.maskOut(solid(10, 10, Color.RED), mask);
        assertEquals(0, Color.alpha(removed.getPixel(1, 5)));

        final Bitmap gradient = FrameRenderer.createGradientBitmap(100, 10, 0, 0, 1, 0, new int[] {Color.BLACK, Color.WHITE}, new float[] {0, 1});
        // Pixels near each end (x=5 and x=95 of 100) must read near black and near white.
        assertTrue(Color.red(gradient.getPixel(5, 5)) < 30);
        assertTrue(Color.red(gradient.getPixel(95, 5)) > 225);
    }

    @Test
    public void textInABoxLowerThanItsSmallestLineIsLaidOutAtThatSize() {
        // The box is only 2 px high (150 to 152), so the ink is counted over the wider band 130 to
        // 170, where the laid-out text can reach.
        final FrameRenderer.TextLayout layout = FrameRenderer.layoutTextInRect(320, 320, new RectF(20, 150, 300, 152), "HELLO",
                Typeface.DEFAULT, Color.BLACK, false, 40, 10);
        final FrameRenderer renderer = new FrameRenderer(context, 320, 320);
        renderer.fillBackground(Color.WHITE);
        renderer.drawLayoutWithMatrix(layout, new Matrix());
        int dark = 0;
        for (int y = 130; y < 170; y++) {
            for (int x = 20; x < 300; x++) {
                if (Color.red(renderer.getBitmap().getPixel(x, y)) < 100) dark++;
            }
        }
        assertTrue(dark > 10);
    }
}
