package com.torletro.beautycircle.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and removes the hash tags ("#word") of post texts.
 */
public final class HashTagHelper {
    /** A '#' at the start or after a non-word character, then letters, digits or '_'. */
    private static final Pattern HASH_TAG = Pattern.compile("(^|[^\\w&])[#＃]([\\p{L}\\p{N}_]+)");

    private HashTagHelper() {
    }

    /** The tags of a text, without the '#', in order. */
    public static List<String> extractTags(String text) {
        List<String> tags = new ArrayList<>();
        if (text != null) {
            Matcher m = HASH_TAG.matcher(text);
            while (m.find()) {
                tags.add(m.group(2));
            }
        }
        return tags;
    }

    /** The text without its tags, spaces around them collapsed; null stays null. */
    public static String removeTags(String text) {
        if (text == null) {
            return null;
        }
        return HASH_TAG.matcher(text).replaceAll("$1").replaceAll("[ \\t]{2,}", " ").replaceAll(" +([,.!?;:])", "$1").trim();
    }
}
