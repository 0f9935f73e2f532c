/*
 * Holds one text in several locales, stored under the enum names from
 * UIDataType.LocaleEnum.localeMap, plus a fallback under "def". It is filled from a JSON object
 * keyed by those names, and toJson writes every known code back, using "" for absent ones. Because
 * putting an empty value removes the key, a round trip keeps only non-empty texts.
 * getLocalizedString resolves the device's default locale by trying language_country, then
 * language, then the "cht" entry for Chinese, and finally the default.
 */
package com.renvivel.ycf.funcamdatabase;

import android.text.TextUtils;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class LocalizedString {

    /**
     * Maps lookup keys as used by resolveLocale (language, or language_country) to the enum name
     * that serves as storage key and JSON field. It is built once and read-only.
     */
    private static final Map<String, String> localeCodes = buildLocaleCodes();

    // Putting an empty value removes the key instead of storing it.
    private final Map<String, String> values = new HashMap<String, String>() {
        @Override
        public String put(String key, String value) {
            return TextUtils.isEmpty(value) ? remove(key) : super.put(key, value);
        }
    };

    public LocalizedString() {
    }

    public LocalizedString(String json) {
        // Null or empty json leaves the object empty, so getDefault returns null.
        if(!TextUtils.isEmpty(json)){
            loadJson(json);
        }
    }

    /**
     * optString gives "" for a missing field, and the map's put turns that into a removal, so
     * absent locales are not stored. A parse error is logged together with the raw text and keeps
     * whatever was stored before the failure.
     */
    private void loadJson(String json) {
        try {
            JSONObject j = new JSONObject(json);
            for (Map.Entry<String, String> entry : localeCodes.entrySet()) {
                putValue(entry.getValue(), j.optString(entry.getValue()));
            }
            setDefault(j.optString("def"));
        } catch (Throwable e) {
            Log.d("LocalizedString", "[fromJSON]", e);
            Log.e("LocalizedString", json);
        }
    }

    public String getLocalizedString() {
        return resolveLocale(Locale.getDefault());
    }

    /**
     * Example: language "fr" with country "CA" tries key "fr_CA", then "fr"; a key only matches if
     * localeCodes knows it and a text is stored for it. Returns null when nothing matches and no
     * default is set.
     */
    private String resolveLocale(Locale locale) {
        final String language = locale.getLanguage();
        String value = lookupValue(language + '_' + locale.getCountry());
        if (value != null) {
            return value;
        }
        value = lookupValue(language);
        if (value != null) {
            return value;
        }
        if ("zh".equals(language)) {
            value = getValue("cht");
            if (value != null) {
                return value;
            }
        }
        return getDefault();
    }

    /**
     * Two steps: the lookup key goes to its enum name, then to the stored text. An unknown key
     * gives null.
     */
    private String lookupValue(String key) {
        final String code = localeCodes.get(key);
        return code != null ? getValue(code) : null;
    }

    private static Map<String, String> buildLocaleCodes() {
        Map<String, String> codes = new HashMap<>();
        for (Map.Entry<String, UIDataType.LocaleEnum> entry : UIDataType.LocaleEnum.localeMap.entrySet()) {
            codes.put(entry.getKey(), entry.getValue().name());
        }
        return Collections.unmodifiableMap(codes);
    }

    private String putValue(String locale, String value) {
        return values.put(locale, value);
    }

    private String getValue(String locale) {
        return values.get(locale);
    }

    /**
     * Errors are only logged, so the returned object may be partly filled.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : localeCodes.entrySet()) {
                String string = getValue(entry.getValue());
                json.put(entry.getValue(), string != null ? string : "");
            }
            String string = getValue("def");
            json.put("def", string != null ? string : "");
        } catch (Throwable e) {
            Log.d("LocalizedString", "[toJSON]", e);
        }
        return json;
    }

    public void setDefault(String string) {
        values.put("def", string);
    }

    public String getDefault() {
        return values.get("def");
    }

}
