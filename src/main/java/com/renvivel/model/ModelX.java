/*
 * parse builds a DOM from the text, creates the model through its no-argument constructor and
 * picks the element to read. read then walks the model's public instance fields and fills them,
 * recursing into nested models and lists. toString runs write, which walks the same fields to
 * rebuild XML. Since both directions use the same field rules, a parsed model written out again
 * keeps the same structure. Any failure during parsing turns into a null result, not an exception.
 */
package com.renvivel.model;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Maps an XML element onto the public fields of a subclass, and back ({@link #toString()}):
 * <ul>
 * <li>an {@link Attribute} field is the element's attribute of the same name;</li>
 * <li>a {@link ValueElement} field is the text of the child element of that name;</li>
 * <li>a ModelX field is the child element of that name, mapped in turn;</li>
 * <li>an ArrayList of a ModelX type holds every child element with that type's tag name.</li>
 * </ul>
 * A field's element name can be set with {@link Element}; a type's tag name with {@link ElementName}
 * or by overriding {@link #getTagName()}, else it is the class name with a lower-case first letter.
 */
public abstract class ModelX extends ModelBase {

    /**
     * On a field it overrides the child element's name. On a type it gives the tag name, but
     * getTagName checks ElementName first.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    public @interface Element {
        String name();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface ElementName {
        String name();
    }

    /**
     * The text of an XML attribute.
     */
    public static class Attribute {
        public String value;

        public Attribute() {
        }

        /**
         * read builds Attribute fields through a String constructor looked up on the field's
         * declared type, so a subclass needs one too.
         */
        public Attribute(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The text of an XML element.
     */
    public static class ValueElement {
        public String value;

        public ValueElement() {
        }

        public ValueElement(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Without annotations, a class named UserProfile gets the tag name "userProfile".
     */
    protected String getTagName() {
        Class<?> type = getClass();
        ElementName elementName = type.getAnnotation(ElementName.class);
        if (elementName != null) {
            return elementName.name();
        }
        Element element = type.getAnnotation(Element.class);
        if (element != null) {
            return element.name();
        }
        String name = type.getSimpleName();
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Null when the text is not XML or doesn't fit the type.
     */
    public static <T extends ModelX> T parse(Class<T> type, String xml) {
        return parse(type, xml, false);
    }

    /**
     * @param search true to map the first element with the type's tag name anywhere in the
     *               document, false to map the root element
     */
    public static <T extends ModelX> T parse(Class<T> type, String xml, boolean search) {
        // A null text gives null before any parsing happens.
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Reports a bad document by throwing only, without printing it.
            builder.setErrorHandler(new DefaultHandler());
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            // The model is created before the root is chosen, because getTagName is an instance
            // method that a subclass can override.
            T model = newInstance(type);
            org.w3c.dom.Element root = doc.getDocumentElement();
            // Searching happens only when the root's tag differs. getElementsByTagName looks
            // through all descendants in document order, so the first match can be nested at any
            // depth.
            if (search && !model.getTagName().equals(root.getTagName())) {
                NodeList found = root.getElementsByTagName(model.getTagName());
                if (found.getLength() == 0) {
                    return null;
                }
                root = (org.w3c.dom.Element) found.item(0);
            }
            ((ModelX) model).read(root);
            return model;
        } catch (Exception e) {
            return null;
        }
    }

    private static <T> T newInstance(Class<T> type) throws Exception {
        // setAccessible lets models keep their no-argument constructors private.
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static <T> T newInstance(Class<T> type, String value) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(value);
    }

    private static String elementName(Field field) {
        Element element = field.getAnnotation(Element.class);
        return element != null ? element.name() : field.getName();
    }

    private static List<Field> mappedFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // getFields also returns inherited public fields, so fields declared in superclasses are
        // mapped as well.
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static Class<?> listItemType(Field field) {
        Type generic = field.getGenericType();
        // The field has to declare List<SomeModel> with a concrete class. A raw or wildcard list
        // gives null and is skipped.
        if (List.class.isAssignableFrom(field.getType()) && generic instanceof ParameterizedType) {
            Type item = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (item instanceof Class && ModelX.class.isAssignableFrom((Class<?>) item)) {
                return (Class<?>) item;
            }
        }
        return null;
    }

    /**
     * This looks only at direct children, unlike the search in parse, so a nested element with the
     * same name is not picked up.
     */
    private static List<org.w3c.dom.Element> children(org.w3c.dom.Element parent, String tagName) {
        List<org.w3c.dom.Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof org.w3c.dom.Element && tagName.equals(((org.w3c.dom.Element) node).getTagName())) {
                result.add((org.w3c.dom.Element) node);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void read(org.w3c.dom.Element element) throws Exception {
        for (Field field : mappedFields(getClass())) {
            Class<?> type = field.getType();
            if (Attribute.class.isAssignableFrom(type)) {
                // Attributes always use the field's own name, even when @Element is present. If
                // the attribute is missing, the field keeps its current value.
                if (element.hasAttribute(field.getName())) {
                    field.set(this, newInstance(type, element.getAttribute(field.getName())));
                }
            } else if (ValueElement.class.isAssignableFrom(type)) {
                List<org.w3c.dom.Element> found = children(element, elementName(field));
                if (!found.isEmpty()) {
                    // Only the first matching child is used. getTextContent joins the text of all
                    // its descendants.
                    field.set(this, newInstance(type, found.get(0).getTextContent()));
                }
            } else if (ModelX.class.isAssignableFrom(type)) {
                List<org.w3c.dom.Element> found = children(element, elementName(field));
                if (!found.isEmpty()) {
                    ModelX child = (ModelX) newInstance(type);
                    child.read(found.get(0));
                    field.set(this, child);
                }
            } else {
                Class<?> itemType = listItemType(field);
                if (itemType != null) {
                    ArrayList<ModelX> items = new ArrayList<>();
                    // A throwaway instance supplies the item tag name, because getTagName may be
                    // overridden per instance.
                    for (org.w3c.dom.Element child : children(element, ((ModelX) newInstance(itemType)).getTagName())) {
                        ModelX item = (ModelX) newInstance(itemType);
                        item.read(child);
                        items.add(item);
                    }
                    // A list field is always set, even to an empty list, whereas the other kinds
                    // stay untouched when nothing matches.
                    field.set(this, items);
                }
            }
        }
    }

    /**
     * The model as XML, in the form that {@link #parse} reads.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, getTagName());
        return sb.toString();
    }

    private void write(StringBuilder sb, String tagName) {
        // Child content is collected separately because all attributes have to go into the start
        // tag before any body.
        StringBuilder body = new StringBuilder();
        sb.append('<').append(tagName);
        try {
            for (Field field : mappedFields(getClass())) {
                Object value = field.get(this);
                if (value == null) {
                    continue;
                }
                if (value instanceof Attribute) {
                    // The attribute name is the field name, matching read.
                    sb.append(' ').append(field.getName()).append("=\"").append(escape(((Attribute) value).value)).append('"');
                } else if (value instanceof ValueElement) {
                    String name = elementName(field);
                    body.append('<').append(name).append('>').append(escape(((ValueElement) value).value))
                            .append("</").append(name).append('>');
                } else if (value instanceof ModelX) {
                    ((ModelX) value).write(body, elementName(field));
                } else if (listItemType(field) != null) {
                    // Each item is written under its own tag name, not the field's name, because
                    // read looks list items up by that tag.
                    for (Object item : (List<?>) value) {
                        ((ModelX) item).write(body, ((ModelX) item).getTagName());
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // An open and close pair is always written, even when the body is empty, for example
        // <item></item>.
        sb.append('>').append(body).append("</").append(tagName).append('>');
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first so that the entities added afterwards are not escaped again. For
        // example, a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
