/*
 * Fits a string into a rectangle as vector text. It splits the string into words, searches for a
 * font size and line count that fit, then turns each line into a glyph outline path stored in a
 * TextPathLayout. createLayout drives the search, calling splitWords once and layoutLines on each
 * pass whose height fits. One TextPaint carries the current size and horizontal scale through
 * every step, so the order of size changes, measurements and scale resets matters. createRect,
 * createMatrix and createFitMatrix are standalone geometry helpers.
 */
package com.renvivel.ycf.textbubble.utility;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Vector;

public class TextBubbleLayout {

    private static float lineSpacing = 8.0f;

    /**
     * sizeSmall is the starting and largest size tried, and sizeLarge is the floor: the size
     * shrinks by 10% on each failing pass and is clamped to sizeLarge once it drops below it. Only
     * null text returns null; an empty string yields one blank line.
     */
    public static TextPathLayout createLayout(int index, int fontIndex, RectF frame, String text, Typeface typeface,
            int color, boolean shadow, float sizeSmall, float sizeLarge) {

        // Check if the text is NULL.
        if (text == null) {
            return null;
        }

        float width = frame.width();
        float height = frame.height();

        int desiredStyle = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG
                | Paint.SUBPIXEL_TEXT_FLAG;
        Paint paint = new TextPaint(desiredStyle);
        paint.setTypeface(typeface);
        paint.setColor(color);
        if (shadow) {
            float paint_shaderLayer_dx = 2;
            float paint_shaderLayer_dy = 2;
            float paint_shaderLayer_radius = 1;
            int paint_shaderLayer_color = 0xFF000000;
            paint.setShadowLayer(paint_shaderLayer_radius, paint_shaderLayer_dx, paint_shaderLayer_dy,
                    paint_shaderLayer_color);
        }

        // Split words.
        Vector<String> words = splitWords(text);

        // Initialize the line count and font size.
        int numOfLines = 1;
        float fontSize = sizeSmall;
        paint.setTextSize(sizeLarge);

        // Measure a reference text at the minimum font size to estimate the line height.
        String bestString = "Py我";
        Rect bestRect = new Rect();
        paint.getTextBounds(bestString, 0, 3, bestRect);
        float paragraphHeight = bestRect.height();

        // Compute the estimated maximum line count.
        int maximumLineCount = (int) Math.floor(height / paragraphHeight);

        float lineWidth = 0;
        Vector<String> lines = null;
        float paragraphSpacing = 1;
        float totalHeight;
        // Set when the text still does not fit at the minimum font size.
        boolean reachedMinimumSize;

        // Iterate for find the suitable number of lines.
        while (true) {
            // Check the desired font size.
            paint.setTextSize(fontSize);
            paint.getTextBounds(bestString, 0, 3, bestRect);

            totalHeight = (float) bestRect.height() * numOfLines + (numOfLines - 1) * paragraphSpacing;

            if (totalHeight <= height) {
                lines = new Vector<String>();
                lineWidth = layoutLines(words, numOfLines, paint, lines);
            }

            // Compute the suitable font size.
            if (totalHeight > height || lineWidth > width) {
                fontSize *= 0.9;

                // A line is added only once the size has dropped below the floor, there are more
                // words than lines, and the cap is not reached. The new size is the one at which
                // numOfLines reference lines fill the height, scaled linearly from the floor
                // measurement. With height 100, a floor of 12 and a reference height of 10, two
                // lines give (100 - 1) / 2 * 12 / 10 = 59.4, which is clamped down to sizeSmall.
                // If the result falls below the floor, the extra line is taken back.
                if (fontSize < sizeLarge && words.size() > numOfLines && numOfLines < maximumLineCount) {
                    ++numOfLines;
                    fontSize = (height - (numOfLines - 1) * paragraphSpacing) / (float) numOfLines * sizeLarge
                            / paragraphHeight;

                    if (fontSize > sizeSmall) {
                        fontSize = sizeSmall;
                    } else if (fontSize < sizeLarge) {
                        --numOfLines;
                    }
                }
            } else {
                reachedMinimumSize = false;
                break;
            }

            // Check if the font size is smaller than the minimum font size.
            if (fontSize < sizeLarge) {
                reachedMinimumSize = true;
                paint.setTextSize(fontSize = sizeLarge);
                paint.getTextBounds(bestString, 0, 3, bestRect);

                totalHeight = (float) bestRect.height() * numOfLines;
                if (lines == null) {
                    lines = new Vector<String>();
                    layoutLines(words, numOfLines, paint, lines);
                }
                --numOfLines;
                totalHeight = numOfLines * paragraphSpacing + totalHeight;
                break;
            }

        } // while (true) {

        // Initialize a text-path layout.
        TextPathLayout layout = new TextPathLayout(index, fontIndex, color, shadow);
        // True means the text was forced to the floor size and may not fit the box; isOverflowing
        // reports this same flag.
        layout.setFitted(reachedMinimumSize);

        // Adjust the layout to the box area.
        {
            // Compute the bounding box.
            paint.getTextBounds(bestString, 0, 3, bestRect);
            float y0 = bestRect.top;
            float textHeight = bestRect.height() + paragraphSpacing;

            float left = frame.left;
            float top = frame.top;
            float bottom = frame.bottom;

            // Center the paragraph.
            float y = ((top + bottom) - totalHeight) / 2;

            // Add paths.
            for (int iLine = 0; iLine < lines.size(); ++iLine) {
                // Align the line.
                String line = lines.get(iLine);
                Rect bounds = new Rect();
                paint.getTextBounds(line, 0, line.length(), bounds);
                float w = bounds.right - bounds.left;
                float x;
                float textScaleX = 1;

                // Squeeze a line wider than the box, otherwise center it.
                if (w > width) {
                    textScaleX = width / w;
                    x = left;
                    x -= bounds.left * textScaleX;
                } else {
                    textScaleX = 1;
                    x = (width - w) / 2 + left;
                    x -= bounds.left;
                }

                float textScaleY = 1;
                float baseline = y - y0 * textScaleY;

                paint.setTextScaleX(textScaleX);

                Path path = new Path();

                paint.getTextPath(line, 0, line.length(), x, baseline, path);

                layout.addPath(path);

                paint.setTextScaleX(1.f);

                y += textHeight;
            }
        }

        return layout;
    }

