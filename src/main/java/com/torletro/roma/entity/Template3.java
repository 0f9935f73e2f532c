/*
 * Template built from a layer attribute map. The constructor creates a LayeredTemplate and copies
 * its default text, colours and photo-layer flag into fields, which the overridden getters then
 * return. getTextRect builds a fresh LayeredTemplate on each call and measures both the display
 * text and the default text for the given output size. It then returns the padded box of the
 * larger of the two. getPhotoPoints returns points only after applyPhotoArea has been called with
 * a LayeredTemplate and a size.
 */
package com.torletro.roma.entity;

import android.content.Context;
import android.graphics.PointF;

import com.torletro.layers.LayeredTemplate;
import com.torletro.roma.util.BitmapUtils2;
import com.torletro.roma.util.WeLog;

import java.util.ArrayList;
import java.util.Map;

public class Template3 extends Template {
    private Map<String, Object> templateAttr = null;
    private PointF[] DefaultTextRegion = null;
    private int mDefaultRegionW = 0;
    private int mDefaultRegionH = 0;
    private double version = 3.0;
    private boolean bUserPhoto = false;
    private String sDefaultString = null;
    private boolean bTxtColorChangeable = false;
    private int mDefaultTxtColor = 0;
    private String sFontColor = null;
    private boolean bChangeFillColor = false;
    private String sBackColor = null;
    private int mDefaultBgColor = 0;
    private ArrayList<PointF> userPhotoArea = null;

    /**
     * The field initializers have already run at this point, so the values set here by
     * applyAttributes are not reset afterwards. context must be non-null, because its package name
     * is read immediately.
     */
    public Template3(Context context, String path, String choobText, String lo, String name, int index, Integer premium, Map<String, Object> attr, String nAssetRadomId) {
        // set id to a random number - should be good enough
        super(0, choobText, lo, name, index, premium, BitmapUtils2.randomId() + index, nAssetRadomId);
        super.setImagePath(path);
        super.setContext(context);
        this.templateAttr = attr;
        
        LayeredTemplate lt = new LayeredTemplate(name, attr, path, context.getPackageName(), context, mExternalFontPath);
		if(lt != null) {
			applyAttributes(lt);
        }
    }
    
    @Override
    public Map<String, Object> getTemplateAttributes() {
    	return this.templateAttr;
    }

    @Override
    public double getVersion() {
    	return version;
    }

	@Override
	public boolean hasUserPhoto(){
		return bUserPhoto;
	}
	
	@Override
	public String getDefaultString(){
		return sDefaultString;
	}
	
	@Override
    public int[] getTextRect(int[] outputSize) {
    	int[] rect = null;
    	// Relies on the context stored by the constructor; a null context fails on this first
    	// call.
    	WeLog.logInfo("Template3", getContext().getPackageName());    	
    	WeLog.logInfo("Template3", getContext().toString());    
		LayeredTemplate lt = new LayeredTemplate(super.getName(), templateAttr, getImagePath(), getContext().getPackageName(), getContext(), mExternalFontPath);
		if(lt != null) {
	    	PointF[] pnts = null;
	    	String txt = getDisplayText();
	    	// The default region is computed for an outputSize and reused on later calls with the
	    	// same size.
	    	if(DefaultTextRegion == null || mDefaultRegionW != outputSize[0] || mDefaultRegionH != outputSize[1]) { // we still need default text region for calculating display text region
	    		DefaultTextRegion = lt.getTextPoints(outputSize[0], outputSize[1], getDefaultString());
	    		mDefaultRegionW = outputSize[0];
	    		mDefaultRegionH = outputSize[1];
	    	}
	    	
	    	pnts = lt.getTextPoints(outputSize[0], outputSize[1], txt);
	    	// Both regions are replaced in place by their axis-aligned boxes. The cached default
	    	// region therefore stays normalized across calls, and indices 0 and 2 are the top-left
	    	// and bottom-right corners.
	    	if(DefaultTextRegion != null)
	    		normalizeCorners(DefaultTextRegion);
	    	if(pnts != null)
	    		normalizeCorners(pnts);
	    	// The default region wins only when the display-text box is smaller in both width and
	    	// height. With a 100x40 default box, a 60x30 display box is replaced by the default,
	    	// while a 120x30 one is kept.
	    	if(DefaultTextRegion != null && pnts != null && (pnts[2].x-pnts[0].x < (DefaultTextRegion[2].x-DefaultTextRegion[0].x)) && (pnts[2].y-pnts[0].y < (DefaultTextRegion[2].y-DefaultTextRegion[0].y)))
	    		pnts = DefaultTextRegion;
	    	if(pnts != null) {
		        float left, right, top, bottom;
		    	// Pads 5 on each side and converts the corners into {x, y, width, height}. Corners
		    	// (10,20),(110,20),(110,60),(10,60) give {5,15,110,50}; right and bottom hold the
		    	// width and height.
		    	left = Math.min(pnts[0].x, pnts[3].x) - 5;
		    	top = Math.min(pnts[0].y, pnts[1].y) - 5;
		    	right = (Math.max(pnts[1].x, pnts[2].x) - left) + 5;
		    	bottom = (Math.max(pnts[2].y, pnts[3].y) - top) + 5;
		    	
		    	rect = new int[4];
		    	rect[0] = Math.round(left);
		    	rect[1] = Math.round(top);
		    	rect[2] = Math.round(right);
		    	rect[3] = Math.round(bottom);    		
	    	}
		}

    	return rect;
    }

