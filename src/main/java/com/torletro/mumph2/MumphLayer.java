/*
 * Represents one effect layer of a template, set up from a solid color, from defaults, or from a
 * property-list dictionary. doFilter turns a source bitmap into the layer's output: when only a
 * gradient is set it colors and shifts the source, otherwise it collects GPU filters (dilate, then
 * shadow or glow, then bevel) and runs them through FrameRenderer.applyFilterChain. drawImageLayer
 * loads the layer's image resource, crop-fills it to the output size and can recolor it with the
 * user's back color. For user-editable colors the caller must set m_userData first.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.effects.BevelFilter;
import com.torletro.clgpuimage.effects.ColorMultiplyFilter;
import com.torletro.clgpuimage.effects.ColorDilateFilter;
import com.torletro.clgpuimage.effects.DilateFilter;
import com.torletro.clgpuimage.effects.GlowEffectGroup;
import com.torletro.clgpuimage.effects.ShadowEffectGroup;
import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Map;

public class MumphLayer {
  // generic layer  

  // basic texture stuff
	protected Context        m_Context;
  public String           m_basePath;
  public String           m_appPackageName;
  public String           m_imageName;
  /**
   * Shadow or glow radius; 0 skips the shadow stage and, with no dilate, bevel or shadow flags,
   * selects the gradient-only path.
   */
  public float            m_blurAmount;
  public float            m_blurEnhance;
  public float            m_alpha;
  public float            m_dilateAmount;
  /**
   * Stored with y negated from the plist value, then scaled per path: by 8000 over the source size
   * for the gradient shift, or by DIST_SCALE with y negated back for the filters.
   */
  public PointF           m_theOffset;
  public MumphGradient    m_gradient;
  
  
  /**
   * Supplies user-chosen colors; it is read only when the gradient marks a color as user-editable.
   */
  public MumphTemplateUserData m_userData;
  
  // shadow and normal mapping 
  public boolean          m_isInnerShadow = false;
  public boolean          m_isOuterShadow = false;
  public boolean          m_isBevel;
  public float            m_blurSize;
  public float            m_surfaceScale;
  public float            m_azimuth;
  public float            m_elevation;
  public float            m_specularExponent;
  public float            m_specularConstant;
  /**
   * Bevel light color as RGB fractions in 0..1; it is replaced only when the bevel dictionary has
   * a lightColor value.
   */
  public float[] m_lightColor = new float[] { 99.0f/255.0f,99.0f/255.0f,99.0f/255.0f };
  public boolean          m_isMaskImage = false;
  public PointF       m_gradStart;
  public PointF       m_gradEnd;
  
  /**
   * Solid color layer: the default gradient's color is replaced and its stop at 0 kept. m_alpha
   * stays 0 and m_theOffset is (0,0).
   */
  public MumphLayer(int color, Context context, String bp, String app_package) {
	m_theOffset = new PointF(0,0);
	m_gradient = new MumphGradient(context);
	m_gradient.m_colorList.clear();
    m_gradient.m_colorList.add(Color.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
    m_Context = context;
    m_basePath = bp;
    m_appPackageName= app_package;
  }
  
  /**
   * Bare layer with full alpha; m_theOffset and m_gradient stay null, so m_theOffset must be
   * assigned before doFilter uses it.
   */
  public MumphLayer(Context context, String bp, String app_package) {
    m_alpha = 1.0f;
	m_Context = context;
	m_basePath = bp;
	m_appPackageName = app_package;
  
  }

  /**
   * Parses two space-separated floats such as "3 -2" into a point; null input gives null, and
   * fewer than two tokens throws.
   */
  private PointF parsePoint(String s) {
    PointF p;
    if (s != null) {
      final String delims = " ";
      String[] tokens = s.split(delims,-1);
      p = new PointF(Float.parseFloat(tokens[0]),Float.parseFloat(tokens[1]));
    } else {
      p = null;
    }

    return p;
  }

  // from plist determine if a texture should be applied or shadow 
  public MumphLayer(Map<String, Object> dict, Context context, String bp, String app_package) {
    // Every value arrives as a String and is parsed here; a missing key falls back to the value in
    // its else branch, while a malformed number throws NumberFormatException.
    String istr = (String)dict.get("imageName");
    if (istr != null)
      m_imageName = istr;

    istr = (String)dict.get("blurAmount");
    if (istr != null)
      m_blurAmount = Float.parseFloat(istr);
    else 
      m_blurAmount = 0.0f;

    istr = (String)dict.get("blurEnhance");
    if (istr != null)
      m_blurEnhance = Float.parseFloat(istr);
    else 
      m_blurEnhance = 1.0f;
    
    istr = (String)dict.get("alpha");
    if (istr != null)
      m_alpha = Float.parseFloat(istr);
    else 
      m_alpha = 1.0f;
    
    istr = (String)dict.get("dilateAmount");
    if (istr != null)
      m_dilateAmount = Float.parseFloat(istr);
    else 
      m_dilateAmount = 0.0f;
    
    istr = (String)dict.get("offset");
    if (istr != null)
      m_theOffset = parsePoint(istr);
    else 
      m_theOffset = new PointF(0,0);
    // Y is negated once at load, e.g. offset "4 3" is stored as (4, -3).
    m_theOffset.y = -1.0f * m_theOffset.y;
    
    // These flags depend only on whether the key is present; the value stored under it is ignored.
    if (dict.containsKey("innershadow")) {
      m_isInnerShadow = true;
    }
    
    if (dict.containsKey("maskimage")) {
      m_isMaskImage = true;
    }
    
    if (dict.containsKey("outershadow")) {
      m_isOuterShadow = true;
    }
    
    if (dict.containsKey("gradient")) {
      m_gradient = new MumphGradient((Map<String, Object>)dict.get("gradient"),context);
    }

    if (dict.containsKey("bevel")) {
      m_isBevel = true;
      Map<String, Object> bevelDict = (Map<String, Object>)dict.get("bevel");
      // A bevel parameter whose key is absent stays 0; the listed fallback applies only when the
      // key is present but maps to null.
      if (bevelDict.containsKey("blurSize")) 
      {
        istr = (String)bevelDict.get("blurSize");
        if (istr != null)
          m_blurSize = Float.parseFloat(istr);
        else 
          m_blurSize = 2.26f;
      }
     
      if (bevelDict.containsKey("surfaceScale")) 
      {
        istr = (String)bevelDict.get("surfaceScale");
        if (istr != null)
          m_surfaceScale = Float.parseFloat(istr);
        else 
          m_surfaceScale = 1.4f;
       }
      if (bevelDict.containsKey("azimuth")) 
      {
        istr = (String)bevelDict.get("azimuth");
        if (istr != null)
          m_azimuth = Float.parseFloat(istr);
        else 
          m_azimuth = 327.0f;
      }
      if (bevelDict.containsKey("elevation")) 
      {
        istr = (String)bevelDict.get("elevation");
        if (istr != null)
          m_elevation = Float.parseFloat(istr);
        else 
          m_elevation = 28.0f;
      }
      if (bevelDict.containsKey("specularExponent")) 
      {
        istr = (String)bevelDict.get("specularExponent");
        if (istr != null)
          m_specularExponent = Float.parseFloat(istr);
        else 
          m_specularExponent = 5.85f;
      }
      if (bevelDict.containsKey("specularConstant")) 
      {
        istr = (String)bevelDict.get("specularConstant");
        if (istr != null)
          m_specularConstant = Float.parseFloat(istr);
        else 
          m_specularConstant = 1.27f;
      }
      if (bevelDict.containsKey("lightColor")) 
      {
        istr = (String)bevelDict.get("lightColor");
        if (istr != null) {
          // Parsed as hex; the red, green and blue bytes are scaled to 0..1 and alpha is dropped.
          int nColor = Integer.parseInt(istr,16);
          m_lightColor[0] = (float)Color.red(nColor)/255.0f;
          m_lightColor[1] = (float)Color.green(nColor)/255.0f;
          m_lightColor[2] = (float)Color.blue(nColor)/255.0f;    
          
        }
      }
    }
    m_Context = context;  
    m_basePath = bp;
    m_appPackageName = app_package;
       
  }

  /**
   * True only for a layer with a non-empty image name that is not a mask image.
   */
  public boolean is2DOverlayLayer() {
    if ((m_imageName != null) && (m_imageName.length() != 0)) {
      if (m_isMaskImage) return false; else return true;
    }
    return false;  
  }
    
  public Bitmap doFilter(Bitmap source) {
    
	// The gradient-only path applies when a gradient exists and no shadow, bevel, blur or dilate
	// is requested.
	if ((m_gradient != null) && !m_isInnerShadow && !m_isOuterShadow && !m_isBevel && (m_blurAmount == 0) && (m_dilateAmount == 0))    
	{
		// just grad and return
		if (m_userData != null) {
			// A user-editable gradient takes the user's text color as its first stop; the list is
			// changed in place, so later calls see it too.
			if (m_gradient.m_userEditableColor != null) {
				m_gradient.m_colorList.set(0,m_userData.m_textColor);
			}
		}
		Bitmap a = m_gradient.drawInBitmap(source);
		
		Bitmap.Config config = a.getConfig();
		
		if(config == null) {
			config = Bitmap.Config.ARGB_8888;
		}

		Bitmap newImage = Bitmap.createBitmap(a.getWidth(), a.getHeight(),  config);

		
		
		Canvas newCanvas = new Canvas(newImage);
		Paint inPaint = new Paint();
		inPaint.setAntiAlias(true);
		inPaint.setDither(false);
		Matrix m = new Matrix();
		
		// The shift is scaled by 8000 over the source size, e.g. offset x 2 on a 400-wide source
		// moves the image 40 pixels.
		m.setTranslate(m_theOffset.x*8000/source.getWidth(), m_theOffset.y*8000/source.getHeight());	
		newCanvas.drawBitmap(a, m, inPaint);
		
		// a is only a temporary; it is recycled after being drawn into newImage.
		if (a != null) a.recycle();
		return newImage;
	}
	
    // init array of filters
    final float DIST_SCALE = .04f;
    ArrayList<CLBaseFilter> myFilterList = new ArrayList<CLBaseFilter>();
    
    // Dilation goes first in the chain: with blur it is a plain dilate, alone it dilates in the
    // gradient's first color, or black with no gradient, shifted by the offset.
    if (m_dilateAmount > 0) {
    	if (m_blurAmount > 0) {
    		myFilterList.add(new DilateFilter((int)m_dilateAmount));
       	} else {
       		float[] c = new float[] {0,0,0};
    		if (m_gradient != null) {
	    		int argb = m_gradient.m_colorList.get(0);
	    		c[0] = (float)Color.red(argb)/255.0f;
	    		c[1] = (float)Color.green(argb)/255.0f;
	    		c[2] = (float)Color.blue(argb)/255.0f;
    		}
			myFilterList.add(new ColorDilateFilter(m_dilateAmount, m_theOffset.x*DIST_SCALE, -m_theOffset.y*DIST_SCALE,c));
       	}
    }
    
   	
    if (m_blurAmount > 0 ) {  
      // build shadow filter
      float isInner = 0.0f;
      if (m_isInnerShadow) isInner = 1.0f;
      if (m_isOuterShadow) isInner = 2.0f;
      
      float[] c = new float[] {0,0,0};
		if (m_gradient != null) {
    		int argb = m_gradient.m_colorList.get(0);
    		c[0] = (float)Color.red(argb)/255.0f;
    		c[1] = (float)Color.green(argb)/255.0f;
    		c[2] = (float)Color.blue(argb)/255.0f;
		}
		
	  float dodgeOffset = 0.0f;
	  // Only one specific mask image name gets a small negative dodge offset; every other layer
	  // passes 0.
	  if (m_isMaskImage && (m_blurAmount > 0) && (m_imageName != null)) {
		  if (m_imageName.equals("shavedhead_bald.png")) {
			  dodgeOffset = -.01f;
		  }
	  }
      
      // A blur above 2 or an enhance above 1 selects ShadowEffectGroup, the only filter given the
      // enhance; e.g. blur 2 with enhance 1 uses GlowEffectGroup.
      if ((m_blurEnhance > 1.0f) || (m_blurAmount > 2)) 
   	  	myFilterList.add(new ShadowEffectGroup(m_blurAmount, m_theOffset.x*DIST_SCALE, -m_theOffset.y*DIST_SCALE, dodgeOffset, m_blurEnhance, isInner, c));
      else  {
   	  	myFilterList.add(new GlowEffectGroup(m_blurAmount, m_theOffset.x*DIST_SCALE, -m_theOffset.y*DIST_SCALE, dodgeOffset, isInner, c));
      }
      
    }
   
      Bitmap shadowImage = null;
      // The bevel filter is appended last and gets its own bitmap: the gradient-colored source
      // when a gradient exists, otherwise the source itself.
      if (m_isBevel) {
	      BevelFilter bevelFilter = new BevelFilter(m_blurSize, m_surfaceScale, m_azimuth, m_elevation, m_specularExponent, m_specularConstant,m_lightColor);
	      
		  	if (m_gradient != null) {
		      	if (m_userData != null) {
		      		if (m_gradient.m_userEditableColor != null) {
		      			m_gradient.m_colorList.set(0,m_userData.m_textColor);
		      		}
		    	}
		      	shadowImage = m_gradient.drawInBitmap(source);
		      	bevelFilter.setBitmap(shadowImage);
		    } else {
			    shadowImage = source;
		      	bevelFilter.setBitmap(shadowImage);
		    }
	      
	      myFilterList.add(bevelFilter);
      }
      
      // Runs the collected filters on the source in list order: dilate, then shadow or glow, then
      // bevel.
      Bitmap b = FrameRenderer.applyFilterChain(m_Context,source, myFilterList);
      
      if (shadowImage != null) shadowImage.recycle();
      
      return b;
  }
  
/**
 * Loads the named image resource, crop-fills it to the output size and, for the "back" and
 * "backmult" editable modes, recolors it with the user's back color.
 */
public Bitmap drawImageLayer(int outputWidth, int outputHeight) {  
    
  Bitmap overlayImage = MumphUtility.getDrawableRes(m_Context,m_imageName,m_basePath,m_appPackageName);
    
  // Mode 0 crop-fills the output; the unscaled original is recycled right after because only the
  // scaled copy is used.
  Bitmap overlayScaled = MumphGraphics.scaleBitmap(overlayImage,outputWidth,outputHeight, 0);
  
  overlayImage.recycle();
  
  Bitmap ret = null;
  
  if (m_gradient != null) {
	  if (m_gradient.m_userEditableColor != null) {
		  // For "back", a frame filled with the user's back color goes through
		  // FrameRenderer.maskOut with the scaled image and is then drawn at full alpha onto the
		  // scaled image, which is returned.
		  if (m_gradient.m_userEditableColor.equals("back")) {
			  FrameRenderer fr = new FrameRenderer(m_Context,overlayScaled.getWidth(),overlayScaled.getHeight());
			  fr.fillBackground(m_userData.m_backColor);
			  Bitmap a = fr.getBitmap();
			  Bitmap b = FrameRenderer.maskOut(a, overlayScaled);
			  ret = MumphGraphics.alphaBlending(overlayScaled,b, 255);
			  b.recycle();
			  return ret;
		  } else if (m_gradient.m_userEditableColor.equals("backmult")) {
			  FrameRenderer fr = new FrameRenderer(m_Context,overlayScaled.getWidth(),overlayScaled.getHeight());

			  // fill bg with the color you want to multiply by
			  fr.fillBackground(m_userData.m_backColor);

			  Bitmap a = fr.getBitmap();
			  
			  // b filter = color multiply
			  ColorMultiplyFilter b = new ColorMultiplyFilter();
			  
			  // apply
			  ret = FrameRenderer.applyMaskFilter(m_Context,a, overlayScaled, b);
			  a.recycle();
			  overlayScaled.recycle();
			  return ret;
		  }
	  }
  }
  
  // Any other case, including no gradient, returns the scaled image unchanged.
  return overlayScaled;
}


}
