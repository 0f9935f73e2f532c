/*
 * Holds the drawing settings of one layer of a composed image, filled from an ImageAttrib
 * according to a numeric layer type: 0 text, 1 user photo, 2 and 3 overlays, 4 background. For
 * text layers the constructor picks a drawing type from the font name, and that choice decides how
 * the font rectangle and text matrix are converted, so those steps must follow it. The second
 * constructor reruns the first and then rescales text size, box and matrix against a 400-unit
 * base. Typeface loading tries assets, then an external directory, then a system font, swallowing
 * every failure.
 */
package com.torletro.roma.render;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.torletro.roma.entity.ImageAttrib;
import com.telmelor.android.FrameRenderer;

import junit.framework.Assert;

public class IcLayer {
	private final static String TAG = IcLayer.class.getSimpleName();
	
	protected static void log(String msg, Object...arguments) {
	}
	
	/**
	 * ARGB value from Color.parseColor; stays 0 when the attribute carries no color.
	 */
	int fontColor;
	/**
	 * Rescaled by desiredSize/400 in the sizing constructor.
	 */
	float fontSize;
	int textStyle;
	/**
	 * 1 for the fonts named in the constructor, otherwise 2; it selects how the text box and text
	 * matrix are built.
	 */
	int textDrawingType;
	int blendMode;
	/**
	 * Set for user-photo and text layers; other layer types leave it null.
	 */
	Matrix transform;
	RectF textBox;
	Typeface font;

	/**
	 * Image name, set only for overlay and background layer types.
	 */
	String fname = null;

	int layerType;

	int filterType;

	String label = null;
	int capitalize;
	int shadowType;
	/**
	 * Filter settings, set for user-photo and overlay layer types.
	 */
	String filters = null;

	String altLayer;

	@Override
	public String toString() {
		return "ICLayer [layerType="+layerType+", fname="+fname+"]";
	}
	
	/**
	 * Longer dump than toString that covers most fields but leaves out label and textDrawingType.
	 */
	public String describe() {
		return "ICLayer [fontSize="+fontSize+
				", layerType="+layerType+
				", filterType="+filterType+
				", fontColor="+fontColor+
				", capitalize="+capitalize+
				", textStyle="+textStyle+
				", blendMode="+blendMode+
				", transform="+transform+
				", textBox="+textBox+
				", font="+font+
				", fname="+fname+
				", shadowType="+shadowType+
				", filters="+filters+
				", altLayer="+altLayer+
				"]";
	}
	

	/**
	 * Fills only the fields that belong to the given layer type; an unknown type leaves everything
	 * but layerType at defaults. attrib must be non-null, since every handled case reads from it.
	 */
	public IcLayer(int layerType, ImageAttrib attrib, Resources res, String assetPath) {
		this.layerType = layerType;

		switch(layerType) {
		case 0:		// text layer
			if(attrib.getCapital() != null) { capitalize = attrib.getCapital(); }
			if(attrib.getFontSize() != null) { fontSize = attrib.getFontSize(); }
			// The attribute holds the color without a leading '#', e.g. "FF8800" is parsed as
			// "#FF8800".
			if(attrib.getFontColor() != null) { fontColor = Color.parseColor("#" + attrib.getFontColor()); }
			textDrawingType = 2;		// the fonts listed below use drawing type 1
			String fontName = attrib.getFontName();
			if((null!=fontName) && (false
					|| fontName.equalsIgnoreCase("Arial-BoldMT")
					|| fontName.equalsIgnoreCase("MarkerFelt-Thin")
					|| fontName.equalsIgnoreCase("Georgia-Bold")
					|| fontName.equalsIgnoreCase("Georgia")
					|| fontName.equalsIgnoreCase("Georgia-BoldItalic")
					|| fontName.equalsIgnoreCase("TimesNewRomanPSMT")
					|| fontName.equalsIgnoreCase("Arial-BoldItalicMT")
					|| fontName.equalsIgnoreCase("AmericanTypewriter-Bold")
					|| fontName.equalsIgnoreCase("AmericanTypewriter")
			)) { textDrawingType = 1; }
			// The sign of the rectangle's top must match the drawing type: type 1 expects a
			// negative top and builds an unflipped rect, type 2 a positive top and a flipped one;
			// a mismatch makes the JUnit assertion throw.
			if((null!=attrib.getFontRect()))
			{
				int[] r = attrib.getFontRect();
				if(1==textDrawingType) {
					Assert.assertTrue("textDrawingType 1, the top should be a negative value", r[1] < 0);
					this.textBox = FrameRenderer.makeRect(r[0], r[1], r[2], r[3]);
				}
				else {
					Assert.assertTrue("textDrawingType 2, the top should be a positive value", r[1] > 0);
					this.textBox = FrameRenderer.makeRectFlipped(r[0], r[1], r[2], r[3]);
				}
			}
			if(null!=attrib.getShadowType()) { shadowType = attrib.getShadowType(); }
			// A typeface that fails to load for any reason leaves font null instead of aborting
			// the layer.
			if(null!=attrib.getFont() && !attrib.getFont().isEmpty()) {
				try {
					this.font = loadTypeface(res, attrib.getFont(), assetPath);
				} catch(Throwable t) {
				}
			}
			// Runs last so it sees the textDrawingType chosen above.
			applyShadowMatrix(attrib);
			break;
		case 2:		// first overlay
			this.fname = attrib.getOverlayPhoto();
			this.filters = attrib.getFilteroverlay();                    				
			break;
		case 3:		// second overlay
			this.fname = attrib.getOverlayPhoto2();
			this.filters = attrib.getFilteroverlay2();
			break;
		case 1:		// user photo
			applyPrimaryMatrix(attrib);
			this.filters = attrib.getUserPhotoFilter();
			break;
		case 4:		// background
			this.fname = attrib.getBackgroundPhoto();
			break;
		}

	}