	@Override
	public ArrayList<PointF> getPhotoPoints(int[] outputSize){
		return userPhotoArea;
	}
	
	@Override
    public void applyAttributes(LayeredTemplate lt) {
		if(lt != null){
			if( lt.countUserPhotoLayers() > 0 )
				bUserPhoto = true;
			else
				bUserPhoto = false;
			sDefaultString = lt.getDefaultText();
			bTxtColorChangeable = lt.isTextColorEditable();
			mDefaultTxtColor = lt.m_DefaultTextColor;
			sFontColor = String.format("%06X", 0xFFFFFF & lt.m_textColor);
			
			if(lt.isBackColorEditable() || lt.isOverlayColorEditable())
				bChangeFillColor = true;
			else
				bChangeFillColor = false;
			sBackColor = String.format("%06X", 0xFFFFFF & lt.m_backColor);
			mDefaultBgColor = lt.m_DefaultBackColor;
		}
    }

	@Override
    public void applyPhotoArea(LayeredTemplate lt, int[] outputSize) {
		if(lt != null){
			PointF[] pnts = lt.getUserPhotoPoints(outputSize[0], outputSize[1]);
			if(pnts != null){
	        	WeLog.logInfo("Template", String.valueOf(pnts.length));
	        	WeLog.logInfo("Template", pnts.toString());
				userPhotoArea = new ArrayList<PointF>();
				userPhotoArea.add(new PointF(pnts[0].x, pnts[0].y));
				userPhotoArea.add(new PointF(pnts[1].x, pnts[1].y));
				userPhotoArea.add(new PointF(pnts[2].x, pnts[2].y));
				userPhotoArea.add(new PointF(pnts[3].x, pnts[3].y));
			}
		}
    }
	
	@Override
	public int getDefaultTextColor(){
		return mDefaultTxtColor;
	}
	
	@Override
	public int getDefaultBackgroundColor(){
		return mDefaultBgColor;
	}
	
	/**
	 * Needs at least four points and rewrites the first four as their bounding box, ordered
	 * min-x/min-y, max-x/min-y, max-x/max-y, min-x/max-y. For example,
	 * (12,5),(30,8),(28,25),(10,22) becomes (10,5),(30,5),(30,25),(10,25).
	 */
	private void normalizeCorners(PointF[] nCorner) {
		float maxX = nCorner[0].x;
		float minX = nCorner[0].x;
		float maxY = nCorner[0].y;
		float minY = nCorner[0].y;

		for (int i = 1; i < 4; ++i) {
			maxX = Math.max(maxX, nCorner[i].x);
			minX = Math.min(minX, nCorner[i].x);

			maxY = Math.max(maxY, nCorner[i].y);
			minY = Math.min(minY, nCorner[i].y);
		}

		nCorner[0].set(minX, minY);
		nCorner[1].set(maxX, minY);
		nCorner[2].set(maxX, maxY);
		nCorner[3].set(minX, maxY);
	}	
}
