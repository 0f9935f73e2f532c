/*
 * Turns an XML property list read through an XmlPullParser into nested HashMaps held in values. A
 * dict becomes a map, key names the next entry, integer and string become Integer and String, and
 * array becomes an ArrayList. A stack of enclosing maps lets each nested dict return to its
 * parent, while curArray and subArray track the open top-level and nested arrays. When more than
 * one top-level array closes, all of them are also stored under "groups". buildInfo then reads
 * 'name|field' string entries from such a map into an ImageAttrib, using defaultVersion when no
 * version is given.
 */
package com.torletro.roma.parser;

import com.torletro.roma.entity.ImageAttrib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class is able to parse the XML file as the xml resource has been loaded.
 */
public class PlistParser {
    private static final String tag = PlistParser.class.getSimpleName();
    
    /**
     * Used by buildInfo as the scale when a style has no version entry.
     */
    private double defaultVersion = 1.0;
	/**
	 * The parsed values
	 */
	protected HashMap<String,Object> values = new HashMap<String,Object>();
    
    /**
     * Returns the live map, which a later parse clears and refills.
     */
    public HashMap<String,Object> getValues() {
		return values;
	}

	/**
     * Creates the parser and starts the parsing of the contents.
     *
     * @param aParser the parser.
     */
    public PlistParser(XmlPullParser aParser) {
        // A null parser skips parsing and leaves values empty until parse is called.
        if (aParser != null) {
            parse(aParser);
        }
    }

