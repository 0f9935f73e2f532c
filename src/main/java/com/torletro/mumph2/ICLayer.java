/*
 * Plain data holder for one template layer: a type code from the constants below, image file name,
 * blend mode, text styling, text box, transform and an alternate layer.
 */
package com.torletro.mumph2;

import android.graphics.Matrix;
import android.graphics.Rect;

public class ICLayer {

	final static int IC_LAYER_PHOTO = 0;
	final static int IC_LAYER_TEXT  = 1;
	final static int IC_LAYER_USERPHOTO = 2;
	
	public int  m_layerType; // see above
	public String    m_fname;
	public int       m_blendMode;
	
	public int        m_capitalize;
	public int        m_textStyle;
	
	public Rect      m_textBox;
	public Matrix    m_transform;
	public ICLayer   m_altLayer;

	public String m_font;
	public int m_fontSize;
	public int m_fontColor;
	public int m_shadowType;
	
	public int m_filterType;

}
