/*
 * Holds the data model for face presets. A preset (FaceTemplate) carries a GUID, a thumbnail, a
 * set of localized names and a list of per-panel settings. Each panel setting holds a list of
 * colors with intensities, an overall level and a skin tone setting. ColorEntry stores a packed
 * ARGB int and derives its red, green and blue channels from it when constructed; equality and
 * hashing use only the packed color. PanelSetting's copy constructor duplicates every color entry
 * and the skin tone, so a copy can be edited without touching its source. Display names are
 * resolved against the default locale and fall back to the default name.
 */
package com.renvivel.ycf.widgetpool.panel.bestfacepanel;

import android.graphics.Color;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.panel.generalbeautifierpanel.GeneralBeautifierPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BestFaceDataCenter {

    /**
     * Where a preset came from; BestFaceItem.ItemData carries one of these values next to the
     * preset it shows.
     */
    public enum SourceType {
        DEFAULT,
        DOWNLOAD,
        CUSTOM,
        SKU
    }

    /**
     * One color of a panel setting, with its own intensity, a label and two extra integers. Red,
     * green and blue are always derived from color by splitChannels and have no setters of their
     * own.
     */
    public static class ColorEntry {

        static class ExtraValues {
            int extraA = 0;
            int extraB = 0;
        }
        private int intensity = 0;
        private int color;
        private Integer red, green, blue;
        private String label;
        private ExtraValues extra = new ExtraValues();

        /**
         * Delegates to copy(), so the result gets its own ExtraValues holder and freshly computed
         * channels instead of sharing fields with this entry.
         */
        @Override
        public Object clone() {
            return copy();
        }

        public Integer getRed() {
            return red;
        }

        public Integer getGreen() {
            return green;
        }

        public Integer getBlue() {
            return blue;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getColor() {
            return color;
        }

        public int getExtraA() { return extra.extraA; }

        public int getExtraB() { return extra.extraB; }

        public String getLabel() {
            return label;
        }

        /**
         * Intensity starts at 0, the label at null and both extras at 0; only the channels are
         * derived. Example: 0xFF336699 gives red 0x33 (51), green 0x66 (102) and blue 0x99 (153).
         */
        public ColorEntry(int color) {
            this.color = color;
            splitChannels(color);
        }

        /**
         * A null source yields color 0, so all three channels become 0 and the label stays null.
         * Channels are recomputed from the copied color rather than read from the source.
         */
        public ColorEntry(ColorEntry entry) {
            this.intensity = entry == null ? 0 : entry.getIntensity();
            this.color = entry == null ? 0 : entry.getColor();
            this.label = entry == null ? null : entry.getLabel();
            this.extra.extraA = entry == null ? 0 : entry.getExtraA();
            this.extra.extraB = entry == null ? 0 : entry.getExtraB();
            splitChannels(color);
        }

        private void splitChannels(int color) {
            // split the color into R / G / B channels
            Integer r = Color.red(color);
            Integer g = Color.green(color);
            Integer b = Color.blue(color);
            // Any channel outside 0..255 is stored as 0 rather than clamped to 255.
            this.red = (r > -1 && r < 256) ? r : 0;
            this.green = (g > -1 && g < 256) ? g : 0;
            this.blue = (b > -1 && b < 256) ? b : 0;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        /**
         * Prints all eight hex digits, alpha first, in upper case. Example: 0xFF336699 gives
         * "FF336699". Negative ints still print as eight digits because %X formats an int in two's
         * complement.
         */
        public String getHexColor() {
            return String.format("%08X", this.color & 0xFFFFFFFF);
        }

        /**
         * Entries are equal when their packed colors match, whatever their intensity, label or
         * extras. A null argument fails the instanceof test and yields false.
         */
        @Override
        public boolean equals(Object obj) {
            boolean ret = true;
            // Check for reference equality.
            if (obj != this) {
                if (!(obj instanceof ColorEntry) ||
                        this.color != ((ColorEntry) obj).getColor()) {
                    ret = false;
                }
            }
            return ret;
        }

        @Override
        public int hashCode() {
            // Uses the packed color, which keeps hashing consistent with equals.
            return this.color;
        }

        public ColorEntry copy() {
            return new ColorEntry(this);
        }
    }

    /**
     * One preset. An index of -1 means no index has been assigned. The constructor is
     * package-private, so only code in this package can create instances.
     */
    public static class FaceTemplate {
        public int index = -1;
        public String guid;
        public String thumbnail;
        private float version;

        public List<PanelSetting> effects;
        public LocalizedName names;

        FaceTemplate() {
        }

        /**
         * Maps -1 to the empty string and any other value to its decimal text; for example, 3
         * gives "3".
         */
        public String getIndexString() {
            return this.index == -1 ? "" : this.index + "";
        }

        public boolean hasIndex() {
            // True for every index except -1, since only -1 produces the empty string.
            return !this.getIndexString().equals("");
        }

        /**
         * The preset whose GUID matches the original-preset name gets the shared "original" string
         * resource. Every other preset goes through the locale lookup on names.
         */
        public String getDisplayName() {
            if (guid != null && guid.equals(BestFacePresetManager.originalPresetName)) {
                return Globals.getInstance().getResources().getString(R.string.common_original);
            }
            return LocalizedName.getLocalizedName(names);
        }

        /**
         * Builds a multi-line dump for logging. It iterates effects directly, so effects must not
         * be null. Each color is printed as "FF" followed by its RGB channels, so the stored alpha
         * is not shown.
         */
        @Override
        public String toString() {
            String info = "GUID: " + guid + " thumbnail: " + thumbnail + " version: " + version + "\n";
            for (PanelSetting effect : effects) {
                info += "effetType: " + effect.getPanel().name() + "\n";
                for (ColorEntry color : effect.colors) {
                    info += "color: " + String.format("FF%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue()) + " intensity: " + color.getIntensity() + "\n";
                }
                // The level line is added only when the level is positive; the default -1 and 0
                // are left out.
                if (effect.level > 0) {
                    info += "intensity: " + effect.level + "\n";
                }
                info += "\n";
            }
            return info;
        }
    }

    /**
     * Settings for one editing panel inside a preset: its color list, a level that defaults to -1,
     * and a skin tone setting.
     */
    public static class PanelSetting {
        private int level = -1;

        private StatusManager.Panel panel;
        private List<ColorEntry> colors;
        private SkinToneSetting skinTone;

        /**
         * The colors list is kept as passed, so later changes to the caller's list show up here.
         * The skin tone is copied, so a null skinTone argument fails inside the SkinToneSetting
         * copy constructor.
         */
        public PanelSetting(StatusManager.Panel panel, List<ColorEntry> colors, int faceBrightness, SkinToneSetting skinTone) {
            this.panel = panel;
            this.colors = colors;
            this.level = faceBrightness;
            this.skinTone = new SkinToneSetting(skinTone);
        }

        /**
         * Deep copy: each ColorEntry is duplicated and the skin tone is copied. A null color list
         * in the source stays null in the copy.
         */
        public PanelSetting(PanelSetting setting) {
            this.panel = setting.panel;
            if (setting.colors != null) {
                this.colors = new ArrayList<ColorEntry>();
                for (ColorEntry e : setting.colors) {
                    this.colors.add(new ColorEntry(e));
                }
            }
            this.level = setting.level;
            this.skinTone = new SkinToneSetting(setting.skinTone);
        }

        public StatusManager.Panel getPanel() {
            return this.panel;
        }

        public GeneralBeautifierPanel.SkinToneMode getSkinToneMode() {
            return this.skinTone == null ? null : this.skinTone.mode;
        }

        /**
         * Throws when colors is null, which the copy constructor keeps for a source whose list was
         * null.
         */
        public int getColorCount() {
            return colors.size();
        }

        public List<ColorEntry> getColors() {
            return colors;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int intensity) {
            this.level = intensity;
        }

        /**
         * A missing skin tone counts as not applied, and getSkinToneName then returns
         * DEFAULT_NAME.
         */
        public boolean isSkinToneApplied() {
            return this.skinTone == null ? false : this.skinTone.enabled;
        }

        public String getSkinToneName() {
            return this.skinTone == null ? SkinToneSetting.DEFAULT_NAME : this.skinTone.name;
        }

        /**
         * strength starts at the preset manager's default scale. It is package-private, so only
         * code in this package can read or change it.
         */
        public static class SkinToneSetting {
            public static String DEFAULT_NAME = "";
            public GeneralBeautifierPanel.SkinToneMode mode;
            public boolean enabled;
            public String name = DEFAULT_NAME;
            float strength = BestFacePresetManager.defaultScale;

            public SkinToneSetting() {
            }

            public SkinToneSetting(SkinToneSetting setting) {
                this.mode = setting.mode;
                this.enabled = setting.enabled;
                this.strength = setting.strength;
                this.name = setting.name;
            }
        }
    }

    /**
     * Names of a preset per language. nameDefault is the fallback when no name matches the current
     * locale.
     */
    public static class LocalizedName {
        String nameDefault;
        String nameEn;
        String nameZhTw;
        String nameZhCn;
        String nameJa;
        String nameKo;
        String nameDe;
        String nameEs;
        String nameFr;
        String nameIt;
        String namePl;
        String namePtPt;
        String namePtBr;
        String nameRu;
        String nameNl;
        String nameTr;
        String nameTh;
        String nameIn;
        String nameMs;

        /**
         * The language checks are not exclusive: each matching branch overwrites displayName, so
         * the last matching non-null name wins. An empty result falls back to nameDefault, which
         * may itself be null.
         */
        public static String getLocalizedName(LocalizedName names) {
            // Get current language
            String fullLang = Locale.getDefault().getLanguage();
            // lang is the part of the language code before the first underscore, so "en" stays
            // "en".
            String lang = fullLang.split("_")[0];
            String displayName = "";

            if (lang.equals("en")) {
                if(names.nameEn != null) {
                    displayName = names.nameEn;
                }
            }
            if (fullLang.equals("zh_TW")) {
                if(names.nameZhTw != null) {
                    displayName = names.nameZhTw;
                }
            }
            if (fullLang.equals("zh_CN")) {
                if(names.nameZhCn != null) {
                    displayName = names.nameZhCn;
                }
            }
            // For Chinese, the country CN picks the simplified name when it is present. Any other
            // country, or a missing simplified name, tries the traditional name instead.
            if (lang.equals("zh")) {
                if (Locale.getDefault().getCountry().equals("CN") && names.nameZhCn != null) {
                    displayName = names.nameZhCn;
                } else {
                    if(names.nameZhTw != null) {
                        displayName = names.nameZhTw;
                    }
                }
            }
            if (lang.equals("ja")) {
                if(names.nameJa != null) {
                    displayName = names.nameJa;
                }
            }
            if (lang.equals("ko")) {
                if(names.nameKo != null) {
                    displayName = names.nameKo;
                }
            }
            if (lang.equals("de")) {
                if(names.nameDe != null) {
                    displayName = names.nameDe;
                }
            }
            if (lang.equals("es")) {
                if(names.nameEs != null) {
                    displayName = names.nameEs;
                }
            }
            if (lang.equals("fr")) {
                if(names.nameFr != null) {
                    displayName = names.nameFr;
                }
            }
            if (lang.equals("it")) {
                if(names.nameIt != null) {
                    displayName = names.nameIt;
                }
            }
            if (lang.equals("pl")) {

                if(names.namePl != null) {
                    displayName = names.namePl;
                }
            }
            if (fullLang.equals("pt_BR")) {
                if(names.namePtBr != null) {
                    displayName = names.namePtBr;
                }
            }
            // Portuguese with the country PT picks the European name. The branch below picks the
            // Brazilian name when the country is BR.
            if(lang.equals("pt") && Locale.getDefault().getCountry().equals("PT")){
                if(names.namePtPt != null) {
                    displayName = names.namePtPt;
                }
            }
            if (lang.equals("pt")) {
                String country = Locale.getDefault().getCountry();
                if(country != null) {
                    if (country.equals("BR")) {
                        if(names.namePtBr != null) {
                            displayName = names.namePtBr;
                        }
                    }
                }
            }
            if (lang.equals("ru")) {
                if(names.nameRu != null) {
                    displayName = names.nameRu;
                }
            }
            if (lang.equals("ru")) {
                if(names.nameRu != null) {
                    displayName = names.nameRu;
                }
            }
            if (lang.equals("nl")) {
                if(names.nameNl != null) {
                    displayName = names.nameNl;
                }
            }
            if (lang.equals("tr")) {
                if(names.nameTr != null) {
                    displayName = names.nameTr;
                }
            }
            if (lang.equals("th")) {
                if(names.nameTh != null) {
                    displayName = names.nameTh;
                }
            }
            if (lang.equals("in")) {
                if(names.nameIn != null) {
                    displayName = names.nameIn;
                }
            }
            if (lang.equals("ms")) {
                if(names.nameMs != null) {
                    displayName = names.nameMs;
                }
            }

            // An empty result, from no matching language or from names that were null or empty,
            // returns nameDefault.
            if(displayName.equals("")){
                return names.nameDefault;
            }

            return displayName;
        }
    }
}
