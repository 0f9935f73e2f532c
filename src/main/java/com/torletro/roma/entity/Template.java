/*
 * Holds one card template: its text with a %@ slot for custom text, its category, name and image
 * location, optional ImageAttrib defaults, and corner points for the text and photo areas.
 * Thumbnail candidates are gathered first: loadThumbnails collects image files, and loadDrawables
 * collects named drawables together with their heights. getThumbnail later picks the candidate
 * whose height is closest to a requested height. The base geometry methods read the boundary
 * arrays set through the two setters. Subclasses such as Template3 replace those methods and the
 * default getters with values taken from a LayeredTemplate.
 */
package com.torletro.roma.entity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torletro.layers.LayeredTemplate;
import com.torletro.roma.render.RenderHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;

public class Template implements Serializable{

	private static final String TAG = Template.class.getSimpleName();
	/**
	 * Set only by the constructor; Template3 passes randomId() plus its index.
	 */
	private int id = 0;

	public void setPosition(int position) {
		this.position = position;
	}

	public void setResource(int resource) {
		this.resource = resource;
	}

	private int position;
	private int resource = 0;
	private String text = "";
	public String textWebColor;
	public String bgWebColor;
	
  public Integer bgColor;
  public Integer textColor;

	private Integer premium;

	private String mCustomText;
	public String getDisplayText() {
		
		String displayText;
		
		try
		{
			// replaceAll reads "%@" as a regex; the custom text is quoted so it is inserted
			// literally. Any failure falls back to the raw text. A null custom
			// text removes the placeholder.
			displayText = text.replaceAll("%@", Matcher.quoteReplacement(mCustomText != null ? mCustomText : "" ));
		}
		catch (Exception ex)
		{
			displayText = text;
		}
		
		return displayText;
	}
	
	protected String mExternalFontPath = null;
	public String getExternalFontPath(){return mExternalFontPath;}
	
	public void setText(String text) {
		this.text = text;
	}

	private String category = "";
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	private String name = "";
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The three thumbnail lists are created only here, and loadThumbnails, loadDrawables and
	 * getThumbnail all add to or read them. nAssetRadomId becomes the external font path that
	 * Template3 passes to LayeredTemplate.
	 */
	public Template(int res, String s_text, String s_category, String fName, int nPosition, Integer premium, int id, String nAssetRadomId) {
		this.premium = premium;
		setResource(res);
		setText(s_text);
		setCategory(s_category);
		setName(fName);
		setPosition(nPosition);

		// sInstanceCount starts at -1, so the first template gets sequence number 0, the next gets
		// 1, and so on; the number is only shown by toString.
		mSequenceNumber = ++sInstanceCount;

		// set id
		this.id = id;

		// new ArrayList
		thumbnailList = new ArrayList<String>();
		drawableThumbnails = new ArrayList<String>();
		drawableSize = new ArrayList<Integer>();
		
		mExternalFontPath = nAssetRadomId;
	}

	@Override
	public String toString() {
		return "Template [attributes=" + attributes + ", resource=" + resource + ", text=" + text + ", mCustomText=" + mCustomText + ", category=" + category + ", name=" + name + ", dr="
				+ dataHolder + ", drawableThumbnail=" + drawableThumbnail + ", imagePath=" + imagePath + ", nr=" + mSequenceNumber + "]";
	}

	private ImageAttrib attributes;

	public ImageAttrib getAttributes() {
		return attributes;
	}

	public void setAttributes(ImageAttrib attributes) {
		this.attributes = attributes;
	}

	private RenderHelper dataHolder = null;

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	Drawable drawableThumbnail = null;

	private String imagePath;

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * No separator is inserted, so "/data/t/" and "gold" give "/data/t/gold.png". The result is
	 * null when either part is null.
	 */
	public String getFilePath() {
		String filePath = null;
		if (imagePath != null && name != null) {
			filePath = imagePath + name + ".png";
		}
		return filePath;
	}

	static int sInstanceCount = -1;
	private int mSequenceNumber = 0;

	private Context mCtx = null;

	/**
	 * Does nothing here; Template3 copies its defaults from the LayeredTemplate.
	 */
	public void applyAttributes(LayeredTemplate lt){}	

	/**
	 * Requires attributes to be set, because it is dereferenced without a check; Template3 returns
	 * a fixed 3.0 instead.
	 */
	public double getVersion() {
		return attributes.getScale();
	}

	public void setContext(Context context) {
		mCtx = context;
	}

	public Context getContext() {
		return mCtx;
	}

	public Map<String, Object> getTemplateAttributes() {
		return null;
	}
	
	/**
	 * The default getters fall back to null, 0 or false while no ImageAttrib is attached;
	 * Template3 overrides all four with values read from its LayeredTemplate.
	 */
	public String getDefaultString() {
		return (attributes != null) ? attributes.getDefaultText()
				: null;
	}

