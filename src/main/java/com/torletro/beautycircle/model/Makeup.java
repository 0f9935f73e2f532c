/*
 * Makeup definitions parsed through ModelX. There are nine effect categories, each sharing
 * MakeupBase's lists of colors, palettes and patterns, plus presets that combine localized names,
 * descriptions and look categories with effects. Localized holds one ValueElement per locale code
 * field and backs Description, Name and Look_category. getMakeupList gathers the category fields
 * that are set into one list in a fixed order.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.ModelX;

import java.util.ArrayList;

public class Makeup extends ModelX {
    public Eye_shadow eye_shadow;
    public Eye_line eye_line;
    public Eye_lash eye_lash;
    public Lipstick lipstick;
    public Blush blush;
    public Eye_brow eye_brow;
    public Face_art face_art;

    public Skin_toner skin_toner;
    public Mustache mustache;

    public ArrayList<Preset> presets;

    /**
     * None of the nine category subclasses below adds a field, so each holds only these three
     * lists.
     */
    public static class MakeupBase extends ModelX {
        public ArrayList<Color> colors;
        public ArrayList<Palette> palettes;
        public ArrayList<Pattern> patterns;
    }

    public static class Eye_shadow extends MakeupBase {
    }

    public static class Eye_line extends MakeupBase {
    }

    public static class Eye_lash extends MakeupBase {
    }

    public static class Lipstick extends MakeupBase {
    }

    public static class Blush extends MakeupBase {
    }

    public static class Eye_brow extends MakeupBase {
    }

    public static class Face_art extends MakeupBase {
    }

    public static class Skin_toner extends MakeupBase {
    }

    public static class Mustache extends MakeupBase {
    }

    /**
     * Most scalar values of a preset are single Attributes, while effects and look categories are
     * lists.
     */
    public static class Preset extends ModelX {
        public Description description;
        public ArrayList<Effect> effects;
        public Attribute guid;
        public ArrayList<Look_category> look_categories;
        public Attribute look_type;
        public Name name;
        public Attribute supported_mode;
        public Attribute thumbnail;
    }

    /**
     * One ValueElement per locale code field; a locale missing from the data stays null.
     */
    public static class Localized extends ModelX {
        public ValueElement chs;
        public ValueElement cht;
        public ValueElement def;
        public ValueElement deu;
        public ValueElement enu;
        public ValueElement esp;
        public ValueElement fra;
        public ValueElement idn;
        public ValueElement ita;
        public ValueElement jpn;
        public ValueElement kor;
        public ValueElement mys;
        public ValueElement nld;
        public ValueElement prt;
        public ValueElement rus;
        public ValueElement tha;
        public ValueElement tur;
    }

    public static class Description extends Localized {
    }

    public static class Name extends Localized {
    }

    public static class Look_category extends Localized {
    }

    /**
     * Each of effect_type, hidden_intensity, palette_guid and pattern_guid is a single
     * ValueElement, while colors and their intensities are lists.
     */
    public static class Effect extends ModelX {
        public ArrayList<Color_intensity> color_intensities;
        public ArrayList<Color> colors;
        public ValueElement effect_type;
        public ValueElement hidden_intensity;
        public ValueElement palette_guid;
        public ValueElement pattern_guid;
    }

    /**
     * Color and Color_intensity add nothing to ValueElement.
     */
    public static class Color extends ValueElement {
    }

    public static class Color_intensity extends ValueElement {
    }

    public static class Pattern extends ModelX {
        public Attribute guid;
        public ArrayList<Mask> pattern_mask;
        public Attribute thumbnail;

        /**
         * Every mask value is an Attribute, and a Pattern may hold several masks in pattern_mask.
         */
        public static class Mask extends ModelX {
            public Attribute basicbrowhead;
            public Attribute basicbrowtail;
            public Attribute basicbrowtop;
            public Attribute basiceyehead;
            public Attribute basiceyetail;
            public Attribute basiceyetop;
            public Attribute browhead;
            public Attribute browtail;
            public Attribute browtop;
            public Attribute eyebottom;
            public Attribute eyeleft;
            public Attribute eyeright;
            public Attribute eyetop;
            public Attribute modelanchorlefttop;
            public Attribute position;

            public Attribute shapesrc;
            public Attribute src;
        }
    }

    public static class Palette extends ModelX {
        public Attribute guid;
        public ArrayList<Color> colors;
        public ArrayList<Pattern_guid> patterns;

        /**
         * A ValueElement with an extra color_intensities Attribute.
         */
        public static class Pattern_guid extends ValueElement {
            public Attribute color_intensities;
        }
    }

    /**
     * Checks the nine category fields in a fixed order and adds each one that is not null,
     * returning a new list of zero to nine entries. For example, if only lipstick and mustache are
     * set, the result is [lipstick, mustache]. A category field added to the class appears here
     * only if it is also added to this method.
     */
    public ArrayList<MakeupBase> getMakeupList() {
        ArrayList<MakeupBase> list = new ArrayList<MakeupBase>();
        if (eye_shadow != null) {
            list.add(eye_shadow);
        }
        if (eye_line != null) {
            list.add(eye_line);
        }
        if (eye_lash != null) {
            list.add(eye_lash);
        }
        if (lipstick != null) {
            list.add(lipstick);
        }
        if (blush != null) {
            list.add(blush);
        }
        if (eye_brow != null) {
            list.add(eye_brow);
        }
        if (face_art != null) {
            list.add(face_art);
        }
        if (skin_toner != null) {
            list.add(skin_toner);
        }
        if (mustache != null) {
            list.add(mustache);
        }

        return list;
    }
}