    /**
     * Splits only on the space character, then trims each piece and drops empty ones, so "  hi
     * there " gives [hi, there], while words joined by a tab stay one word.
     */
    private static Vector<String> splitWords(String text) {
        TextUtils.StringSplitter stringSplitter = new TextUtils.SimpleStringSplitter(' ');
        Vector<String> words = new Vector<String>();
        stringSplitter.setString(text);
        for (String word : stringSplitter) {
            String trimedWord = word.trim();
            if (trimedWord.length() > 0) {
                words.add(trimedWord);
            }
        }
        return words;
    }

    private static float layoutLines(Vector<String> words, int numOfLines, Paint paint, Vector<String> lines) {
        if (words == null || lines == null) {
            return 0;
        }

        float maxLineWidth = 0;

        float linePos = 1 / (float) numOfLines;

        Vector<Float> wordWidths = new Vector<Float>();

        float spaceWidth = paint.measureText(" ");
        float wordPos = 0;
        float wordTotalWidth = 0;
        for (String word : words) {
            float wordWidth = paint.measureText(word);
            wordWidths.add(wordWidth);
            wordTotalWidth = wordWidth + spaceWidth + wordTotalWidth;
        }
        wordTotalWidth -= spaceWidth;// minus the offset of last word.

        String line = new String();
        float lineWidth = 0;

        int iWord = 0;
        int iLine = 0;

        for (String word : words) {
            float wordWidth = wordWidths.get(iWord);
            // check if this word should go to next line.
            float wordCenterPos = wordPos + wordWidth / 2;
            float wordCenterPosPercentage = wordCenterPos / wordTotalWidth;
            // the word stays on this line while its center is before the line's end.
            if (wordCenterPosPercentage < linePos) {
                if (line.length() > 0) {
                    String lineNew = line;
                    lineNew += " ";
                    lineNew += word;
                    float lineWidthNew = lineWidth + spaceWidth + wordWidth;
                    line = lineNew;
                    lineWidth = lineWidthNew;
                } else {
                    line = word;
                    lineWidth = wordWidth;
                }
            } else {
                // Only one boundary is passed per word. If the first word's center already lies
                // past the first boundary, an empty line is emitted before it.
                float maxLineWidthNew = maxLineWidth;
                // finish the current line.
                ++iLine;
                linePos += 1 / (float) numOfLines;

                lines.add(line);

                if (lineWidth > maxLineWidth) {
                    maxLineWidthNew = lineWidth;
                }

                maxLineWidth = maxLineWidthNew;

                // Move to next line.
                line = word;
                lineWidth = wordWidth;
            }

            wordPos += wordWidth;
            wordPos += spaceWidth;

            ++iWord;
        }

        if (line.length() > 0) {
            ++iLine;
            lines.add(line);
            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
        }

        // Fill will empty space to make sure a number of lines.
        while (iLine < numOfLines) {
            ++iLine;
            lines.add("");
        }

        return maxLineWidth;
    }

    public static RectF createRect(float x, float y, float w, float h) {
        return new RectF(x, y, x + w, y + h);
    }

    /**
     * Builds the affine map x' = a*x + c*y + tx, y' = b*x + d*y + ty. Matrix.setValues takes rows,
     * which is why c sits before tx.
     */
    public static Matrix createMatrix(float a, float b, float c, float d, float tx, float ty) {
        Matrix matrix = new Matrix();
        float[] values = { a, c, tx, b, d, ty, 0, 0, 1 };
        matrix.setValues(values);
        return matrix;
    }

    /**
     * Scales a w1 by h1 rectangle uniformly to fit inside w2 by h2 and centers it, so 100x50 into
     * 200x200 scales by 2 and shifts down by 50.
     */
    public static Matrix createFitMatrix(float w1, float h1, float w2, float h2) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, w1, h1), new RectF(0, 0, w2, h2), Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    /**
     * Holds the outline paths in line order. getX returns the index and getY the font index given
     * to the constructor, and draw paints each path with the caller's paint, so fill color and
     * shadow come from that paint.
     */
    public static class TextPathLayout {
        private boolean fitted = false;

        public TextPathLayout(int index, int fontIndex, int color, boolean shadow) {
            this.index = index;
            this.fontIndex = fontIndex;
            this.color = color;
            this.shadow = shadow;
            paths = new Vector<Path>();
            bounds = null;
        }

        public void addPath(Path path) {
            paths.add(path);
        }

        public int getX() {
            return index;
        }

        public int getY() {
            return fontIndex;
        }

        public void draw(Canvas canvas, Paint paint) {
            for (int i = 0; i < paths.size(); ++i) {
                canvas.drawPath(paths.get(i), paint);
            }
        }

        public boolean isOverflowing() {
            return fitted;
        }

        public void setFitted(boolean fitted) {
            this.fitted = fitted;
        }

        private Vector<Path> paths;
        private RectF bounds;
        private int index;
        private int fontIndex;
        private int color;
        private boolean shadow;
    }
}
