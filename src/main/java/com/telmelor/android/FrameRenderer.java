/*
 * Composites images and text into one fixed-size ARGB bitmap owned by each FrameRenderer instance,
 * and offers static helpers for text layout, GPU filtering, masking, gradients and matrix
 * building. Matrix-driven draws pass through a 320x320 virtual canvas: the source is first fitted
 * onto that canvas, then the caller's matrix is applied, then the canvas is letterboxed into the
 * output. Text is laid out by layoutText or layoutTextInRect into a TextLayout of glyph paths,
 * which createLayoutBitmap or drawLayoutWithMatrix later fills. Each instance draw opens a new
 * Canvas on the same bitmap, so results stack in call order.
 */
package com.telmelor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.FilterChain;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.MaskFilter;
import com.torletro.clgpuimage.effects.WarpFilter;

import java.util.List;
import java.util.Vector;

public class FrameRenderer {
	public static enum BLEND_MODE {
		DEFAULT,
		MULTIPLY
	}
	
	public static enum FIT_MODE {
		FILL,
		LETTER_BOX,
		PAN_AND_SCAN
	}
	
	/**
	 * Divisor for layoutText's shrink step, so text goes from maxTextSize to minTextSize in about
	 * eight steps.
	 */
	private static float SIZE_STEPS = 8.0f;
	
	private Context context = null;
	/**
	 * Allocated once in the constructor at width x height; every instance draw writes into it, and
	 * getBitmap hands out this same object.
	 */
	private Bitmap bitmap = null;
	private int width;
	private int height;
	
