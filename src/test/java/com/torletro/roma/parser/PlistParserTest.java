/*
 * Tests PlistParser, which reads an XML plist from a pull parser into a HashMap: string values
 * stay strings, integer elements become Integer, nested dicts become HashMaps and arrays become
 * Lists. The second test nests a dict inside an array inside a dict, then checks both that the
 * inner dict survives and that a key after the nesting is still read.
 */
package com.torletro.roma.parser;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PlistParserTest {

    @Test
    public void readsKeysNestedDictsAndGroups() throws Exception {
        String plist = "<plist><dict>"
                + "<key>name</key><string>Spring</string>"
                + "<key>count</key><integer>2</integer>"
                + "<key>frame</key><dict><key>x</key><string>10</string></dict>"
                + "<key>groups</key><array><string>a.png</string><string>b.png</string></array>"
                + "</dict></plist>";
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(plist));

        HashMap<String, Object> values = new PlistParser(parser).getValues();

        assertEquals("Spring", values.get("name"));
        // The integer element comes back as an Integer, so it equals the boxed 2.
        assertEquals(2, values.get("count"));
        assertEquals("10", ((HashMap<?, ?>) values.get("frame")).get("x"));
        assertEquals(2, ((List<?>) values.get("groups")).size());
    }

    @Test
    public void keepsDictsInANestedArrayAndReadsOnPastIt() throws Exception {
        String plist = "<plist><dict>"
                + "<key>frame</key><dict><key>points</key><array><dict><key>x</key><string>1</string></dict></array></dict>"
                + "<key>templateinfo</key><dict><key>Card|font</key><string>Serif</string></dict>"
                + "</dict></plist>";
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(plist));

        HashMap<String, Object> values = new PlistParser(parser).getValues();

        List<?> points = (List<?>) ((HashMap<?, ?>) values.get("frame")).get("points");
        assertEquals("1", ((HashMap<?, ?>) points.get(0)).get("x"));
        // A key containing a bar is kept whole as a map key.
        assertEquals("Serif", ((HashMap<?, ?>) values.get("templateinfo")).get("Card|font"));
    }
}
