package com.torletro.you.chat;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads stored packet XML back into stanzas; the string may hold several packets in a row.
 */
public class PacketParser {

    public static List<Stanza> parse(String xml, String tag) {
        List<Stanza> list = new ArrayList<>();
        if (xml == null || xml.isEmpty()) {
            return list;
        }
        try {
            XmlPullParser parser = PacketParserUtils.getParserFor("<packets>" + xml + "</packets>");
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    list.add(PacketParserUtils.parseStanza(parser));
                }
                event = parser.next();
            }
        } catch (Exception e) {
            com.torletro.you.utility.ULogUtility.writeLog("XMPP", tag + " [parse] " + e);
        }
        return list;
    }
}