	public FrameRenderer(Context context, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Size of the virtual canvas that caller matrices are expressed in; it is also the height used
	 * by the vertical flips below.
	 */
	static public float getCanvasWidth() {
		return 320f;
	}
	
	static public float getCanvasHeight() {
		return 320f;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	/**
	 * Canvas.drawColor uses source-over, so a translucent colour blends with what is already drawn
	 * instead of replacing it.
	 */
	public void fillBackground(int c) {
		if (null != bitmap) {
			Canvas c0 = new Canvas(bitmap);
			c0.drawColor(c);
		}
	}
	
	public void drawBitmap(Bitmap bm) {
		drawScaled(bitmap, bm, 1.0f, BLEND_MODE.DEFAULT, FIT_MODE.LETTER_BOX);
	}
	
	public void drawBitmapWithAlpha(Bitmap bm, float a) {
		drawScaled(bitmap, bm, a, BLEND_MODE.DEFAULT, FIT_MODE.LETTER_BOX);
	}
	
	public void drawBitmapWithBlend(Bitmap bm, BLEND_MODE blend) {
		drawScaled(bitmap, bm, 1.0f, blend, FIT_MODE.LETTER_BOX);
	}
	
	/**
	 * Null source or destination draws nothing. Alpha 0..1 becomes 0..255 by truncation, so 0.5
	 * gives 127.
	 */
	private static void drawScaled(Bitmap bitmapDst, Bitmap bitmapSrc, float alpha, BLEND_MODE blend, FIT_MODE fit) {
		if (bitmapDst != null && bitmapSrc != null) {
			int sw = bitmapSrc.getWidth();
			int sh = bitmapSrc.getHeight();
			
			Canvas c = new Canvas(bitmapDst);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG 
			              | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			p.setAlpha((int)(255 * alpha));
			// MULTIPLY multiplies source colours with the existing destination pixels; DEFAULT
			// keeps the paint's source-over mode.
			if (BLEND_MODE.MULTIPLY == blend) {
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			}
			
			// Example, a 640x480 source into 320x320: LETTER_BOX scales by 0.5 to 320x240 with 40
			// px bands above and below; PAN_AND_SCAN scales by 0.667 to cover the height and
			// shifts x by -53.3, cropping the sides; FILL stretches each axis on its own.
			Matrix m = FIT_MODE.LETTER_BOX == fit ? createCenterMatrix(sw, sh, bitmapDst.getWidth(), bitmapDst.getHeight()) 
				: FIT_MODE.PAN_AND_SCAN == fit ? createPanScanMatrix(sw, sh, bitmapDst.getWidth(), bitmapDst.getHeight())
				: createFillMatrix(sw, sh, bitmapDst.getWidth(), bitmapDst.getHeight());
			c.drawBitmap(bitmapSrc, m, p);
		}
	}
	
	/**
	 * The point mapping is letterbox(canvas to output) x M x panScan(source to canvas), so M works
	 * in 320x320 canvas units whatever the bitmap size. M is copied, so the caller's matrix is
	 * left unchanged.
	 */
	public void drawBitmapWithMatrix(Bitmap bm, Matrix M) {
		if (null != bitmap && null != bm) {
			float sw = bm.getWidth();
			float sh = bm.getHeight();
			
			Canvas c = new Canvas(bitmap);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG 
			              | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			
			Matrix finalMatrix = new Matrix(M);
			
			finalMatrix.preConcat(createPanScanMatrix(sw, sh, getCanvasWidth(), getCanvasHeight()));
			finalMatrix.postConcat(createCenterMatrix(getCanvasWidth(), getCanvasHeight(), width, height));
			
			c.drawBitmap(bm, finalMatrix, p);
		}
	}
	
	/**
	 * The GPU-warped copy is letterboxed into the output at full opacity, then recycled because
	 * only this method holds it.
	 */
	public void drawWarpedBitmap(Bitmap bm, PointF bl, PointF tl, PointF tr, PointF br) {
		Bitmap warped = warpBitmap(context, bm, bl, tl, tr, br);
		drawBitmapWithAlpha(warped, 1.0f);
		warped.recycle();
	}
	
	/**
	 * Builds a fresh GPUImage for every call and hands the quad matrix's nine values to the warp
	 * filter.
	 */
	private static Bitmap warpBitmap(Context context, Bitmap bitmap, PointF bl, PointF tl, PointF tr, PointF br) {
		Bitmap re = null;
		if (null != bitmap) {
			GPUImage gpuImage = new GPUImage(context);
			WarpFilter bfp = new WarpFilter();
			gpuImage.setFilter(bfp);
			Matrix m = createQuadMatrix(bl, tl, tr, br);
			float[] v = new float[9];
			m.getValues(v);
			bfp.setMatrixValues(v);
			re = gpuImage.getBitmapWithFilterApplied(bitmap);
		}
		return re;
	}
	
	/**
	 * A four-point setPolyToPoly yields a perspective transform taking the corners (1,1), (1,-1),
	 * (-1,-1), (-1,1) of the square spanning -1..1 to bl, tl, tr and br in that order, each with y
	 * negated.
	 */
	private static Matrix createQuadMatrix(PointF bl, PointF tl, PointF tr, PointF br) {
		float[] src = new float[]{1,1,1,-1,-1,-1,-1,1};
		float[] dst = new float[]{bl.x,-bl.y,tl.x,-tl.y,tr.x,-tr.y,br.x,-br.y};
		Matrix re = new Matrix();
		re.setPolyToPoly(src, 0, dst, 0, 4);
		return re;
	}
	
	/**
	 * Holds glyph paths in a width x height layout space, plus the rectangle the text was fitted
	 * to (bounds) and the accumulated ink extent of the drawn lines (unionBounds).
	 */
	public static class TextLayout {
		private Vector<Path> paths = new Vector<Path>();
		private int width, height;
		private int color;
		private boolean hasShadow;
		private RectF bounds;
		private RectF unionBounds;
		
		public TextLayout(int w, int h, int color, boolean hasShadow) {
			this.width = w;
			this.height = h;
			this.color = color;
			this.hasShadow = hasShadow;
			this.bounds = new RectF();
			// Starts empty; RectF.union replaces an empty rectangle with the first non-empty one,
			// so the ink extent is not stretched to the origin.
			this.unionBounds = new RectF();
		}
		
		public void addPath(Path p) {
			paths.add(p);
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public int getColor() {
			return color;
		}
		
		public boolean hasShadowLayer() {
			return hasShadow;
		}
		
		public void drawPaths(Canvas c, Paint paint) {
			for (int i = 0; i < paths.size(); ++i) {
				c.drawPath(paths.get(i), paint);
			}
		}
		
		/**
		 * Copies the values, so later changes to the caller's rectangle do not move the layout.
		 */
		public void setBounds(RectF r) {
			bounds.set(r);
		}
		
		/**
		 * Returns the internal object; changing it changes this layout.
		 */
		public RectF getBounds() {
			return bounds;
		}
		
		public void expandUnionBounds(RectF r) {
			unionBounds.union(r);
		}
		
		public RectF getUnionBounds() {
			return unionBounds;
		}
		
		/**
		 * Corners as x,y pairs in the order top-left, top-right, bottom-right, bottom-left, ready
		 * for Matrix.mapPoints or toPointArray.
		 */
		public float[] getUnionCorners() {
			float[] re = new float[8];
			RectF r = getUnionBounds();
			re[0] = r.left; re[1] = r.top;  //tl
			re[2] = r.right;re[3] = r.top;  //tr
			re[4] = r.right;re[5] = r.bottom;  //br
			re[6] = r.left; re[7] = r.bottom;  //bl
			return re;
		}

		public float[] getBoundsCorners() {
			float[] re = new float[8];
			RectF r = getBounds();
			re[0] = r.left; re[1] = r.top;  //tl
			re[2] = r.right;re[3] = r.top;  //tr
			re[4] = r.right;re[5] = r.bottom;  //br
			re[6] = r.left; re[7] = r.bottom;  //bl
			return re;
		}
	}
	
	/**
	 * Returns null for null text. The text box is (1-marginX) of the width by marginY of the
	 * height, capped at (1-marginX) of the height; with 320x320, marginX 0.1 and marginY 0.5 that
	 * is 288x160. Line counts are tried from one upward, shrinking the size to fit each count,
	 * until the text fits the width or no further split is allowed.
	 */
	public static TextLayout layoutText(int width, int height, String text, Typeface typeface, int textColor, boolean hasShadowLayer,
			float marginY, float marginX, int maxNumargins, float maxTextSize, float minTextSize, float interval, float fontScaleYOffset) {
		TextLayout re = null;
		if (text != null) {
			float rectWidth = (1-marginX) * width;
			float rectHeight = marginY * height;
			final float maxRectHeight = (1-marginX) * height;
			if (maxRectHeight < rectHeight) {
				rectHeight = maxRectHeight;
			}
			float textSize = maxTextSize;
			// Example: max 60, min 20 gives steps of 5; a min above max would give a negative
			// step, which is replaced by 1.
			float textSizeStep = (maxTextSize - minTextSize) / SIZE_STEPS;
			if (textSizeStep < 0.0f) {
				textSizeStep = 1.0f;
			}
			
			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG 
					   | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			paint.setTypeface(typeface);
			paint.setColor(textColor);
			if (hasShadowLayer) {
				paint.setShadowLayer(1, 2, 2, Color.BLACK);
			}
			
			// split words by spaces
			Vector<String> words = splitWords(text);
			int lines = 1;
			
			//
			// determine number of lines and text size
			//
			float textHeight;
			// textSize is not reset between passes, so each extra line starts from the size the
			// previous count had already shrunk to.
			for (lines = 1; ; lines += 1) {
				// Example: two lines, size 60, interval 10, rectHeight 100: 130 is too tall, so
				// sizes 55, 50 and 45 are tried, stopping at 45 where the height is exactly 100.
				textHeight = lines * textSize + (lines-1) * interval;
				while (textHeight > rectHeight) {
					textSize -= textSizeStep;
					// Clamping at the minimum leaves the loop even if the block is still taller
					// than the box.
					if (textSize <= minTextSize) {
						textSize = minTextSize;
						textHeight = lines * minTextSize + (lines-1) * interval;
						break;
					} else {
						textHeight = lines * textSize + (lines-1) * interval;
					}
				}
				
				//
				// Normalize font size by the height of sample glyphs and wrap text lines by text wrapping algorithm
				//
				paint.setTextSize(textSize);
				Rect bounds0 = new Rect();
				paint.getTextBounds("Py", 0, 2, bounds0);
				// Rescales so the ink height of the "Py" sample equals textSize: if "Py" is 50 px
				// tall at size 40, the paint becomes 40/50*40 = 32.
				paint.setTextSize(textSize / bounds0.height() * textSize);   //normalize text size by default font scale Y
				
				Vector<String> lineStrings = new Vector<String>();
				float wrapWidth = wrapLines(words, lines, paint, lineStrings);
				// Another line is tried only when the widest line overflows, there are more words
				// than lines to split, and the count is below maxNumargins; otherwise layout
				// proceeds and overflow is handled by horizontal squeezing.
				if ((wrapWidth > rectWidth) && words.size() > lines && lines < maxNumargins) {
					continue;
				} else {
					//
					// Make the text layout
					//
					re = new TextLayout(width, height, textColor, hasShadowLayer);
					re.setBounds(new RectF((width - rectWidth)*0.5f, (height - rectHeight)*0.5f, (width + rectWidth)*0.5f, (height + rectHeight)*0.5f));
					Rect bounds = new Rect();
					paint.getTextBounds("Py", 0, 2, bounds);
					// bounds.top is the negative offset from baseline to ink top, so baseline = y
					// - fontAscent places each line's ink top at y.
					float fontAscent = bounds.top;
					float lineHeight = bounds.height();
					float x = (width - rectWidth)*0.5f;
					// Centres the block vertically, raised by half an interval: height 320,
					// textHeight 100, interval 10 gives y = 105. A single line is moved down by
					// half of fontScaleYOffset.
					float y = (height - textHeight - interval)*0.5f;
					if (1 == lineStrings.size()) {
						y += fontScaleYOffset * 0.5f;
					}
					
					for (int i = 0; i < lineStrings.size(); ++i) {
						String substring = lineStrings.get(i);
						paint.getTextBounds(substring, 0, substring.length(), bounds);
						float tw = bounds.right - bounds.left;
						float baseline = y - fontAscent;
						
						//
						// If text exceeds bounding box, scale text horizontally down
						//
						float scaleX = 1;
						// Up to three squeeze rounds, each scaling by rectWidth/tw (360 px in a
						// 288 px box gives 0.8); rounds repeat because measured width does not
						// shrink exactly in proportion, and after three it may still overflow.
						for (int j = 0; tw > rectWidth && j < 3; ++j) {
							scaleX *= rectWidth / tw;
							paint.setTextScaleX(scaleX);
							paint.getTextBounds(substring, 0, substring.length(), bounds);
							tw = bounds.right - bounds.left;
						}
						
						// Centres the line's ink, not its pen origin, inside the box by
						// subtracting bounds.left.
						float txtX = (rectWidth - tw) / 2f + x - bounds.left;
						// make path
						Path path = new Path();
						paint.getTextPath(substring, 0, substring.length(), txtX, baseline, path);
						re.addPath(path);
						// update bounds
						float baseLine = baseline;
						re.expandUnionBounds(new RectF(bounds.left + txtX, bounds.top + baseLine, txtX + bounds.right, baseLine + bounds.bottom));
						// reset scale
						paint.setTextScaleX(1f);
						y += lineHeight + interval;
						
					}
					break;
				}
			}
		}
		
		return re;
	}
	
	/**
	 * Returns null for null text. Fits text into rect using a fixed 1 px line gap, shrinking the
	 * size by 10% per failure and adding a line when the size drops below minTextSize.
	 */
	public static TextLayout layoutTextInRect(int width, int height, RectF rect, String text, Typeface typeface, int textColor, boolean hasShadowLayer,
			float maxTextSize, float minTextSize) {
		TextLayout re = null;
		if (null != text) {
			float rectWidth = rect.width();
			float rectHeight = rect.height();
			float textSize = maxTextSize;
			
			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG 
					   | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			paint.setTypeface(typeface);
			paint.setColor(textColor);
			if (hasShadowLayer) {
				paint.setShadowLayer(1, 2, 2, Color.BLACK);
			}
			
			// split words by spaces
			Vector<String> words = splitWords(text);
			Vector<String> lines = null;
			float wrapWidth = 0.0f;
			float textHeight = 0.0f;
			int numLines;
			
			//
			// determine number of lines and text size
			//
			paint.setTextSize(minTextSize);
			Rect bounds = new Rect();
			paint.getTextBounds("Py", 0, 2, bounds);
			float indiHeight = bounds.height();
			// Lines of minimum-size ink that stack in the rect, ignoring gaps: rectHeight 100 and
			// indiHeight 22 give 4.
			int maxNumLines = (int) Math.floor(rectHeight/indiHeight);
			
			numLines = 1;
			while (true) {
				paint.setTextSize(textSize);
				paint.getTextBounds("Py", 0, 2, bounds);
				textHeight = bounds.height()*numLines + (numLines-1)*1.0f;
				
				// Wrapping happens only when the height fits; otherwise the width test below sees
				// the previous wrap's width, 0 before any wrap.
				if (!(textHeight > rectHeight)) {
					lines = new Vector<String>();
					wrapWidth = wrapLines(words, numLines, paint, lines);
				}
				if (textHeight > rectHeight || wrapWidth > rectWidth) {
					// Sizes go 40, 36, 32.4 and so on.
					textSize *= 0.9;
					if (textSize < minTextSize && words.size() > numLines && numLines < maxNumLines) {
						numLines+=1; 
						// Shares the height, less 1 px gaps, among the lines and turns ink height
						// back into a font size: rectHeight 100, two lines, min 20, indiHeight 22
						// give 49.5*20/22 = 45. If that is still below the minimum the extra line
						// is dropped.
						textSize = (rectHeight - 1.0f*(numLines-1))/numLines*minTextSize/indiHeight;
						if (textSize < minTextSize) {
							numLines-=1;
						}
					}
					// Once even the minimum size fails, the paint stays at minTextSize and the
					// lines from the most recent wrap are laid out, or wrapped at that size if
					// none were made.
					if (textSize < minTextSize) {
						paint.setTextSize(minTextSize);
						paint.getTextBounds("Py", 0, 2, bounds);
						textHeight = bounds.height()*numLines + (numLines-1)*1.0f;
						if (null == lines) {
							lines = new Vector<String>();
							wrapLines(words, numLines, paint, lines);
						}
						numLines-=1;
						break;
					}
				} else {
					break;
				}
			}
			
			re = new TextLayout(width, height, textColor, hasShadowLayer);
			re.setBounds(rect);
			paint.getTextBounds("Py", 0, 2, bounds);
			float fontAscent = bounds.top;
			float lineHeight = bounds.height();
			float x = rect.left;
			// Centres the block in the rect: top 50, bottom 150, textHeight 45 give y = 77.5.
			float y = (rect.top+rect.bottom-textHeight)/2;
			
			for (int i = 0; i < lines.size(); ++i) {
				String substring = lines.get(i);
				paint.getTextBounds(substring, 0, substring.length(), bounds);
				float tw = bounds.right - bounds.left;
				float baseline = y - fontAscent;
				
				//
				// If text exceeds bounding box, scale text horizontally down
				//
				float scaleX = 1;
				for (int j = 0; tw > rectWidth && j < 3; ++j) {
					scaleX *= rectWidth / tw;
					paint.setTextScaleX(scaleX);
					paint.getTextBounds(substring, 0, substring.length(), bounds);
					tw = bounds.right - bounds.left;
				}
				
				float txtX = (rectWidth - tw) / 2f + x - bounds.left;
				Path path = new Path();
				paint.getTextPath(substring, 0, substring.length(), txtX, baseline, path);
				re.addPath(path);
				
				float baseLine = baseline;
				re.expandUnionBounds(new RectF(bounds.left + txtX, bounds.top + baseLine, txtX + bounds.right, baseLine + bounds.bottom));
				paint.setTextScaleX(1f);
				// The same 1 px gap that the textHeight formula assumes.
				y += lineHeight + 1.0f;
			}
		}
		return re;
	}
	
	/**
	 * Splits only on the space character and trims each piece, so runs of spaces add no empty
	 * words; a tab between two letters stays inside a word. Empty text gives an empty vector.
	 */
	private static Vector<String> splitWords(String text) {
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
		Vector<String> re = new Vector<String>();
		splitter.setString(text);
		for (String s : splitter) {
			s = s.trim();
			if (s.length() > 0) {
				re.add(s);
			}
		}
		return re;
	}
	
	/**
	 * Balanced wrap: each word goes to the line whose band of the one-line width contains the
	 * word's centre, band k covering (k-1)/lines to k/lines. Example: four 20 px words, 5 px
	 * space, two lines: total 95, centres 0.105, 0.368, 0.63, 0.89, so the break falls before the
	 * third word and 45 is returned. Empty strings pad the result up to the line count; returns
	 * the widest line, spaces included.
	 */
	private static float wrapLines(Vector<String> words, int lines, Paint paint, Vector<String> lineStrings) {
		float re = 0f;
		if (null != words && null != lineStrings) {
			float limit = 1f/lines;
			Vector<Float> wordWidths = new Vector<Float>();
			String spaceString = " ";
			float spaceWidth = paint.measureText(spaceString);
			float lineMeasureWidth = 0f;
			
			for (String w : words) {
				float w0 = paint.measureText(w);
				wordWidths.add(w0);
				lineMeasureWidth += spaceWidth + w0;
			}
			// Drops the trailing space counted after the last word; with no words the total
			// becomes negative but no word is measured against it.
			lineMeasureWidth -= spaceWidth;
			
			String s = new String();
			float currentLineWidth = 0f;
			float maxLineWidth = 0f;
			float w = 0f;
			float x = 0f;
			int lineCount = 0;
			for (int i = 0, n = words.size(); i < n; ++i) {
				String w0 = words.get(i);
				w = wordWidths.get(i);
				float normalizedCenter = (w*0.5f + x)/lineMeasureWidth;
				x += w;
				if (normalizedCenter < limit) {
					if (s.length() > 0) {
						s += spaceString;
						currentLineWidth += spaceWidth;
					}
					s += w0;
					currentLineWidth += w;
				} else {
					lineCount += 1;
					limit += 1f/lines;
					lineStrings.add(s);
					if (currentLineWidth > maxLineWidth) {
						maxLineWidth = currentLineWidth;
					}
					s = w0;
					currentLineWidth = w;
				}
				x += spaceWidth;
			}
			if (s.length() > 0) {
				lineCount += 1;
				lineStrings.add(s);
				if (currentLineWidth > maxLineWidth) {
					maxLineWidth = currentLineWidth;
				}
			}
			while (lineCount < lines) {
				lineCount += 1;
				lineStrings.add("");
			}
			re = maxLineWidth;
		}
		return re;
	}
	
	/**
	 * Letterboxes the layout's width x height space into a new transparent bitmap of the given
	 * size.
	 */
	public static Bitmap createLayoutBitmap(int canvasWidth, int canvasHeight, TextLayout layout) {
		Bitmap re = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		drawLayout(re, layout);
		return re;
	}
	
	private static void drawLayout(Bitmap bitmapDst, TextLayout layout) {
		if (null != bitmapDst && null != layout) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG 
		              | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			p.setColor(layout.getColor());
			p.setStyle(Paint.Style.FILL);
			if (layout.hasShadowLayer()) {
				p.setShadowLayer(1, 2, 2, Color.BLACK);
			}
			Canvas c = new Canvas(bitmapDst);
			Matrix m = createCenterMatrix(layout.getWidth(), layout.getHeight(), bitmapDst.getWidth(), bitmapDst.getHeight());
			c.save();
			c.setMatrix(m);
			layout.drawPaths(c, p);
			c.restore();
		}
	}
	
	/**
	 * Pairs values into points; with an odd length the last value is ignored by the integer
	 * division.
	 */
	public static PointF[] toPointArray(float[] corners) {
		int n = corners.length / 2;
		PointF[] re = new PointF[n];
		for (int i = 0; i < n; ++i) {
			re[i] = new PointF(corners[i*2],corners[i*2+1]);
		}
		return re;
	}
	
	public void drawLayoutWithMatrix(TextLayout layout, Matrix M) {
		drawLayoutWithMatrix(bitmap, layout, M);
	}
	
	/**
	 * Applies the same chain as drawLayoutWithMatrix, so passing a layout's corners with its width
	 * and height shows where its text lands. Points are mapped in place.
	 */
	public static void transformPoints(float[] points, float sroucreWidth, float sroucreHeight, float dstWidth, float dstHeight, Matrix M) {
		Matrix finalMatrix = new Matrix(M);
		
		finalMatrix.preConcat(createCenterMatrix(sroucreWidth, sroucreHeight, getCanvasWidth(), getCanvasHeight()));
		finalMatrix.postConcat(createCenterMatrix(getCanvasWidth(), getCanvasHeight(), dstWidth, dstHeight));
		
		finalMatrix.mapPoints(points);
	}
	
	/**
	 * Unlike drawBitmapWithMatrix, which pan-scans its source onto the canvas, layout space is
	 * letterboxed onto the 320x320 canvas before M applies.
	 */
	private static void drawLayoutWithMatrix(Bitmap bitmapDst, TextLayout layout, Matrix M) {
		if (null != bitmapDst && null != layout) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG 
		              | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			p.setColor(layout.getColor());
			p.setStyle(Paint.Style.FILL);
			if (layout.hasShadowLayer()) {
				p.setShadowLayer(1, 2, 2, Color.BLACK);
			}
			Canvas c = new Canvas(bitmapDst);
			
			Matrix finalMatrix = new Matrix(M);
			
			finalMatrix.preConcat(createCenterMatrix(layout.getWidth(), layout.getHeight(), getCanvasWidth(), getCanvasHeight()));
			finalMatrix.postConcat(createCenterMatrix(getCanvasWidth(), getCanvasHeight(), bitmapDst.getWidth(), bitmapDst.getHeight()));
			
			c.save();
			c.setMatrix(finalMatrix);
			layout.drawPaths(c, p);
			c.restore();
		}
	}
	
	/**
	 * Chain: width x height space onto the -1..1 square, with (width,0) to (1,1) and (0,0) to
	 * (-1,1), then the quad matrix, then the square back out to finalWidth x finalHeight with the
	 * same corner pairing. Points are mapped in place.
	 */
	public static void warpPoints(float[] points, float width, float height, float finalWidth, float finalHeight, PointF bl, PointF tl, PointF tr, PointF br) {
		Matrix finalMatrix = createQuadMatrix(bl, tl, tr, br);
		
		float[] src = new float[]{width,0,width,height,0,height,0,0};
		float[] dst = new float[]{1,1,1,-1,-1,-1,-1,1};
		Matrix tempMatrix = new Matrix();
		tempMatrix.setPolyToPoly(src, 0, dst, 0, 4);
		finalMatrix.preConcat(tempMatrix);
		
		src = new float[]{1,1,1,-1,-1,-1,-1,1};
		dst = new float[]{finalWidth,0,finalWidth,finalHeight,0,finalHeight,0,0};
		tempMatrix = new Matrix();
		tempMatrix.setPolyToPoly(src, 0, dst, 0, 4);
		finalMatrix.postConcat(tempMatrix);
		
		finalMatrix.mapPoints(points);
	}
	
	/**
	 * A new GPUImage is created on every call; the filtered result is returned as a bitmap.
	 */
	public static Bitmap applyFilter(Context context, Bitmap inputPixels, CLBaseFilter filter) {
		GPUImage gpuImage = new GPUImage(context);
		gpuImage.setFilter(filter);
		return gpuImage.getBitmapWithFilterApplied(inputPixels);
	}
	
	/**
	 * The image is stored on the GPUImage first, and the no-argument render then filters that
	 * stored image.
	 */
	public static Bitmap applyMaskFilter(Context context, Bitmap inputPixels, Bitmap mask, MaskFilter filter) {
		GPUImage gpuImage = new GPUImage(context);
		gpuImage.setImage(inputPixels);
		filter.setMask(mask);
		gpuImage.setFilter(filter);
		return gpuImage.getBitmapWithFilterApplied();
	}
	
	/**
	 * Wraps the whole list in one FilterChain so a single GPUImage call renders it.
	 */
	public static Bitmap applyFilterChain(Context context, Bitmap inputPixels, List<CLBaseFilter> filterList) {
		GPUImage gpuImage = new GPUImage(context);
		gpuImage.setFilter(new FilterChain(filterList));
		return gpuImage.getBitmapWithFilterApplied(inputPixels);
	}
	
	/**
	 * DST_IN keeps destination pixels in proportion to the mask's alpha; maskOut's DST_OUT keeps
	 * them where the mask is transparent.
	 */
	public static Bitmap maskIn(Bitmap bitmapDst, Bitmap bitmapMask) {
		return composite(bitmapDst, bitmapMask, new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}
	
	public static Bitmap maskOut(Bitmap bitmapDst, Bitmap bitmapMask) {
		return composite(bitmapDst, bitmapMask, new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}
	
	/**
	 * Returns null when either bitmap is null. The result is a new bitmap the size of bitmapDst:
	 * bitmapDst is copied at the origin, then bitmapSrc is stretched over the full area with the
	 * given mode.
	 */
	private static Bitmap composite(Bitmap bitmapDst, Bitmap bitmapSrc, PorterDuffXfermode blendMode) {
		Bitmap re = null;
		if (null != bitmapDst && null != bitmapSrc) {
			int w = bitmapDst.getWidth();
			int h = bitmapDst.getHeight();
			re = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(re);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG 
			              | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			p.setXfermode(blendMode);
			c.drawBitmap(bitmapDst, 0, 0, null);
			c.drawBitmap(bitmapSrc, null, new RectF(0, 0, w, h), p);
		}
		return re;
	}
	
	/**
	 * Gradient endpoints are fractions of the size: (0,0) to (0,1) runs top to bottom. Fewer than
	 * two colours fills with colors[0] alone; LinearGradient accepts null offsets and then spaces
	 * colours evenly.
	 */
	public static Bitmap createGradientBitmap(int w, int h, float x0, float y0, float x1, float y1, int[] colors, float[] offsets) {
		Bitmap re = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(re);
		Shader gradient;
		if (colors.length >= 2) {
			gradient = new LinearGradient(x0*w, y0*h, x1*w, y1*h, colors, offsets, Shader.TileMode.CLAMP);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG 
			              | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			p.setShader(gradient);
			p.setStyle(Paint.Style.FILL);
			c.drawRect(0, 0, w, h, p);
		} else {
			c.drawColor(colors[0]);
		}
		return re;
	}
	
	public static RectF makeRect(float x, float y, float w, float h) {
		return new RectF(x, y, x + w, y + h);
	}
	
	public static RectF makeRectFromBottom(float x, float bottom, float w, float h) {
		return new RectF(x, bottom - h, x + w, bottom);
	}
	
	/**
	 * Turns a y-up rectangle into y-down canvas coordinates: x 10, bottom 100, size 50x30 gives
	 * (10,70)-(60,100), flipped to (10,220)-(60,250).
	 */
	public static RectF makeRectFlipped(float x, float bottom, float w, float h) {
		return flipRectVertically(makeRectFromBottom(x, bottom, w, h));
	}
	
	public static RectF flipRectVertically(RectF r) {
		return new RectF(r.left, getCanvasHeight()-r.bottom, r.right, getCanvasHeight()-r.top);
	}
	
	/**
	 * x' = a*x + c*y + dx and y' = b*x + d*y + dy, the a, b, c, d, dx, dy affine order placed into
	 * Android's row-major values.
	 */
	public static Matrix makeMatrix(float a, float b, float c, float d, float dx, float dy) {
		Matrix re = new Matrix();
		float[] values = new float[9];
		values[0] = a; values[1] = c; values[2] = dx;
		values[3] = b; values[4] = d; values[5] = dy;
		values[6] = 0; values[7] = 0; values[8] = 1;
		re.setValues(values);
		return re;
	}
	
	public static Matrix makeMatrixFlipped(float a, float b, float c, float d, float dx, float dy) {
		Matrix re = makeMatrix(a, b, c, d, dx, dy);
		flipMatrixY(re);
		return re;
	}
	
	/**
	 * Post-concatenating y to 320 - y flips only the output of M.
	 */
	private static void flipMatrixY(Matrix M) {
		Matrix f = new Matrix();
		float[] values = new float[9];
		values[0] = 1; values[1] = 0; values[2] = 0;
		values[3] = 0; values[4] = -1; values[5] = getCanvasHeight();
		values[6] = 0; values[7] = 0; values[8] = 1;
		f.setValues(values);
		M.postConcat(f);
	}
	
	public static Matrix makeMatrixFlippedPre(float a, float b, float c, float d, float dx, float dy) {
		Matrix re = makeMatrix(a, b, c, d, dx, dy);
		flipMatrixBoth(re);
		return re;
	}
	
	/**
	 * F*M*F converts a y-up transform into y-down canvas units: a translation dy of 10 becomes y -
	 * 10.
	 */
	private static void flipMatrixBoth(Matrix M) {
		Matrix f = new Matrix();
		float[] values = new float[9];
		values[0] = 1; values[1] = 0; values[2] = 0;
		values[3] = 0; values[4] = -1; values[5] = getCanvasHeight();
		values[6] = 0; values[7] = 0; values[8] = 1;
		f.setValues(values);
		M.preConcat(f);
		M.postConcat(f);
	}
	
	/**
	 * Stretches each axis independently, so the aspect ratio is not kept.
	 */
	private static Matrix createFillMatrix(float srcW, float srcH, float dstW, float dstH) {
		Matrix m = new Matrix();
		RectF src = new RectF(0, 0, srcW, srcH);
		RectF dst = new RectF(0, 0, dstW, dstH);
		m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
		return m;
	}
	
	/**
	 * Scales uniformly by the smaller ratio and centres, leaving bands on one axis.
	 */
	private static Matrix createCenterMatrix(float srcW, float srcH, float dstW, float dstH) {
		Matrix m = new Matrix();
		RectF src = new RectF(0, 0, srcW, srcH);
		RectF dst = new RectF(0, 0, dstW, dstH);
		m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		return m;
	}
	
	/**
	 * Scales uniformly by the larger ratio so the destination is covered, and centres the overflow
	 * on the other axis.
	 */
	private static Matrix createPanScanMatrix(float srcW, float srcH, float dstW, float dstH) {
		Matrix m = new Matrix();
		float sx = dstW/srcW;
		float sy = dstH/srcH;
		float scale = sx, translateX = 0, translateY = 0;
		
		if (sx > sy) {
			translateY = (dstH - srcH*sx)/2;
		} else {
			translateX = (dstW - srcW*sy)/2;
			scale = sy;
		}
		float[] values = new float[9];
		values[0] = scale; values[1] = 0; values[2] = translateX;
		values[3] = 0; values[4] = scale; values[5] = translateY;
		values[6] = 0; values[7] = 0; values[8] = 1;
		m.setValues(values);
		return m;
	}
 	
	/**
	 * Scales by half the br-bl and br-tr edge lengths, rotates by the bl-br edge angle from atan
	 * of its slope (only -90 to 90 degrees), then moves the origin to br mapped from -1..1 onto
	 * the canvas: br (1,1) lands at (320,320).
	 */
	public static Matrix makeRotationMatrix(PointF bl, PointF tl, PointF tr, PointF br) {
		Matrix m = new Matrix();
		float width = distance(br, bl);
		float height = distance(br, tr);
		
		m.setScale(width / 2f, height / 2f);
		float ang = (float) Math.atan((bl.y-br.y)/(bl.x-br.x));
		m.postRotate(180*ang/3.14159265359f);
		m.postTranslate((br.x - -1) * getCanvasWidth() * 0.5f, (br.y - -1) * getCanvasHeight() * 0.5f);
		return m;
	}
	
	/**
	 * Euclidean distance between two points.
	 */
	private static float distance(PointF a, PointF b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		return PointF.length(dx, dy);
	}
}
