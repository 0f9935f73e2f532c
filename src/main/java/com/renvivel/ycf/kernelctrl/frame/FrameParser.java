/*
 * Reads frame description XML from an asset or from a file. parseFrameXml fills a FrameInfo from
 * the first frame element and its direct text and image children, or returns null on any parse,
 * I/O or runtime failure. readGuid reads only that element's guid from a file path. The private
 * helpers turn missing or empty attributes into 0 or null, but throw on malformed values, which
 * the callers catch.
 */
package com.renvivel.ycf.kernelctrl.frame;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FrameParser {
   public Context context;

   public FrameParser(Context context) {
      this.context = context;
   }

   /**
    * Returns a fully built FrameInfo only after the whole document was read; any caught exception
    * yields null rather than a partial object.
    */
   public FrameInfo parseFrameXml(String xmlFilePath) {
      FrameInfo frameInfo = new FrameInfo();
      InputStream inputStream = null;
      boolean success = false;

      try {
         // The prefix must be at the start; it is stripped and the rest is opened through
         // AssetManager, while any other string is treated as a file path.
         if (xmlFilePath.indexOf("assets://") == 0) {
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(xmlFilePath.substring("assets://".length()));
         } else {
            inputStream = new FileInputStream(xmlFilePath);
         }

         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         DocumentBuilder db = dbf.newDocumentBuilder();
         Document doc = db.parse(inputStream);
         // Normalizing merges adjacent text nodes so later child iteration sees a canonical tree.
         doc.getDocumentElement().normalize();

         NodeList nList = doc.getElementsByTagName("frame");
         Node node = nList.item(0);
         // Without a frame element the node is null and the first getAttribute throws
         // NullPointerException, which ends in a null result.
         Element frameInfoElement = (Element) node;

         frameInfo.guid = frameInfoElement.getAttribute("guid");
         // A missing version parses to 0 and is raised to 1.0, as is any value below 1, for
         // example 0.5.
         frameInfo.version = Math.max(parseVersion(frameInfoElement.getAttribute("version")), 1.0f);
         frameInfo.thumbImage = frameInfoElement.getAttribute("thumbImage");
         frameInfo.borderImage = frameInfoElement.getAttribute("borderImage");
         frameInfo.capInsetBottom = parseInt(frameInfoElement.getAttribute("capInsetBottom"));
         frameInfo.capInsetTop = parseInt(frameInfoElement.getAttribute("capInsetTop"));
         frameInfo.capInsetLeft = parseInt(frameInfoElement.getAttribute("capInsetLeft"));
         frameInfo.capInsetRight = parseInt(frameInfoElement.getAttribute("capInsetRight"));
         frameInfo.watermarkImage = frameInfoElement.getAttribute("watermarkImage");

         // Only direct children are scanned, so nested text or image elements are ignored, as are
         // elements of any other name or type.
         NodeList nodeList = frameInfoElement.getChildNodes();
         frameInfo.textItems = new ArrayList<>();
         for (int j = 0; j < nodeList.getLength(); j++) {
            Node n = nodeList.item(j);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
               Element e = (Element) n;
               if (e.getNodeName().equals("text")) {
                  if (e.getAttribute("type").equals("datetime")) {
                     FrameInfo.TextItem datetimeTextItem = new FrameInfo.TextItem();
                     datetimeTextItem.align = e.getAttribute("align");
                     datetimeTextItem.color = parseColor(e.getAttribute("color"));
                     datetimeTextItem.fontFamily = e.getAttribute("fontFamily");
                     datetimeTextItem.fontStyle = e.getAttribute("fontStyle");
                     datetimeTextItem.format = e.getAttribute("format");
                     datetimeTextItem.region = parseLayout(e.getAttribute("layout"));
                     datetimeTextItem.size = parseInt(e.getAttribute("size"));
                     datetimeTextItem.type = e.getAttribute("type");
                     datetimeTextItem.zIndex = parseInt(e.getAttribute("zIndex"));
                     datetimeTextItem.line = parseInt(e.getAttribute("line"));

                     frameInfo.textItems.add(datetimeTextItem);
                  } else if (e.getAttribute("type").equals("normal")) {
                     FrameInfo.TextItem textItem = new FrameInfo.TextItem();
                     textItem.align = e.getAttribute("align");
                     textItem.color = parseColor(e.getAttribute("color"));
                     textItem.fontFamily = e.getAttribute("fontFamily");
                     textItem.fontStyle = e.getAttribute("fontStyle");
                     textItem.region = parseLayout(e.getAttribute("layout"));
                     textItem.size = parseInt(e.getAttribute("size"));
                     textItem.type = e.getAttribute("type");
                     textItem.zIndex = parseInt(e.getAttribute("zIndex"));
                     textItem.content = e.getAttribute("content");
                     textItem.line = parseInt(e.getAttribute("line"));

                     frameInfo.textItems.add(textItem);
                  }
               } else if (e.getNodeName().equals("image")) {
                  if (e.getAttribute("type").equals("watermark")) {
                     FrameInfo.WatermarkItem watermarkItem = new FrameInfo.WatermarkItem();
                     watermarkItem.type = e.getAttribute("type");
                     watermarkItem.region = parseLayout(e.getAttribute("layout"));
                     watermarkItem.zIndex = parseInt(e.getAttribute("zIndex"));

                     // Each watermark element replaces the previous one, so only the last is kept.
                     frameInfo.watermark = watermarkItem;
                  }
               }
            }
         }

         inputStream.close();
         success = true;
      } catch (ParserConfigurationException e) {
         e.printStackTrace();
      } catch (SAXException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (RuntimeException e) {
         e.printStackTrace();
      } finally {
         // The finally block closes the stream on every failure path as well as after success.
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      if (success) return frameInfo;
      else return null;
   }

   /**
    * Returns the first frame element's guid, an empty string if the attribute is absent, or null
    * for an empty path or any failure.
    */
   public String readGuid(String xmlFilePath) {
      String result = null;
      if (!xmlFilePath.equals("")) {
         InputStream inputStream = null;
         boolean success = false;

         try {
            // Unlike parseFrameXml, there is no asset prefix handling; the path always opens as a
            // file.
            inputStream = new FileInputStream(xmlFilePath);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("frame");
            Node node = nList.item(0);
            Element frameInfoElement = (Element) node;

            result = frameInfoElement.getAttribute("guid");
            success = true;

         } catch (IOException e) {
            // unreadable file; null is returned
         } catch (SAXException e) {
            // malformed XML; null is returned
         } catch (ParserConfigurationException e) {
            // no parser available; null is returned
         } catch (Exception e) {
            // any other failure; null is returned
         } finally {
            if (inputStream != null) {
               try {
                  inputStream.close();
               } catch (IOException e) {
                  // A failed close discards a guid already read, so the method returns null.
                  success = false;
               }
            }
         }
         if (success) {
            return result;
         } else {
            return null;
         }
      }
      return result;
   }

   /**
    * Empty or null gives 0.0, which parseFrameXml lifts to 1.0; non-numeric text throws
    * NumberFormatException.
    */
   private float parseVersion(String versionString) {
      float result = 0.0f;

      if (versionString != null && !versionString.equals("")) {
         result = Float.parseFloat(versionString);
      }

      return result;
   }

   /**
    * Empty or null gives 0; anything else must be a plain decimal integer or NumberFormatException
    * is thrown.
    */
   private int parseInt(String intString) {
      int result = 0;

      if (intString != null && !intString.equals("")) {
         result = Integer.parseInt(intString);
      }

      return result;
   }

   /**
    * Empty or null gives 0; other strings go to Color.parseColor, which accepts forms like #RRGGBB
    * or #AARRGGBB and throws IllegalArgumentException otherwise.
    */
   private int parseColor(String colorString) {
      int result = 0;

      if (colorString != null && !colorString.equals("")) {
         result = Color.parseColor(colorString);
      }

      return result;
   }

   /**
    * Turns "x,y,width,height" into a Region with trimmed parts, for example "10, 20,300,40"
    * becomes x 10, y 20, width 300, height 40.
    */
   private FrameInfo.Region parseLayout(String layoutString) {
      FrameInfo.Region result = null;

      if (layoutString != null) {
         String[] split = layoutString.split(",");
         // Any count other than four returns null; a missing attribute arrives as an empty string,
         // splits into one part, and so also gives null.
         if (split.length == 4) {
            result = new FrameInfo.Region();
            result.x = parseInt(split[0].trim());
            result.y = parseInt(split[1].trim());
            result.width = parseInt(split[2].trim());
            result.height = parseInt(split[3].trim());
         }
      }

      return result;
   }
}
