package com.torletro.beautycircle.model;

import com.renvivel.model.Model;
import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A server response model that contains dynamic text item with its id, value, and type.
 */
public class DynamicTextTag extends Model {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_INTEGER = "integer";

    public String id;

    public String value;

    public String type;

    /**
     * Change list of {@link DynamicTextTag} into map<id, value> data.
     *
     * @param src The list of {@link DynamicTextTag}.
     * @return A map of <id, dynamic text> pairs of the non-null items, or null if the list is empty.
     */
    public static Map<String, String> toMap(Collection<DynamicTextTag> src) {
        // Returns null, not an empty map, for null or empty input, so callers must check for null.
        // For duplicate ids the last item wins. HashMap also accepts a null id as a key.
        Map<String, String> map = null;
        if (!CollectionUtils.isEmpty(src)) {
            map = new HashMap<>();
            for (DynamicTextTag item : src) {
                if (item != null)
                    map.put(item.id, item.value);
            }
        }
        return map;
    }

    /**
     * Replace the text content using dynamic text tags.
     *
     * @param src    The text content contains a|some dynamic text items.
     * @param ids    The dynamic text ids need to replace.
     * @param dytMap The map contains (id, dynamic text)
     * @return The input content with value of dynamic text if available.
     */
    public static String replaceDynamicText(String src, Iterable<String> ids, Map<String, String> dytMap) {
        // Replace dynamic text tags.
        if (src != null && ids != null && dytMap != null) {
            for (String id : ids) {
                // contains(id) is a cheap pre-check on the bare id; only the braced form "{{id}}"
                // is replaced. Example: src "Save {{p}}%", ids ["p"], map p->"20" gives "Save
                // 20%". Passes run in ids order on the updated string, so an inserted value that
                // contains another "{{id}}" can be replaced by a later pass.
                if (src.contains(id) && dytMap.get(id) != null) {
                    src = src.replace("{{" + id + "}}", dytMap.get(id));
                }
            }
        }
        return src;
    }
}