	/**
	 * Builds the layer normally, then for text layers overrides size, box and matrix for an output
	 * of desiredSize units against a base of 400: with desiredSize 800, a font size of 20 becomes
	 * 40.
	 */
	public IcLayer(int desiredSize, int layerTypeF, ImageAttrib attribF, Resources res, String assetPath) {
		this(layerTypeF,attribF,res,assetPath);
		if(this.layerType == 0) {
			if(null!=attribF.getFontSize()) {
				this.fontSize = attribF.getFontSize() * (desiredSize / 400f);
			}
			// The box is rebuilt from left, top, width, height with no flip, replacing the one
			// made above; e.g. r = {10, 20, 100, 50} at desiredSize 200 gives the rect (5, 10, 55,
			// 35).
			if(null!=attribF.getFontRectOrDefault()) {
				int[] r = attribF.getFontRectOrDefault();
				float l=r[0],t=r[1],ri=r[0]+r[2],b=r[1]+r[3];
				l*=(desiredSize/400f);
				t*=(desiredSize/400f);
				ri*=(desiredSize/400f);
				b*=(desiredSize/400f);
				this.textBox = new RectF(l,t,ri,b);
			}
			// desiredSize is used as the mirror height of the vertical flip.
			applyScaledTransform(attribF,desiredSize);
		}		
	}

	/**
	 * Reads the user-photo matrix in the order a, b, c, d, tx, ty, defaulting to identity when
	 * absent; a non-null array needs at least six entries.
	 */
	private void applyPrimaryMatrix(ImageAttrib attrib) {
		int i = 0;

		float ma, mb, mc, md, mt, mty;
		ma = 1;
		mb = 0;
		mc = 0;
		md = 1;
		mt = 0;
		mty = 0;

		float[] f = attrib.getUserPhotoMatrix();
		if(null!=f) {
			ma = f[i++];
			mb = f[i++];
			mc = f[i++];
			md = f[i++];
			mt = f[i++];
			mty = f[i++];
		}
		
		transform = FrameRenderer.makeMatrixFlippedPre(ma, mb, mc, md, mt, mty);		
	}

	/**
	 * Reads the text matrix the same way; for drawing type 1 only a, b, c and tx are used, with d
	 * fixed at -1 and ty at 20.
	 */
	private void applyShadowMatrix(ImageAttrib attrib) {
		int i = 0;
		float ma=1, mb=0, mc=0, md=1, mt=0, mty=0;

		float[] f = attrib.getTextMatrix();
		if(null!=f) {
			ma = f[i++];
			mb = f[i++];
			mc = f[i++];
			md = f[i++];
			mt = f[i++];
			mty = f[i++];
		}

		if(1==textDrawingType) {
			transform = FrameRenderer.makeMatrix(ma, mb, mc, -1, mt, 20);
		}
		else {
			transform = FrameRenderer.makeMatrixFlippedPre(ma, mb, mc, md, mt, mty);
		}
	}


	/**
	 * Builds a Matrix from the text matrix and wraps it in a vertical mirror y' = ratio - y on
	 * both sides; with no text matrix the transform from the first constructor stays.
	 */
	private void applyScaledTransform(ImageAttrib attrib, float ratio) {
		// mirror the text matrix vertically around the given size
		float[] f = attrib.getTextMatrix();
		if(null!=f) {
			transform  = new Matrix();
			Matrix mirror = new Matrix();
			mirror.setValues(new float[] {1,0,0,0,-1,ratio,0,0,1});
			// The a, b, c, d, tx, ty order is rearranged into Android's row-major 3x3 layout:
			// first row a, c, tx, second row b, d, ty.
			transform.setValues(new float[] {f[0], f[2], f[4], f[1], f[3], f[5], 0, 0, 1});
			// setConcat(a, b) stores a × b, so these two calls give mirror × T × mirror.
			transform.setConcat(mirror, transform);
			transform.setConcat(transform, mirror);
		}		
	}

