/*
 * Checks the reflective mappers. Model fills the public fields of Item from JSON, including an
 * Integer, a string list and a nested Item, and writes them back out. ModelX maps XML attributes
 * to Attribute fields, child elements to nested ModelX or ValueElement fields, and repeated
 * elements to a list. It also round-trips through toString() and returns null for text that is not
 * XML.
 */
package com.renvivel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Public fields are what the JSON mapping fills and writes; the child field of the same type
     * makes the nesting recursive.
     */
    public static class Item extends Model {
        public String name;
        public Integer count;
        public ArrayList<String> tags;
        public Item child;
    }

    @Test
    public void jsonIsMappedToPublicFieldsAndBack() {
        Item item = Model.modelFromJsonString(Item.class,
                "{\"name\":\"a\",\"count\":2,\"tags\":[\"x\",\"y\"],\"child\":{\"name\":\"b\"}}");
        assertEquals("a", item.name);
        assertEquals(Integer.valueOf(2), item.count);
        assertEquals(Arrays.asList("x", "y"), item.tags);
        assertEquals("b", item.child.name);
        // count is a boxed Integer, so a key absent from the JSON shows as null rather than 0.
        assertNull(item.child.count);

        Item back = Model.modelFromJsonString(Item.class, Model.modelToJsonString(item));
        assertEquals("a", back.name);
        assertEquals(Arrays.asList("x", "y"), back.tags);
        assertEquals("b", back.child.name);
    }

    public static class Layout extends ModelX {
        public Attribute guid;
        public Text title;
        /**
         * Both image elements land in this list, in document order, as the index checks below
         * show.
         */
        public ArrayList<Image> images;

        public static class Text extends ModelX {
            public Attribute size;
            public ValueElement def;
        }

        public static class Image extends ModelX {
            public Attribute src;
        }
    }

    @Test
    public void xmlIsMappedToAttributesElementsAndListsAndBack() {
        Layout layout = ModelX.parse(Layout.class,
                "<layout guid=\"g1\"><title size=\"12\"><def>Hi &amp; bye</def></title>"
                        + "<image src=\"a.png\"/><image src=\"b.png\"/></layout>");
        assertEquals("g1", layout.guid.value);
        assertEquals("12", layout.title.size.value);
        // The &amp; entity is decoded to a plain ampersand in the element's value.
        assertEquals("Hi & bye", layout.title.def.value);
        assertEquals(2, layout.images.size());
        assertEquals("b.png", layout.images.get(1).src.value);

        // Reparsing the output of toString() must give the same values, so the ampersand must be
        // escaped again on the way out.
        Layout back = ModelX.parse(Layout.class, layout.toString());
        assertEquals("Hi & bye", back.title.def.value);
        assertEquals("a.png", back.images.get(0).src.value);
        assertNull(ModelX.parse(Layout.class, "not xml"));
    }
}
