/*
 * Maps data classes to and from org.json values by reflection over their public, non-static,
 * non-transient fields, choosing a conversion from each field's declared type. Parsing enters
 * through modelFromJsonString or modelFromJsonObject, which recurse through nested models, lists
 * and JSONMap fields. Writing enters through modelToJsonObject, listToJsonArray and
 * mapToJsonObject, and toString on any Model returns its JSON text. Failures on a single field,
 * entry or element are caught and that item is skipped, so bad input yields partly filled objects
 * rather than errors. The sets of types handled differ slightly between the readers and writers.
 */
package com.renvivel.model;

import android.net.Uri;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses need a public no-argument constructor, because every parse path creates instances
 * with newInstance.
 */
public abstract class Model extends ModelBase {

    /**
     * Marker interface. A Model-typed field whose type implements this is written as its toString
     * text instead of a nested object, and read back by re-parsing that text.
     */
    public static interface JsonStringModel {
    }

    /**
     * Keeps insertion order, so keys come out in the order they were put. toString gives JSON text
     * through mapToJsonObject.
     */
    public static class JSONMap<T> extends LinkedHashMap<String, T> {
        private static final long serialVersionUID = 4947403667374895879L;

        @Override
        public String toString() {
            return mapToJsonObject(this).toString();
        }
    }

