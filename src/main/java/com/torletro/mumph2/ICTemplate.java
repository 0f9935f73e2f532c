/*
 * Holds the state of one template: its name, property-list info map, base path and Android
 * context, plus flags and colors used while rendering. The constructor stores those inputs, clears
 * the image size and the render-cancelled and in-progress flags, and sets the video style to
 * cut-in. It does not read the info map or fill m_layers, so those fields stay as the caller or
 * later code leaves them.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Map;

public class ICTemplate
  {
  // extracted information
  protected boolean m_isPhoto;  // if contains user photo
  protected String  m_front_photo;
  protected String  m_back_photo;
  protected float   m_photoYCenter;
  protected boolean m_allowsText;
  // info from plist
  protected String    m_tname;
  protected String    m_basePath;
  protected Map<String, Object>   m_tInfo;
  protected ArrayList<ICLayer> m_layers;
  protected int m_videoStyle;

  public int m_backColor; 
  public int m_textColor; 
  public int m_DefaultBackColor; 
  public int m_DefaultTextColor; 
  protected String        m_defaultText;

  // animated stuff  
  protected boolean       m_isAnimated;
  protected boolean      m_videoRenderCancelled;
  protected boolean      m_videoRenderInProgress;

  protected int m_imgWidth;
  protected int m_imgHeight;
  protected boolean m_renderCancelled;

  protected Context m_Context;

  
  public ICTemplate(String tname, Map<String, Object> tInfo, String basePath, Context context)  {
	  m_videoStyle = ICStickerAnimationObject.kICStickerAnimStyleCutIn;
	  m_videoRenderInProgress = false;
	  m_imgWidth = 0;
	  m_renderCancelled = false; 
	  m_imgHeight = 0; 
    // just fill in needed state
    m_tname = tname;
    m_tInfo = tInfo;
    m_basePath = basePath;
    m_isAnimated = false;
    m_Context = context;
    // hack colors
    if (tname.equals("Color Border")) {
      m_DefaultBackColor = Color.argb(255,134,183,215); m_backColor = m_DefaultBackColor; 
    }
    if (tname.equals("Sparkle Frame")) {
      m_DefaultBackColor = Color.argb(255,243,85,179); m_backColor = m_DefaultBackColor; 
      m_DefaultTextColor = Color.WHITE; m_textColor = m_DefaultTextColor; 
    }
  }

}
