/*
 * Holds the text layout settings of a scenario and turns a string into a white-on-black text
 * bitmap, optionally run through a GPU effect. Settings come either from the plain constructors,
 * which leave every layout number at zero and no effect, or from a scenario dictionary whose
 * values are numeric strings. rasterize, getTextBoundCoordinates and getTextRegionCoordinates all
 * apply the caps style first and then pass the same fields to FrameRenderer.layoutText on the
 * fixed 240x240 base, so their results agree on where text falls.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.effects.CircleMosaicFilter;
import com.telmelor.android.FrameRenderer;

import java.util.Map;

public class MumphScenario {
	protected Context m_Context;
	protected String m_basePath;  // Base directory of effect resources
	protected String m_appPackageName;
	protected String m_externalFontPath;
	
	public float m_linePercentage;
	public int m_maxNumberOfLines;
	public float m_minLineHeight;
	public float m_maxLineHeight;
	public float m_spaceBetweenLines;
	public float m_paddingAmount;
	public float m_oneLineOffset;
	
	public CLBaseFilter m_TextEffect;
	
	/**
	 * Every layoutText call in this class uses this base size, whatever size rasterize is asked to
	 * produce.
	 */
	public static final int m_textLayoutBaseWidth = 240;
	public static final int m_textLayoutBaseHeight = 240;
	
	/**
	 * Values of m_capsStyle: 1 uppercases the text, 2 lowercases it, and 0 or any other value
	 * leaves it as typed.
	 */
	static int kCapsStyleNormal=0;
	static int kCapsStyleAllCaps=1;
	static int kCapsStyleAllLower=2;
	public int m_capsStyle;
	
	public String m_fontName;
	
	public String m_defaultString;
	
	public MumphScenario(Context c, String basePath, String appPackageName) {
		this (c, basePath, appPackageName, null);
	}
	
	/**
	 * Leaves every layout number at zero, m_TextEffect null and m_fontName null, so text laid out
	 * with this scenario uses zero sizes and a null font name.
	 */
	public MumphScenario(Context c, String basePath, String appPackageName, String externalFontPath) {
		m_Context = c;
		m_basePath = basePath;
		m_appPackageName = appPackageName;
		m_externalFontPath = externalFontPath;
	}
	
	public MumphScenario(Map<String, Object> dict, Context c, String basePath, String appPackageName) {
		this(dict, c, basePath, appPackageName, null);
	}
	
	// Build a MumphScenario from a scenario dictionary
	public MumphScenario(Map<String, Object> dict, Context c, String basePath, String appPackageName, String externalFontPath) {
		// linePercentage, maxNumberOfLines, minLineHeight, maxLineHeight, spaceBetweenLines and
		// capsStyle are required numeric strings; a missing key passes null to the parse call,
		// which throws.
		m_linePercentage = Float.parseFloat((String) dict.get("linePercentage"));
		m_maxNumberOfLines = Integer.parseInt((String) dict.get("maxNumberOfLines"));
		m_minLineHeight = Float.parseFloat((String) dict.get("minLineHeight"));
		m_maxLineHeight = Float.parseFloat((String) dict.get("maxLineHeight"));
		m_spaceBetweenLines = Float.parseFloat((String) dict.get("spaceBetweenLines"));
		// edgepadding and onelineoffset are optional and stay 0 when absent.
		if (dict.containsKey("edgepadding")) {
			m_paddingAmount = Float.parseFloat((String) dict.get("edgepadding"));
		}
		if (dict.containsKey("onelineoffset")) {
			m_oneLineOffset = Float.parseFloat((String) dict.get("onelineoffset"));
		}
		// gpufilter and gpufiltersetting may both be absent; parseEffect then returns null and
		// rasterize skips filtering.
		m_TextEffect = parseEffect((String) dict.get("gpufilter"), (Map<String, Object>) dict.get("gpufiltersetting"));
		m_capsStyle = Integer.parseInt((String) dict.get("capsStyle"));
		
		m_fontName = (String) dict.get("fontName");
		
		if (dict.containsKey("defaultString"))
		{
			m_defaultString = (String) dict.get("defaultString");
		}
		else
		{
			m_defaultString = "";
		}

		m_Context = c;
		m_basePath = basePath;
		m_appPackageName = appPackageName;
		m_externalFontPath = externalFontPath;
	}	
	
	// Build a bitmap of the text as layed out with the scenario
	public Bitmap rasterize(int width, int height, String inputText, boolean debugMode) {
		Bitmap layingBmp = null;
		
		// Case is changed before layout, so the layout measures the text that is actually drawn.
		if(m_capsStyle == kCapsStyleAllCaps)
		{
			inputText = inputText.toUpperCase();
		}
		else if(m_capsStyle == kCapsStyleAllLower)
		{
			inputText = inputText.toLowerCase();
		}
		
		// Start w/ a black bitmap
        FrameRenderer frameRenderer = new FrameRenderer(m_Context, width, height);
        frameRenderer.fillBackground(Color.BLACK);
		
        // Lay out text
        layingBmp = FrameRenderer.createLayoutBitmap(width, height, FrameRenderer.layoutText(m_textLayoutBaseWidth, m_textLayoutBaseHeight, inputText, MumphUtility.getTypeface(m_Context, m_fontName, m_basePath, m_externalFontPath), Color.WHITE, false, m_linePercentage, m_paddingAmount, m_maxNumberOfLines, m_maxLineHeight, m_minLineHeight, m_spaceBetweenLines, m_oneLineOffset));

        // The filtered bitmap replaces the layout bitmap and the unfiltered one is recycled here,
        // so the caller receives only the filtered result.
        if (null != m_TextEffect) { // apply post text-layout effect
        	Bitmap textBmp = FrameRenderer.applyFilter(m_Context, layingBmp, m_TextEffect);
            layingBmp.recycle();
            layingBmp = textBmp;
        }
        
        return layingBmp;
	}
	
	/**
	 * Returns getUnionCorners of the layout of this particular string, so the result changes with
	 * the text, unlike getTextRegionCoordinates.
	 */
	public float[] getTextBoundCoordinates(String text) {
		if(m_capsStyle == kCapsStyleAllCaps)
		{
			text = text.toUpperCase();
		}
		else if(m_capsStyle == kCapsStyleAllLower)
		{
			text = text.toLowerCase();
		}
		
        // Lay out text
        return FrameRenderer.layoutText(m_textLayoutBaseWidth, m_textLayoutBaseHeight, text, MumphUtility.getTypeface(m_Context, m_fontName, m_basePath, m_externalFontPath), Color.WHITE, false, m_linePercentage, m_paddingAmount, m_maxNumberOfLines, m_maxLineHeight, m_minLineHeight, m_spaceBetweenLines, m_oneLineOffset).getUnionCorners();
	}
	
	/**
	 * Lays out the fixed word DEFAULT and returns getBoundsCorners, so the result depends only on
	 * the scenario settings and font, never on user text.
	 */
	public float[] getTextRegionCoordinates() {
		return FrameRenderer.layoutText(m_textLayoutBaseWidth, m_textLayoutBaseHeight, "DEFAULT", MumphUtility.getTypeface(m_Context, m_fontName, m_basePath, m_externalFontPath), Color.WHITE, false, m_linePercentage, m_paddingAmount, m_maxNumberOfLines, m_maxLineHeight, m_minLineHeight, m_spaceBetweenLines, m_oneLineOffset).getBoundsCorners();
	}
	
	/**
	 * Only the name GPUDot, in any letter case, yields a filter, a CircleMosaicFilter; null or any
	 * other name gives null. Each of size, intensity and color is applied only when present in
	 * setting, otherwise that setter is not called.
	 */
	private CLBaseFilter parseEffect(String filtername, Map<String, Object> setting) {
		CLBaseFilter effect = null;
		if (null != filtername && filtername.equalsIgnoreCase("GPUDot")) {
			CircleMosaicFilter filter = new CircleMosaicFilter();
			if (null != setting) {
				if (setting.containsKey("size")) {
					filter.setBlockSize(Float.parseFloat((String) setting.get("size")));
				}
				if (setting.containsKey("intensity")) {
					filter.setIntensity(Float.parseFloat((String) setting.get("intensity")));
				}
				if (setting.containsKey("color")) {
					// The color is six hex digits with no prefix. For example "FF8000" gives red
					// 255/255 = 1.0, green 128/255 (about 0.5) and blue 0.
					int hexColor = Integer.parseInt((String)setting.get("color"), 16);
					float colors[] = new float[] {
						(hexColor >> 16) / 255.0f,
						((hexColor & 0x00ff00) >> 8) / 255.0f,
						(hexColor & 0x0000ff) / 255.0f
					};
					filter.setFilterColor(colors);
				}
			}
			effect = filter;
		}
		
		return effect;
	}
}
