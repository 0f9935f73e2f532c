/*
 * Models one EffectInfo row and two JSON values stored inside it. A LookEffect is built through
 * its Builder, which requires the guid, look guid, pattern guid and effect type up front and sets
 * the color group and color count together. toContentValues and fromCursor map the same ten
 * columns both ways. Intensity and PaletteInfo each build a JSONObject through toJson, with the
 * keys that getIntensity and getPaletteInfo describe for the stored strings.
 */
package com.renvivel.ycf.funcamdatabase.look;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of EffectInfo: one effect of a look, with its pattern, palette (color group and count),
 * intensity JSON (Intensity), list order, palette JSON (ExtraData, PaletteInfo) and style (Ext_1).
 */
public final class LookEffect {
    /**
     * Table name that EffectDao uses for its insert, query and delete calls.
     */
    public static final String TABLE = "EffectInfo";

    private final String guid;
    /**
     * Written to PresetGUID; EffectDao.listByLook selects a look's effects by this value.
     */
    private final String lookGuid;
    private final String patternGuid;
    /**
     * Written to EffectType, which EffectDao.listByType filters on.
     */
    private final String effectType;
    private final String colorGroupId;
    /**
     * Kept as text even though it holds a count; ColorCount receives the string exactly as given.
     */
    private final String colorCount;
    private final String intensity;
    /**
     * Also text, written to ListOrder. EffectDao sorts by _id, not by this value.
     */
    private final String order;
    private final String paletteInfo;
    private final String styleGuid;

