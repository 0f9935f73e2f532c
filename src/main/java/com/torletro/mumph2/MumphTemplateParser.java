/*
 * Turns a plist-style XML stream into nested Java collections: each dict becomes a HashMap, each
 * array an ArrayList, and every string or integer value a String. parse walks the top level and
 * fills m_dict from the root dict; parseDict, parseArray and parseKey each consume events up to
 * their element's end tag, recursing for nested containers. This is the shape MumphTemplate casts
 * to and MumphScenario parses numbers from.
 */
package com.torletro.mumph2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MumphTemplateParser {

    private Map<String, Object> m_dict;

    public Map<String, Object> getDict() {
        return m_dict;
    }

    /**
     * Returns false when a top-level element other than plist or dict appears, otherwise the
     * result of the last parseDict call. A second top-level dict adds its entries to the same
     * m_dict.
     */
    public boolean parse(XmlPullParser parser) throws IOException, XmlPullParserException {
    	boolean ret = true;
    	Map<String, Object> dict = null;
        
    	int event = parser.getEventType();
    	while (event != XmlPullParser.END_DOCUMENT) {
    		if (event != XmlPullParser.START_DOCUMENT) {
    			if (event == XmlPullParser.START_TAG) {
    				String name = parser.getName();
    				if (name.equals("plist")) {
    					//Skip <plist> tag
    				} else if (name.equals("dict")) {
    					if (null == m_dict) {
    						m_dict = new HashMap<String, Object>();
    						dict = m_dict;
    					}
    					ret = parseDict(parser, dict);
    				} else {
    					ret = false;
    					break;
    				}
    			}
    		}
    		event = parser.next();
    	}
    	
    	return ret;
    }

    /**
     * Called just after a dict start tag; it returns at the first end tag met at its own level,
     * which is the dict's end since each child is consumed by its own parser. The result is true
     * only when at least one value was stored, so an empty dict gives false. A value with no key
     * before it aborts with false.
     */
    private boolean parseDict(XmlPullParser parser, Map<String, Object> dict) throws IOException, XmlPullParserException {
    	boolean ret = false;
    	int event = parser.next();
    	String key = null;
        
    	while (event != XmlPullParser.END_DOCUMENT) {
    		if (event == XmlPullParser.START_TAG) {
    			String name = parser.getName();
    			if (name.equals("key")) {
    				key = parseKey(parser);
    			} else if (name.equals("string") || name.equals("integer")) {
    				// integer values are kept as their text, not converted to numbers.
    				String value = parseKey(parser);
    				if (null == key)
    					return false;
    				else
    					dict.put(key, value);
    				ret = true;
        	    } else if (name.equals("array")) {
        	    	ArrayList<Object> array = new ArrayList<Object>();
        	    	parseArray(parser, array);
        	    	if (null == key)
        	    		return false;
        	    	else
        	    		dict.put(key, array);
        	    	ret = true;
        	    } else if (name.equals("dict")) {
        	    	Map<String, Object> subDict = new HashMap<String, Object>();
        	    	// The nested dict is stored even when parseDict reports it empty.
        	    	parseDict(parser, subDict);
        	    	if (null == key)
        	    		return false;
        	    	else
        	    		dict.put(key, subDict);
        	    	ret = true;
        	    } else {
        	    	return false;
        	    }
    		} else if (event == XmlPullParser.END_TAG) {
    			return ret;
    		}
    		event = parser.next();
    	}
    	
    	return ret;
    }
    
    /**
     * Returns the last text seen before the end tag, or null for an empty element such as
     * <string/>.
     */
    private String parseKey(XmlPullParser parser) throws IOException, XmlPullParserException {
    	String key = null;
    	int event = parser.next();
        
    	while (event != XmlPullParser.END_DOCUMENT) {
    		if (event == XmlPullParser.TEXT) 
    			key = parser.getText();
    		else if (event == XmlPullParser.END_TAG)
    		    return key;
    		event = parser.next();
    	}
    	
    	return key;
    }

    /**
     * Only string, array and dict children are read; any other element, or a nested container that
     * parses as empty or failed, stops the array there.
     */
    private boolean parseArray(XmlPullParser parser, ArrayList<Object> array) throws IOException, XmlPullParserException {
    	boolean ret = true;
    	int event = parser.next();
        
    	while (event != XmlPullParser.END_DOCUMENT) {
    		if (event == XmlPullParser.START_TAG) {
    			String name = parser.getName();
    			if (name.equals("string"))
    				array.add(parseKey(parser));
    			else if (name.equals("array")) {
    				ArrayList<Object> subArray = new ArrayList<Object>();
    				ret = parseArray(parser, subArray);
    				if (ret)
    					array.add(subArray);
    				else 
    					break;
    			} else if (name.equals("dict")) {
    				Map<String, Object> dict = new HashMap<String, Object>();
    				ret = parseDict(parser, dict);
    				if (ret)
    					array.add(dict);
    				else
    					break;
    			} else {
    				break;
    			}
    		} else if (event == XmlPullParser.END_TAG) {
    		    break;
    		}
    		
    		event = parser.next();
    	}
    	
    	// An array is always reported as parsed
    	return true;
    }
}