	public int getDefaultTextColor() {
		return (attributes != null) ? attributes.getFontColorValue()
				: 0;
	}
	
	public int getDefaultBackgroundColor() {
		return (attributes != null) ? attributes.getBorderColorValue()
				: 0;
	}
	
	public boolean hasUserPhoto(){
		return (attributes != null) ? attributes.getUserPhotoMatrix()!=null
				: false;
	}

	public Drawable getThumbnail(int nWindowHeight) {

		int idx;

		// get Best thumbnail
		int nTemp = nWindowHeight;
		int nBestIdx = -1;
		String bestThumbnailPath = null;

		// inJustDecodeBounds makes decodeFile fill only the size fields, so each candidate is
		// measured without loading its pixels.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		for (idx = 0; idx < thumbnailList.size(); idx++) {
			BitmapFactory.decodeFile(thumbnailList.get(idx), opts);

			// With a window height of 200 and files 180 and 260 high, the distances are 20 and 60,
			// so the 180 file is chosen.
			int diff = Math.abs(opts.outHeight - nWindowHeight);
			if (nBestIdx < 0 || diff < nTemp) {
				nTemp = diff;
				nBestIdx = idx;
				bestThumbnailPath = thumbnailList.get(idx);
			}
		}

		// nBestIdx is reset, so the first drawable is always taken. nTemp keeps the best file
		// distance, so each later drawable must beat the closest distance seen in either loop.
		nBestIdx = -1;
		int nResourceId = -1;
		Drawable drawable = null;
		for (idx = 0; idx < drawableThumbnails.size(); idx++) {
			// drawableSize and drawableThumbnails are read at the same index, so loadDrawables has
			// to fill them in step.
			int diff = Math.abs(drawableSize.get(idx) - nWindowHeight);
			if (nBestIdx < 0 || diff < nTemp) {
				nTemp = diff;
				nBestIdx = idx;

				// Without a context, set by setContext or loadDrawables, no drawable is resolved
				// and only a file thumbnail can be returned.
				if (mCtx != null) {
					nResourceId = mCtx.getResources().getIdentifier(drawableThumbnails.get(idx), "drawable", mCtx.getPackageName());

					if (nResourceId != 0) {
						drawable = mCtx.getResources().getDrawable(nResourceId);
					}
				}
			}
		}

		Drawable returnDrawable = null;
		// Any file thumbnail takes precedence over every drawable, whatever their heights; the
		// result is null when neither list yields one.
		if (bestThumbnailPath != null) {
			returnDrawable = BitmapDrawable.createFromPath(bestThumbnailPath);
		} else {
			returnDrawable = drawable;
		}

