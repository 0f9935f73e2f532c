/*
 * Plain data holder for one frame's description, filled by FrameParser from a frame XML element
 * and its text and watermark children.
 */
package com.renvivel.ycf.kernelctrl.frame;

import java.util.ArrayList;

public class FrameInfo {
   public String guid;
   /**
    * As parsed, never below 1.0.
    */
   public double version;
   public String thumbImage;
   public String borderImage;
   /**
    * Cap insets default to 0 when the attribute is absent.
    */
   public int capInsetLeft;
   public int capInsetRight;
   public int capInsetTop;
   public int capInsetBottom;
   public String watermarkImage;

   /**
    * Holds the last watermark image element; it stays null if there is none.
    */
   public WatermarkItem watermark;
   public ArrayList<TextItem> textItems;

   public FrameInfo() {

   }

   public FrameInfo(String guid, double version, String thumbImage, String borderImage) {
      this.guid = guid;
      this.version = version;
      this.thumbImage = thumbImage;
      this.borderImage = borderImage;
   }

   public static class LayoutItem {
      public String type;
      /**
       * Null when the layout attribute does not have exactly four comma-separated parts.
       */
      public Region region;
      public int zIndex;
   }

   public static class WatermarkItem extends LayoutItem {

   }

   public static class TextItem extends LayoutItem{
      public String align;
      public int color;
      public String fontFamily;
      public String fontStyle;
      /**
       * Only datetime items get format, only normal items get content.
       */
      public String format;
      public String content;
      public int size;
      public int line;
   }

   /** A layout's "x,y,width,height", as FrameViewer reads it and collage templates write it. */
   public static class Region {
      public int x;
      public int y;
      public int width;
      public int height;
   }
}
