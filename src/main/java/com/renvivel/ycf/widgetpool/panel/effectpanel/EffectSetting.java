/*
 * Describes a preset record as public fields of ModelX element and attribute types, with the root
 * element named preset. Only GUID and SmartFocusMode do work of their own: each cleans its raw
 * string before passing it on.
 */
package com.renvivel.ycf.widgetpool.panel.effectpanel;

import com.renvivel.model.ModelX;

@ModelX.Element(name = "preset")
public class EffectSetting extends ModelX {
    //<editor-fold desc="Child classes(static) of EffectSetting">

    /**
     * ex: "{9100374-829b-44dd-aae6-f992d3ed38a4}"
     */
    public static class GUID extends ValueElement
    {
        public GUID() {}
        public GUID(String s) {
            // Strips braces and whitespace, and also plus signs, since they sit in the same
            // character class; { ab-cd } becomes ab-cd.
            super(s.replaceAll("[{}\\s+]", ""));
        }
    }

    public static class Mode extends ModelX
    {
        public Attribute capture;
        public Attribute edit;
        public Attribute live;
    }

    public static class EffectName extends ModelX
    {
        public Attribute def;
        public Attribute enu;
        public Attribute kor;
        public Attribute cht;
        public Attribute chs;
        public Attribute trk;
        public Attribute fra;
        public Attribute deu;
        public Attribute ind;
        public Attribute ita;
        public Attribute jpn;
        public Attribute esp;
        public Attribute rus;
        public Attribute nld; // Dutch
        public Attribute ptb; // Portuguese, Brazil
        public Attribute ptg;// Portuguese, Portugal
        public Attribute tha; // Thai
        public Attribute plk; // Polish
        public Attribute msl; // Malay
    }

    public static class EffectMode extends ValueElement
    {
        public EffectMode() {
            super();
        }
        public EffectMode(String s) {
            super(s);
        }
    }

    public static class FilterType extends ValueElement
    {
        public FilterType() {
            super();
        }

        public FilterType(String s) {
            super(s);
        }
    }

    public static class CLAphroditeColorFilter extends ModelX
    {
        @Element(name = "EffectMode")
        public EffectMode effectMode;
        @Element(name = "FilterType")
        public FilterType filterType;
    }

    /**
     * Each flag defaults to true, and the no-argument constructor keeps all three true.
     */
    public static class SmartFocusMode extends ValueElement {
        public boolean all = true;
        public boolean foreground = true;
        public boolean background = true;

        public SmartFocusMode() { }

        public SmartFocusMode(String str) {
            super(str);
            all = true;
            foreground = true;
            background = true;
            //example: "( 1, 1, 1 )"
            String[] smartFocusModes = str.replaceAll("[\\(\\)\\s]", "").split(",");

            if (smartFocusModes.length > 0) {
                // Any positive number means true, and zero or a negative number means false. A
                // part that is not an integer, including an empty one, makes Integer.valueOf throw
                // NumberFormatException.
                all = Integer.valueOf(smartFocusModes[0]) > 0 ? true : false;
            }
            if (smartFocusModes.length > 1) {
                foreground = Integer.valueOf(smartFocusModes[1]) > 0 ? true : false;
            }
            if (smartFocusModes.length > 2) {
                background = Integer.valueOf(smartFocusModes[2]) > 0 ? true : false;
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Properties of EffectSetting instance members">
    public Attribute version;
    public GUID guid;
    public Attribute type;
    public Attribute preset_type;
    public Attribute creator;
    public Attribute application_name;
    public Attribute beauty_filter;
    public SmartFocusMode smart_focus_mode;
    public EffectName name;
    public Mode mode;
    public Body body;

    //</editor-fold>

    public static class Body extends ModelX {
        @Element(name = "CLAphroditeColorFilter")
        public CLAphroditeColorFilter aphroditeColorFilter;
    }

}