    /**
     * Parse the XML file as the xml resource has been loaded.
     *
     * @param aParser the parser.
     */
    public void parse(XmlPullParser aParser) {
        // Any exception ends parsing silently, leaving values with whatever was read so far and
        // without the groups entry.
        try {
            // state variables
            boolean done = false;
            String keyName = null;
            // Starts from the parser's current event, so a parser already advanced past some
            // events is read from there.
            int eventType = aParser.getEventType();

            // Holds the enclosing maps of open nested dicts; when it is empty the current dict is
            // the root, which decides whether an array becomes curArray or subArray.
            Stack<HashMap<String, Object>> stk = new Stack<HashMap<String, Object>>();
            ArrayList<Object> curArray = null;
            // Depth of the latest array start tag, compared with each string's depth to tell
            // direct array items from dict values.
            int level = 0;
            // True while an array is open, which sends new dicts and direct strings into the array
            // instead of under keyName.
            boolean instringList = false;
            HashMap<String, Object> curElement = null;
            // array opened inside a nested dict
            ArrayList<Object> subArray = null;
            
            //The group array. Use to check how many template does this file contain.
            ArrayList<ArrayList<Object>> groupArray = new ArrayList<ArrayList<Object>>();
            
            // Main event loop
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {

                if (eventType == XmlPullParser.START_TAG) {
                    String tag = aParser.getName();
                    if (tag.equalsIgnoreCase("dict")) {
                        // A dict seen before any key is the root: values is cleared and reused, so
                        // parsing again discards the earlier result.
                        if (keyName == null) {
                            values.clear();
                            curElement = values;
                        } else {
                            HashMap<String, Object> newDict = new HashMap<String, Object>();
                            // Inside an array the new dict goes to the nested array if one is
                            // open, otherwise to the top-level one; keyName is not used for it.
                            if (instringList) {
                                if (subArray != null)
                                    subArray.add(newDict);
                                else {
                                    curArray.add(newDict);
                                }
                            }
                            else {
                                curElement.put(keyName, newDict);
                            }
                            // Pushing the parent before switching lets the matching end tag
                            // restore it.
                            stk.push(curElement);
                            curElement = newDict;
                        }
                    } else if (tag.equalsIgnoreCase("key")) {
                        keyName = aParser.nextText();
                    } else if (tag.equalsIgnoreCase("integer")) {
                        // A non-numeric integer body throws NumberFormatException, which ends the
                        // whole parse.
                        curElement.put(keyName,
                                Integer.parseInt(aParser.nextText()));
                    } else if (tag.equalsIgnoreCase("string")) {
                        // A string one level deeper than the array, e.g. array at depth 3 and
                        // string at 4, is an array item; deeper strings inside a dict within that
                        // array go into that dict under keyName.
                        if (instringList && level == aParser.getDepth() - 1){
                            //The group string
                            if (subArray != null) 
                                subArray.add(aParser.nextText());
                            else {
                                curArray.add(aParser.nextText());
                            }
                        }
                        else 
                            curElement.put(keyName, aParser.nextText());
                    } else if (tag.equalsIgnoreCase("array")) {
                        // With no open nested dict the array is top level and becomes curArray;
                        // otherwise it becomes subArray, stored in the current nested dict.
                        if (stk.empty()) {
                            curArray = new ArrayList<Object>();
                            curElement.put(keyName, curArray);
                        } else {
                            subArray = new ArrayList<Object>();
                            curElement.put(keyName, subArray);
                        }
                        level = aParser.getDepth();
                        instringList = true;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = aParser.getName();
                    if (tag.equalsIgnoreCase("dict")) {
                        if (!stk.empty()) {
                            curElement = stk.pop();
                        }
                    } else if (tag.equalsIgnoreCase("array") && !stk.empty()) {
                        // Closing a nested array falls back to the top-level array if one is still
                        // open, so later dicts and strings go there.
                        subArray = null;
                        instringList = curArray != null;
                    } else if (tag.equalsIgnoreCase("array") && stk.empty()) {
                        instringList = false;
                        // multiple groups are exist in array
                        groupArray.add(curArray);                        
                        curArray = null;          
                    } else if (tag.equalsIgnoreCase("plist")) {
                        // Stops at the closing plist tag even if more events follow.
                        done = true;
                    }
                }

                eventType = aParser.next();
            } // end while

            if(values != null) {
                // multiple collage templates
                if(groupArray.size() > 1) {//multiple templates
                    values.put("groups", groupArray);
                }
            }
        } catch (Exception e) {
            
        }
    }
    
    
    /**
     * Each field comes from a flattened key 'imageName|field', so imageName 'retro' reads
     * 'retro|fontsize'. A missing key gives null, and a non-String value, such as an Integer from
     * an integer tag, throws ClassCastException. Some stored names differ from the setter:
     * fillcolor feeds the border color, androidfontrect the alternate rect, default the default
     * text, and url the source text.
     */
    public ImageAttrib buildInfo(HashMap<String, ?> values, String imageName){
        ImageAttrib info = new ImageAttrib();
        info.setStyleName(imageName);
        info.setTextMatrix((String) values.get(imageName + "|" + "textmatrix"));
        info.setFontSize((String) values.get(imageName + "|" + "fontsize"));
        info.setFontName((String) values.get(imageName + "|" + "font"));
        info.setOldTextStyle((String) values.get(imageName + "|" + "oldtextstyle"));
        info.setCapital((String) values.get(imageName + "|" + "capital"));
        info.setShadowType((String) values.get(imageName + "|" + "shadowtype"));
        info.setFontColor((String) values.get(imageName + "|" + "fontcolor"));
        info.setBorderColor((String) values.get(imageName + "|" + "fillcolor"));
        info.setFontRect((String) values.get(imageName + "|" + "fontrect"));
        info.setAlternateFontRect((String) values.get(imageName + "|" + "androidfontrect"));
        info.setOverlayPhoto((String) values.get(imageName + "|" + "overlayphoto"));
        info.setOverlayPhoto2((String) values.get(imageName + "|" + "overlayphoto2"));
        info.setBackgroundPhoto((String) values.get(imageName + "|" + "backgroundphoto"));
        info.setUserPhotoMatrix((String) values.get(imageName + "|" + "userphotomatrix"));
        info.setUserPhotoFilter((String) values.get(imageName + "|" + "userphotofilter"));
        info.setDefaultText((String) values.get(imageName + "|" + "default"));
        info.setFilteroverlay((String) values.get(imageName + "|" + "filteroverlay"));
        info.setFilteroverlay2((String) values.get(imageName + "|" + "filteroverlay2"));
        info.setOverlayPhotoMode((String) values.get(imageName + "|" + "overlayphotomode"));
        info.setPhotoYOffset((String) values.get(imageName + "|" + "photoyoffset"));
        info.setTextLayer((String) values.get(imageName + "|" + "textlayer"));
        info.setSourceText((String) values.get(imageName + "|" + "url"));
        // version becomes the scale; without it the default version is used as text, e.g. 1.0
        // gives '1.0'.
        if ((String) values.get(imageName + "|" + "version") != null)
            info.setScale((String) values.get(imageName + "|" + "version"));
        else info.setScale(String.valueOf(defaultVersion));
        info.applyStyleDefaults();
        return info;
    }

    public void setDefaultVersion(double defaultVersion) {
        // Affects only buildInfo calls made afterward.
        this.defaultVersion = defaultVersion;
    }
    
}