	/**
	 *  Looks the typeface up in the assets and the external path,
	 *  then falls back to a system typeface.
	 */
	public static Typeface loadTypeface(Resources res, String name, String externalPath) {
		Typeface font = findTypeface(res, name, externalPath);
		if(null==font) {
			// Retried without spaces only when that changes the name, e.g. "Marker Felt" becomes
			// "MarkerFelt".
			String nameStripped = name.replace(" ","");
			if(!name.equals(nameStripped)) {
				font = findTypeface(res,nameStripped,externalPath);
				if(null!=font) { return font; }
			}		    
		}

		if(null==font) {
			// The system fallback gets the original name, spaces included.
			font = createSystemTypeface(name);
			log("getTypeface("+name+"), using system typeface");
		}

		return font;
	}

	/**
	 * Returns the first typeface found; lowercase variants are tried only when the name has
	 * uppercase letters, since otherwise lowercasing changes nothing.
	 */
	private static Typeface findTypeface(Resources res, String name, String externalPath) {
		log("getTypeface("+name+"), with externalPath: "+externalPath);

		// FeltTipRoman-Bold is only loaded as .otf; other fonts try .ttf first
		boolean isInternalOtf = !name.equals("FeltTipRoman-Bold");
		// Normalize case
		String nameNorm = name.toLowerCase();
		boolean useNorm = !name.equals(nameNorm);
		Typeface font = null;

		// fonts are looked up in the assets first, then in the external path
		if(null!=res) {
			if(isInternalOtf) {
				font = loadAssetTypeface(res, name, ".ttf");
				if(font != null) return font;
				if(useNorm) {
					font = loadAssetTypeface(res, nameNorm, ".ttf");
					if(font != null) return font;
				}
			}
			font = loadAssetTypeface(res, name, ".otf");
			if(font != null) return font;
			if(useNorm) {
				font = loadAssetTypeface(res, nameNorm, ".otf");
				if(font != null) return font;
			}
		}
		// when loading from local storage, choose ttf version before otf version
		if(null!=externalPath && !externalPath.equalsIgnoreCase("res/xml")) {
			if(isInternalOtf) {
				font = loadFileTypeface(name, ".ttf", externalPath);
				if(font != null) return font;
				if(useNorm) {
					font = loadFileTypeface(nameNorm, ".ttf", externalPath);
					if(font != null) return font;
				}
			}
			font = loadFileTypeface(name, ".otf", externalPath);
			if(font != null) return font;
			if(useNorm) {
				font = loadFileTypeface(nameNorm, ".otf", externalPath);
				if(font != null) return font;
			}
		}
		return null;
	}
	
	private static Typeface loadAssetTypeface(Resources res, String fontName, String extention) {
		// Forms an asset path such as "fonts/Georgia.ttf"; a missing asset makes createFromAsset
		// throw, and the exception is swallowed so the caller gets null.
		String assetPath = "fonts/" + fontName;
		assetPath += extention;
		Typeface font = null;
		try {
			font = Typeface.createFromAsset(res.getAssets(), assetPath);
		} catch(Exception e) {
		}
		return font;
	}
	
	private static Typeface loadFileTypeface(String fontName, String extention, String externalPath) {
		// Adds a slash only when externalPath lacks a trailing one, e.g. "base" with Georgia and
		// .otf gives "base/Georgia.otf"; an empty externalPath fails here, outside the try.
		String filePath = ('/' == externalPath.charAt(externalPath.length() - 1)) ? 
				String.format("%s%s%s", externalPath, fontName, extention) : 
				String.format("%s/%s%s", externalPath, fontName, extention);
		Typeface font = null;
		try {
			font = Typeface.createFromFile(filePath);
		} catch(Exception e) {
		}
		return font;
	}
	
	/**
	 * Splits the name at its first dash into family and style suffix: "Georgia-BoldItalic" gives
	 * family "Georgia" with BOLD_ITALIC, while an unknown suffix, as in "Arial-BoldMT", gives
	 * family "Arial" with normal style; a name without a dash is used whole with normal style.
	 */
	private static Typeface createSystemTypeface(String name) {
		int style = 0;
		String fontName = name;
		int dashIndex = name.indexOf('-');
		if(-1 != dashIndex) {
			fontName = name.substring(0, dashIndex);
			String fontStyle = name.substring(dashIndex + 1);
			if( fontStyle.equalsIgnoreCase("Bold") ) {
				style = Typeface.BOLD;
			} else if( fontStyle.equalsIgnoreCase("BoldItalic") ) {
				style = Typeface.BOLD_ITALIC;
			} else if( fontStyle.equalsIgnoreCase("Italic") ){
				style = Typeface.ITALIC;
			}
		}
		Typeface font = null;
		try {
			// Failures are swallowed, so the result can be null.
			font = Typeface.create(fontName, style);
		} catch(Exception e) {
		}
		return font;
	}

}
