/*
 * Describes a linear gradient as parallel lists of ARGB colors and stop positions plus start and
 * end points, built either as a one-color default or from a property-list dictionary. drawInBitmap
 * sorts the stops by position and renders a flat fill or a gradient bitmap through FrameRenderer
 * at the source image's size. It then masks that result with the source image and returns the
 * masked bitmap.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class MumphGradient {
	private Context m_Context;
	public ArrayList<Integer> m_colorList = new ArrayList<Integer>(5);
	public ArrayList<Float> 	m_colorSizeList = new ArrayList<Float>(5);

	public PointF       m_startPoint;
	public PointF       m_endPoint;
	public String       m_userEditableColor;
	
	public MumphGradient(Context context) {
		// The default has one color at stop 0, so drawInBitmap takes its flat-fill branch; the low
		// alpha here is forced opaque there.
		m_colorList.add(Color.argb(1,127,127,0));
		m_colorSizeList.add(0.0f);
		m_startPoint = new PointF(0,0);
		m_endPoint = new PointF(1,1);
		m_Context = context;
	}
	
	public MumphGradient(Map<String,Object> gDict, Context context) {
		ArrayList<String> gradSpot = (ArrayList<String>)gDict.get("locations");
		ArrayList<String> gradColor = (ArrayList<String>)gDict.get("colors");
		
		// Both lists are read by the same index, so locations needs at least as many entries as
		// colors; each color is a hex string parsed in base 16.
		for (int i=0; i<gradColor.size();i++) {			
			String color_s = gradColor.get(i);
			String spot_s = gradSpot.get(i);
			int argb = Integer.parseInt(color_s,16);
			float spot_f = Float.parseFloat(spot_s);
			
			m_colorList.add(argb);
			m_colorSizeList.add(spot_f);
		}

		float sx = Float.parseFloat((String)gDict.get("sx"));
		float sy = Float.parseFloat((String)gDict.get("sy"));
		float ex = Float.parseFloat((String)gDict.get("ex"));
		float ey = Float.parseFloat((String)gDict.get("ey"));
		
		m_startPoint = new PointF(sx,sy);
		m_endPoint = new PointF(ex,ey);
		
		// Y is mirrored as 1 - y, e.g. sy 0.2 is stored as 0.8.
		m_startPoint.y = 1-m_startPoint.y;
		m_endPoint.y = 1-m_endPoint.y;
		
		if (gDict.containsKey("usereditable")) {
			m_userEditableColor = (String)gDict.get("usereditable");
		}
		m_Context = context;
	}
	
	public Bitmap drawInBitmap(Bitmap _img) {
		int icon_width = _img.getWidth();
		int icon_height = _img.getHeight();

		int[] colorList = new int[m_colorList.size()];
		for (int i=0; i<m_colorList.size();i++)
		{
			colorList[i] = (int)m_colorList.get(i);
			colorList[i] |= 0xff000000; // force opaque
		}
		
		float[] colorSizeList = new float[m_colorSizeList.size()];
		for (int i=0; i<m_colorSizeList.size();i++)
		{
			colorSizeList[i] = (float)m_colorSizeList.get(i);
		}
		
		// A TreeMap keyed by position sorts the stops in ascending order; when two stops share a
		// position the later color wins.
		TreeMap<Float, Integer> treeMap = new TreeMap<Float, Integer>();
		for(int i = 0; i < colorSizeList.length; i++){
			treeMap.put(colorSizeList[i], colorList[i]);
		}

		int i = 0;
		for (Map.Entry<Float, Integer> entry : treeMap.entrySet()){
			colorSizeList[i] = entry.getKey();
			colorList[i] = entry.getValue();
			i++;
		}
	
		// gradient can be different size from image so gen gradient and apply mask
		FrameRenderer fr = new FrameRenderer(m_Context,icon_width,icon_height);
		Bitmap c = null;
		// With a single color the gradient is skipped and the frame is filled with that color's
		// RGB only.
		if (colorList.length == 1) {
			fr.fillBackground(Color.rgb(Color.red(colorList[0]),Color.green(colorList[0]),Color.blue(colorList[0])));
			c = fr.getBitmap();
		} else {
			fr.drawBitmap(FrameRenderer.createGradientBitmap(icon_width, icon_height, m_startPoint.x, m_startPoint.y, m_endPoint.x, m_endPoint.y, 
					colorList, colorSizeList));
			c = fr.getBitmap();
		}
		Bitmap a = FrameRenderer.maskIn(c, _img);
		
		
		// just return masked image now
		return a;
	}
}
