/*
 * Keeps one copy of the most recently saved bitmap, drawn through a FrameRenderer of the same
 * size; each save recycles the previous copy, so a bitmap returned earlier by getDbgImg becomes
 * unusable.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;

import com.telmelor.android.FrameRenderer;

public class dbgImgSaver {
	private Context m_context = null;
	private Bitmap m_dbgImg = null;
	public dbgImgSaver(Context context)
	{
        this.m_context = context;
	}
	
	public void saveDbgImg(Bitmap srcImg)
	{
		int w = srcImg.getWidth();
		int h = srcImg.getHeight();
		
		FrameRenderer frameRenderer = new FrameRenderer(this.m_context, w, h);		
		frameRenderer.drawBitmap(srcImg);
		if(m_dbgImg!=null)m_dbgImg.recycle();
		this.m_dbgImg = frameRenderer.getBitmap();
	}
	
	public Bitmap getDbgImg()
	{
		return this.m_dbgImg;
	}
}