		return returnDrawable;
	}

	private ArrayList<String> thumbnailList;

	private ArrayList<Integer> drawableSize;
	private ArrayList<String> drawableThumbnails;

	/**
	 * Adds to thumbnailList without clearing it, so repeated calls accumulate paths. A null
	 * directory does nothing, and a path that listFiles cannot list (null result) also ends the
	 * call.
	 */
	public void loadThumbnails(String targetDirectory, String prefix) {

		if (targetDirectory != null) {

			File dir = new File(targetDirectory);
			File[] files = dir.listFiles();
			if (files == null) {
				return;
			}
			for (File f : files) {
				if (f.isFile()) {
					String path = f.getName();
					// Splits at the last dot only: "card_2.x.jpg" gives "card_2.x" and "jpg". A
					// name starting with prefix but without an extension is skipped.
					String regex = "\\.(?=[^\\.]+$)";
					String[] tokens;
					tokens = path.split(regex);

					String base = tokens[0];
					// With prefix "card", "card_1.JPG" is kept but "card_1.png" is not. A file
					// whose base name is "thumb" is kept with any extension or none.
					if ((base.startsWith(prefix) && tokens.length > 1 && tokens[1].equalsIgnoreCase("jpg"))
							|| (base.equalsIgnoreCase("thumb"))) {
						thumbnailList.add(f.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Looks up as many as three drawables derived from baseName: plain, _small and _tiny. For
	 * example, "Gold Card-1" gives gold_card_1, gold_card_1_small and gold_card_1_tiny. It also
	 * stores ctx for getThumbnail; a null ctx changes nothing.
	 */
	public void loadDrawables(Context ctx, String baseName) {

		if (ctx != null) {
			mCtx = ctx;
			String filtered = baseName.toLowerCase().replace(" ", "_").replace("-", "_");
			int nResourceId = 0;

			// getIdentifier returns 0 when no drawable has that name, so a missing variant is
			// simply skipped.
			nResourceId = ctx.getResources().getIdentifier(filtered, "drawable", ctx.getPackageName());
			if (nResourceId != 0) {

				drawableThumbnails.add(filtered);
				Drawable drawable = ctx.getResources().getDrawable(nResourceId);
				if (drawable != null) {
					int size = drawable.getIntrinsicHeight();
					// Converts the height from pixels to density-independent units, truncating
					// through the int compound assignment; for example, 300 px at density 2.0
					// gives 150.
					size /= ctx.getResources().getDisplayMetrics().density;
					drawableSize.add(size);
				}
			}

			filtered = filtered + "_small";
			nResourceId = ctx.getResources().getIdentifier(filtered, "drawable", ctx.getPackageName());
			if (nResourceId != 0) {
				drawableThumbnails.add(filtered);
				Drawable drawable = ctx.getResources().getDrawable(nResourceId);
				if (drawable != null) {
					int size = drawable.getIntrinsicHeight();
					size /= ctx.getResources().getDisplayMetrics().density;
					drawableSize.add(size);
				}
			}

			// The name is rebuilt from baseName because filtered still carries the _small suffix.
			filtered = baseName.toLowerCase().replace(" ", "_").replace("-", "_");
			filtered = filtered + "_tiny";
			nResourceId = ctx.getResources().getIdentifier(filtered, "drawable", ctx.getPackageName());
			if (nResourceId != 0) {
				drawableThumbnails.add(filtered);
				Drawable drawable = ctx.getResources().getDrawable(nResourceId);
				if (drawable != null) {
					int size = drawable.getIntrinsicHeight();
					size /= ctx.getResources().getDisplayMetrics().density;
					drawableSize.add(size);
				}
			}
		}
	}

	private float[] textBoundaryPoints = null;
	private float[] photoBoundaryPoints = null;

	/**
	 * Returns {x, y, width, height} of the axis-aligned box around four corners stored as
	 * x0,y0,…,x3,y3, so at least eight values are needed; outputSize is not read here. For
	 * example, (10,20),(50,18),(52,40),(8,42) gives {8,18,44,24}.
	 */
	public int[] getTextRect(int[] outputSize) {
		int[] rect = null;
		if (textBoundaryPoints != null) {
			// calculate boundary
			float left, right, top, bottom;
			left = textBoundaryPoints[0];
			top = textBoundaryPoints[1];
			right = textBoundaryPoints[2];
			bottom = textBoundaryPoints[3];

			for (int i = 0; i < 8; i += 2) {
				left = Math.min(left, textBoundaryPoints[i]);
				top = Math.min(top, textBoundaryPoints[i + 1]);
				right = Math.max(right, textBoundaryPoints[i]);
				bottom = Math.max(bottom, textBoundaryPoints[i + 1]);
			}

			rect = new int[4];
			rect[0] = Math.round(left);
			rect[1] = Math.round(top);
			rect[2] = Math.round(right - left);
			rect[3] = Math.round(bottom - top);
		}

		return rect;
	}

	/**
	 * Copies exactly the first four x,y pairs, and returns null when no photo corners are set.
	 * Template3 instead returns the area stored by applyPhotoArea.
	 */
	public ArrayList<PointF> getPhotoPoints(int[] outputSize) {
		ArrayList<PointF> points = null;
		if (photoBoundaryPoints != null) {
			points = new ArrayList<PointF>();
			points.add(new PointF(photoBoundaryPoints[0], photoBoundaryPoints[1]));
			points.add(new PointF(photoBoundaryPoints[2], photoBoundaryPoints[3]));
			points.add(new PointF(photoBoundaryPoints[4], photoBoundaryPoints[5]));
			points.add(new PointF(photoBoundaryPoints[6], photoBoundaryPoints[7]));		
		}

		return points;
	}

	/**
	 * The four text corners as points, in the order they were set; null when none are set.
	 */
	public ArrayList<PointF> getTextPoints(int[] outputSize) {
		ArrayList<PointF> points = null;
		if (textBoundaryPoints != null) {
			points = new ArrayList<PointF>();
			// Stops at eight values or at the end of the array, so a shorter array yields fewer
			// points.
			for (int i = 0; i + 1 < textBoundaryPoints.length && i < 8; i += 2) {
				points.add(new PointF(textBoundaryPoints[i], textBoundaryPoints[i + 1]));
			}
		}
		return points;
	}

	/**
	 * Does nothing here; Template3 fills its photo area from the layer's user-photo points.
	 */
	public void applyPhotoArea(LayeredTemplate lt, int[] outputSize){}

	/**
	 * The array reference is kept, not copied, so later changes made by the caller show up in the
	 * text geometry.
	 */
	public void setTextBoundaryPoints(float[] textBoundaryPoints) {
		this.textBoundaryPoints = textBoundaryPoints;
	}

	public void setPhotoBoundaryPoints(float[] photoBoundaryPoints) {
		this.photoBoundaryPoints = photoBoundaryPoints;
	}
}