    /**
     * A null string yields a fresh default instance, and a null class yields null. Text that is
     * not a JSON object also yields null, because that parse exception is swallowed.
     */
    public static <T extends Model> T modelFromJsonString(Class<T> clazz, String jsonString) {
        T result = null;
        if (clazz == null || jsonString == null) {
            if (clazz != null) {
                try {
                    result = clazz.newInstance();
                } catch (Exception e) {
                    Log.e("Model", "" + e);
                }
            }

        } else {
            try {
                JSONObject jobj = new JSONObject(jsonString);
                result = Model.<T>modelFromJsonObject(clazz, jobj);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns null if the class cannot be instantiated. A null object yields an instance with its
     * constructor defaults and skips onPostParse.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> T modelFromJsonObject(Class<T> clazz, JSONObject jobj) {
        T newModelObject = null;
        try {
            newModelObject = clazz.newInstance();
            if (jobj == null) {
                return newModelObject;
            }
        } catch (Exception e) {
            Log.e("Model", "" + e);
            return newModelObject;
        }

        // getFields includes inherited public fields, so fields declared in superclasses are
        // filled as well.
        Field[] fields = clazz.getFields();
        for (Field field : fields) {
            int modifier = field.getModifiers();
            if (Modifier.isPublic(modifier) && Modifier.isStatic(modifier) == false && Modifier.isTransient(modifier) == false) {
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                // Each field has its own try, so a missing key or mismatched value leaves that
                // field at its constructor value and parsing continues.
                try {
                    if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                        // Reading through the string form accepts both 123 and "123". A value like
                        // 1.5 fails parseLong, so the field is left unset.
                        field.set(newModelObject, Long.parseLong(jobj.getString(fieldName)));

                    } else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                        field.set(newModelObject, jobj.getInt(fieldName));

                    } else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                        field.set(newModelObject, jobj.getBoolean(fieldName));

                    } else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                        // JSON numbers are doubles, so this narrows them and may lose precision.
                        field.set(newModelObject, (float) jobj.getDouble(fieldName));

                    } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                        field.set(newModelObject, jobj.getDouble(fieldName));

                    } else if (fieldType.equals(Date.class)) {
                        // Dates are epoch milliseconds, which matches what modelToJsonObject
                        // writes through getTime.
                        field.set(newModelObject, new Date(jobj.getLong(fieldName)));

                    } else if (fieldType.equals(String.class)) {
                        // An explicit JSON null sets the field to null, while a missing key throws
                        // and leaves the field untouched.
                        field.set(newModelObject, jobj.isNull(fieldName) ? null : jobj.getString(fieldName));

                    } else if (fieldType.equals(Uri.class)) {
                        field.set(newModelObject, jobj.isNull(fieldName) ? null : Uri.parse(jobj.getString(fieldName)));

                    } else if (Model.class.isAssignableFrom(fieldType)) {
                        if (JsonStringModel.class.isAssignableFrom(fieldType)) {
                            // The stored value is JSON text, so it is parsed again. A JSON null
                            // gives a default instance rather than null.
                            field.set(newModelObject, modelFromJsonString((Class<? extends Model>) fieldType, jobj.isNull(fieldName) ? null : jobj.getString(fieldName)));

                        } else {
                            // A nested object is parsed recursively, and a missing key leaves the
                            // field as it was.
                            field.set(newModelObject, modelFromJsonObject((Class<? extends Model>) fieldType, jobj.getJSONObject(fieldName)));
                        }

                    } else if (List.class.isAssignableFrom(fieldType)) {
                        // On Android, getString on an array value returns its JSON text, which is
                        // then parsed again as an array.
                        String jsonString = (jobj.isNull(fieldName) ? null : jobj.getString(fieldName));
                        // Only the first type argument is used, and it must be a plain class. A
                        // raw List field, or one like List<List<X>>, fails a cast here and is
                        // skipped.
                        ParameterizedType type = (ParameterizedType) field.getGenericType();
                        Class<?> parameterType = (Class<?>) type.getActualTypeArguments()[0];
                        // A JSON null or bad text gives an empty list, never null.
                        field.set(newModelObject, listFromJsonString(parameterType, jsonString));

                    } else if (fieldType.equals(JSONMap.class)) {
                        // The value type comes from JSONMap's single type argument.
                        ParameterizedType type = (ParameterizedType) field.getGenericType();
                        Class<?> parameterType = (Class<?>) type.getActualTypeArguments()[0];
                        field.set(newModelObject, mapFromJsonObject(parameterType, jobj.getJSONObject(fieldName)));

                    } else if (fieldType.isEnum()) {
                        // The JSON text must match a constant name exactly, case included.
                        // Otherwise valueOf throws and the field is skipped.
                        field.set(newModelObject, Enum.valueOf((Class<Enum>) fieldType, jobj.getString(fieldName)));
                    }
                } catch (Exception e) {
                }
            }
        }
        // This runs even when every field failed, as long as the instance was created.
        newModelObject.onPostParse();
        return newModelObject;
    }

    /** Override this method for post-parse handling of the model object. */
    protected void onPostParse() {
    }

    /**
     * Never returns null: a null class, null text or text that is not an array all give an empty
     * list.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> listFromJsonString(Class<T> clazz, String jsonString) {
        ArrayList<T> result = null;
        if (clazz == null || jsonString == null) {
            result = new ArrayList<T>();

        } else {
            try {
                JSONArray jArray = new JSONArray(jsonString);
                result = listFromJsonArray(clazz, jArray);
            } catch (Exception e) {
                result = new ArrayList<T>();
            }
        }
        return result;
    }

    /**
     * Null or unparsable text leaves jobj null, which mapFromJsonObject turns into an empty map.
     */
    @SuppressWarnings("unchecked")
    public static <T> JSONMap<T> mapFromJsonString(Class<T> clazz, String jsonString) {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(jsonString);
        } catch (Exception e) {
        }
        return mapFromJsonObject(clazz, jobj);
    }

    @SuppressWarnings("unchecked")
    public static <T> JSONMap<T> mapFromJsonObject(Class<T> clazz, JSONObject jobj) {
        JSONMap<T> map = new JSONMap<T>();
        if (jobj == null || clazz == null) {
            return map;

        } else {
            Iterator<String> keyIterator = jobj.keys();
            while (keyIterator != null && keyIterator.hasNext()) {
                String key = keyIterator.next();
                T value = null;
                try {
                    if (clazz.equals(Long.class) || clazz.equals(long.class)) {
                        value = clazz.cast(jobj.getLong(key));

                    } else if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
                        value = clazz.cast(jobj.getInt(key));

                    } else if (clazz.equals(Boolean.class) || clazz.equals(boolean.class)) {
                        value = clazz.cast(jobj.getBoolean(key));

                    } else if (clazz.equals(Float.class) || clazz.equals(float.class)) {
                        value = clazz.cast((float) jobj.getDouble(key));

                    } else if (clazz.equals(Double.class) || clazz.equals(double.class)) {
                        value = clazz.cast(jobj.getDouble(key));

                    } else if (clazz.equals(Date.class)) {
                        value = (T) Date.class.cast(new Date(jobj.getLong(key)));

                    } else if (clazz.equals(String.class)) {
                        value = (T) String.class.cast(jobj.isNull(key) ? null : jobj.getString(key));

                    } else if (clazz.equals(Uri.class)) {
                        value = (T) Uri.class.cast(jobj.isNull(key) ? null : Uri.parse(jobj.getString(key)));

                    } else if (Model.class.isAssignableFrom(clazz)) {
                        // A missing or non-object value throws here, and the key is dropped.
                        value = (T) modelFromJsonObject((Class<? extends Model>) clazz, jobj.getJSONObject(key));

                    } else if (clazz.isEnum()) {
                        value = clazz.cast(Enum.valueOf((Class<Enum>) clazz, jobj.getString(key)));

                    } else {
                        // For a type not listed, such as List, every entry throws, so the map
                        // comes back empty.
                        throw new Exception("Unsupported type: " + clazz.getName());
                    }
                } catch (Exception e) {
                }

                if (value != null) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> listFromJsonArray(Class<T> clazz, JSONArray jArray) {
        ArrayList<T> list = new ArrayList<T>();
        if (jArray == null || clazz == null) {
            return list;

        } else {
            for (int i = 0; i < jArray.length(); ++i) {
                try {
                    if (clazz.equals(Long.class) || clazz.equals(long.class)) {
                        list.add(clazz.cast(jArray.getLong(i)));

                    } else if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
                        list.add(clazz.cast(jArray.getInt(i)));

                    } else if (clazz.equals(Boolean.class) || clazz.equals(boolean.class)) {
                        list.add(clazz.cast(jArray.getBoolean(i)));

                    } else if (clazz.equals(Float.class) || clazz.equals(float.class)) {
                        list.add(clazz.cast((float) jArray.getDouble(i)));

                    } else if (clazz.equals(Double.class) || clazz.equals(double.class)) {
                        list.add(clazz.cast(jArray.getDouble(i)));

                    } else if (clazz.equals(Date.class)) {
                        list.add(clazz.cast(new Date(jArray.getLong(i))));

                    } else if (clazz.equals(String.class)) {
                        list.add((T) String.class.cast(jArray.isNull(i) ? null : jArray.getString(i)));

                    } else if (clazz.equals(Uri.class)) {
                        list.add((T) Uri.class.cast(jArray.isNull(i) ? null : Uri.parse(jArray.getString(i))));

                    } else if (Model.class.isAssignableFrom(clazz)) {
                        list.add((T) modelFromJsonObject((Class<? extends Model>) clazz, jArray.getJSONObject(i)));

                    } else if (clazz.isEnum()) {
                        list.add(clazz.cast(Enum.valueOf((Class<Enum>) clazz, jArray.getString(i))));

                    } else {
                        // For an unsupported type every element throws, so the result is empty.
                        throw new Exception("Unsupported type: " + clazz.getName());
                    }
                } catch (Exception e) {
                }
            }
        }
        return list;
    }

    /**
     * Each element is taken as a string and parsed again, so this accepts both an array of objects
     * and an array of JSON-encoded strings. An element whose text is not an object adds a null
     * entry.
     */
    public static <T extends Model> ArrayList<T> modelListFromJsonArray(Class<T> clazz, JSONArray jArray) {
        ArrayList<T> list = new ArrayList<T>();
        if (jArray == null || clazz == null) {
            return list;

        } else {
            for (int i=0; i<jArray.length(); ++i) {
                try {
                    list.add(Model.modelFromJsonString(clazz, jArray.getString(i)));
                } catch (Exception e) {
                }
            }
        }
        return list;
    }

    /**
     * The model must not be null, because modelToJsonObject calls getClass on it.
     */
    public static <T> String modelToJsonString(Model model) {
        JSONObject jobj = modelToJsonObject(model);
        return jobj.toString();
    }

    public static <T> JSONObject modelToJsonObject(Model model) {
        JSONObject jobj = new JSONObject();

        Class<? extends Model> clazz = model.getClass();
        if (clazz == null)
            return jobj;

        // Only public fields are returned, matching the reader, so private state such as
        // CacheList's key is never written.
        Field[] fields = clazz.getFields();
        if (fields == null)
            return jobj;

        for (Field field : fields) {
            int modifier = field.getModifiers();
            if (Modifier.isPublic(modifier) && Modifier.isStatic(modifier) == false && Modifier.isTransient(modifier) == false) {
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                try {
                    // Null fields are left out entirely. Primitive fields are boxed and never
                    // null, so they are always written.
                    if (field.get(model) != null) {
                        if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                            jobj.put(fieldName, field.get(model));

                        } else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                            jobj.put(fieldName, field.get(model));

                        } else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                            jobj.put(fieldName, field.get(model));

                        } else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                            jobj.put(fieldName, field.get(model));

                        } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                            jobj.put(fieldName, field.get(model));

                        } else if (fieldType.equals(Date.class)) {
                            // Written as epoch milliseconds, the form the reader expects.
                            jobj.put(fieldName, Date.class.cast(field.get(model)).getTime());

                        } else if (fieldType.equals(String.class)) {
                            jobj.put(fieldName, String.class.cast(field.get(model)));

                        } else if (fieldType.equals(Uri.class)) {
                            jobj.put(fieldName, Uri.class.cast(field.get(model)).toString());

                        } else if (Model.class.isAssignableFrom(fieldType)) {
                            if (JsonStringModel.class.isAssignableFrom(fieldType)) {
                                // Written as toString text, which for a Model is its own JSON, so
                                // the reader can parse it back with modelFromJsonString.
                                jobj.put(fieldName, field.get(model).toString());

                            } else {
                                jobj.put(fieldName, Model.modelToJsonObject((Model) field.get(model)));
                            }

                        } else if (List.class.isAssignableFrom(fieldType)) {
                            // Written as a real JSON array. The reader also accepts this, because
                            // it takes the array's text and parses it again.
                            jobj.put(fieldName, Model.listToJsonArray((List<?>) field.get(model)));

                        } else if (fieldType.equals(JSONMap.class)) {
                            jobj.put(fieldName, Model.mapToJsonObject((JSONMap<?>) field.get(model)));

                        } else if (fieldType.isEnum()) {
                            jobj.put(fieldName, field.get(model).toString());

                        } else {
                            // Unsupported field types throw inside the try and are silently
                            // dropped from the output.
                            throw new Exception("Unsupported type: " + fieldType.getName());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return jobj;
    }


    /**
     * The map must not be null. Null keys or values are skipped, and an entry that fails prints a
     * stack trace and is left out.
     */
    public static <T> JSONObject mapToJsonObject(JSONMap<T> map) {
        JSONObject jobj = new JSONObject();

        for (Map.Entry<String, T> entry : map.entrySet()) {
            String key = entry.getKey();
            T value = entry.getValue();
            if (key == null || value == null) {
                continue;

            } else {
                @SuppressWarnings("unchecked")
                Class<T> clazz = (Class<T>) value.getClass();
                try {
                    if (clazz.equals(Long.class) || clazz.equals(long.class)) {
                        jobj.put(key, (Long) value);

                    } else if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
                        jobj.put(key, (Integer) value);

                    } else if (clazz.equals(Boolean.class) || clazz.equals(boolean.class)) {
                        jobj.put(key, (Boolean) value);

                    } else if (clazz.equals(Float.class) || clazz.equals(float.class)) {
                        jobj.put(key, (Float) value);

                    } else if (clazz.equals(Double.class) || clazz.equals(double.class)) {
                        jobj.put(key, (Double) value);

                    } else if (clazz.equals(Date.class)) {
                        jobj.put(key, Date.class.cast(value).getTime());

                    } else if (clazz.equals(String.class)) {
                        jobj.put(key, (String) value);

                    } else if (Uri.class.isAssignableFrom(clazz)) {
                        jobj.put(key, Uri.class.cast(value));

                    } else if (Model.class.isAssignableFrom(clazz)) {
                        // Nested models are written as objects, which mapFromJsonObject reads back
                        // through modelFromJsonObject.
                        jobj.put(key, Model.modelToJsonObject((Model) value));

                    } else if (clazz.isEnum()) {
                        jobj.put(key, value.toString());

                    } else {
                        throw new Exception("Unsupported type: " + clazz.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jobj;
    }

    /**
     * Returns an empty array for a null or empty list.
     */
    public static <T> JSONArray listToJsonArray(List<T> list) {
        JSONArray jArray = new JSONArray();
        if (CollectionUtils.isEmpty(list)) {
            return jArray;

        } else {

            // The element type is taken from the first element only, so that element must be
            // non-null. Later elements of another type fail their cast, print a stack trace and
            // are skipped. For example, [1, 2L] as Integer keeps only 1.
            Class<?> clazz = list.get(0).getClass();
            for (T value : list) {
                try {
                    if (clazz.equals(Long.class) || clazz.equals(long.class)) {
                        jArray.put(Long.class.cast(value));

                    } else if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
                        jArray.put(Integer.class.cast(value));

                    } else if (clazz.equals(Boolean.class) || clazz.equals(boolean.class)) {
                        jArray.put(Boolean.class.cast(value));

                    } else if (clazz.equals(Float.class) || clazz.equals(float.class)) {
                        jArray.put(Float.class.cast(value));

                    } else if (clazz.equals(Double.class) || clazz.equals(double.class)) {
                        jArray.put(Double.class.cast(value));

                    } else if (clazz.equals(Date.class)) {
                        jArray.put(Date.class.cast(value).getTime());

                    } else if (clazz.equals(String.class)) {
                        jArray.put(String.class.cast(value));

                    } else if (Uri.class.isAssignableFrom(clazz)) {
                        jArray.put(Uri.class.cast(value));

                    } else if (Model.class.isAssignableFrom(clazz)) {
                        jArray.put(Model.modelToJsonObject((Model) value));

                    } else if (List.class.isAssignableFrom(clazz)) {
                        // Nested lists recurse, each taking its own type from its own first
                        // element.
                        jArray.put(Model.listToJsonArray((List<?>) value));

                    } else if (clazz.isEnum()) {
                        jArray.put(value.toString());

                    } else {
                        // The value is appended before the throw, so unsupported elements still
                        // appear in the array and the exception only prints a trace.
                        jArray.put(value);
                        throw new Exception("Unsupported type: " + clazz.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jArray;
    }

    /**
     * Always null here. It is public and non-final, so subclasses can override it.
     */
    public Long getId() {
        return null;
    }

    @Override
    public String toString() {
        // Returns the JSON text of the public fields. JSONMap and CacheList.toCache depend on this
        // to produce their stored text.
        return Model.modelToJsonString(this);
    }

    public static class Size extends Model {
        /**
         * These are boxed, so an unset width or height stays null and is left out when written.
         */
        public Integer width, height;
    }

}