    /**
     * Copies every builder field, so builder changes made after build do not affect a built
     * effect.
     */
    private LookEffect(Builder builder) {
        guid = builder.guid;
        lookGuid = builder.lookGuid;
        patternGuid = builder.patternGuid;
        effectType = builder.effectType;
        colorGroupId = builder.colorGroupId;
        colorCount = builder.colorCount;
        intensity = builder.intensity;
        order = builder.order;
        paletteInfo = builder.paletteInfo;
        styleGuid = builder.styleGuid;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    public String getPatternGuid() {
        return patternGuid;
    }

    public String getEffectType() {
        return effectType;
    }

    public String getColorGroupId() {
        return colorGroupId;
    }

    /** The intensity JSON (intensity, hidden_intensity, radius). */
    public String getIntensity() {
        return intensity;
    }

    /** The palette JSON (palette_guid, version). */
    public String getPaletteInfo() {
        return paletteInfo;
    }

    public String getStyleGuid() {
        return styleGuid;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("PresetGUID", lookGuid);
        values.put("PatternGUID", patternGuid);
        values.put("EffectType", effectType);
        values.put("ColorCount", colorCount);
        values.put("ColorSetGUID", colorGroupId);
        values.put("Intensity", intensity);
        values.put("ListOrder", order);
        values.put("ExtraData", paletteInfo);
        values.put("Ext_1", styleGuid);
        return values;
    }

    /**
     * Reads each column by name and throws IllegalArgumentException if one is missing. It rebuilds
     * the effect through the Builder, so the four required values come first and ColorSetGUID and
     * ColorCount are set in one palette call.
     */
    public static LookEffect fromCursor(Cursor cursor) {
        return new Builder(cursor.getString(cursor.getColumnIndexOrThrow("GUID")),
                cursor.getString(cursor.getColumnIndexOrThrow("PresetGUID")),
                cursor.getString(cursor.getColumnIndexOrThrow("PatternGUID")),
                cursor.getString(cursor.getColumnIndexOrThrow("EffectType")))
                .palette(cursor.getString(cursor.getColumnIndexOrThrow("ColorSetGUID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ColorCount")))
                .intensity(cursor.getString(cursor.getColumnIndexOrThrow("Intensity")))
                .order(cursor.getString(cursor.getColumnIndexOrThrow("ListOrder")))
                .paletteInfo(cursor.getString(cursor.getColumnIndexOrThrow("ExtraData")))
                .style(cursor.getString(cursor.getColumnIndexOrThrow("Ext_1")))
                .build();
    }

    /**
     * Optional fields that are never set stay null, and toContentValues then writes them as SQL
     * NULL.
     */
    public static final class Builder {
        private final String guid;
        private final String lookGuid;
        private final String patternGuid;
        private final String effectType;
        private String colorGroupId;
        private String colorCount;
        private String intensity;
        private String order;
        private String paletteInfo;
        private String styleGuid;

        public Builder(String guid, String lookGuid, String patternGuid, String effectType) {
            this.guid = guid;
            this.lookGuid = lookGuid;
            this.patternGuid = patternGuid;
            this.effectType = effectType;
        }

        /**
         * Sets the color group and the count in one call, so this builder gives both or neither; a
         * second call replaces both.
         */
        public Builder palette(String colorGroupId, String colorCount) {
            this.colorGroupId = colorGroupId;
            this.colorCount = colorCount;
            return this;
        }

        public Builder intensity(String intensity) {
            this.intensity = intensity;
            return this;
        }

        public Builder order(String order) {
            this.order = order;
            return this;
        }

        public Builder paletteInfo(String paletteInfo) {
            this.paletteInfo = paletteInfo;
            return this;
        }

        public Builder style(String styleGuid) {
            this.styleGuid = styleGuid;
            return this;
        }

        public LookEffect build() {
            return new LookEffect(this);
        }
    }

    /** The intensity JSON of an effect. */
    public static final class Intensity {
        /**
         * All three values are whole numbers. A value left unset in the builder stays 0 and is
         * written as 0 rather than omitted from the JSON.
         */
        private final int intensity;
        private final int hiddenIntensity;
        private final int radius;

        private Intensity(Builder builder) {
            intensity = builder.intensity;
            hiddenIntensity = builder.hiddenIntensity;
            radius = builder.radius;
        }

        /**
         * Builds a new object on each call; for example, intensity 60, hidden 0 and radius 5 give
         * the keys intensity 60, hidden_intensity 0 and radius 5. put with a non-null key and an
         * int value does not throw, so the catch turns that unreachable case into an
         * AssertionError.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("intensity", intensity);
                json.put("hidden_intensity", hiddenIntensity);
                json.put("radius", radius);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return json;
        }

        public static final class Builder {
            private int intensity;
            private int hiddenIntensity;
            private int radius;

            public Builder intensity(int intensity) {
                this.intensity = intensity;
                return this;
            }

            public Builder hiddenIntensity(int hiddenIntensity) {
                this.hiddenIntensity = hiddenIntensity;
                return this;
            }

            public Builder radius(int radius) {
                this.radius = radius;
                return this;
            }

            public Intensity build() {
                return new Intensity(this);
            }
        }
    }

    /** The palette JSON of an effect: which palette, of which template version. */
    public static final class PaletteInfo {
        private final String paletteGuid;
        private final float version;

        private PaletteInfo(Builder builder) {
            paletteGuid = builder.paletteGuid;
            version = builder.version;
        }

        /**
         * A null palette guid is written as an empty string so the key is always present;
         * JSONObject.put with a null value would remove the key instead.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("palette_guid", paletteGuid != null ? paletteGuid : "");
                // The float is widened to double, which keeps its binary value: 1.1f is written as
                // about 1.100000023841858, not 1.1. An unset version is written as 0.0. A NaN or
                // infinite version makes put throw, and the catch turns that into an
                // AssertionError.
                json.put("version", (double) version);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return json;
        }

        public static final class Builder {
            private String paletteGuid;
            private float version;

            public Builder paletteGuid(String paletteGuid) {
                this.paletteGuid = paletteGuid;
                return this;
            }

            public Builder version(float version) {
                this.version = version;
                return this;
            }

            public PaletteInfo build() {
                return new PaletteInfo(this);
            }
        }
    }
}
