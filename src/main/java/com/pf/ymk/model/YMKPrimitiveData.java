/*
 * Groups makeup data types: a texture mode parsed from a name and a lipstick style parsed from a
 * guid, each falling back to a default when no constant matches.
 */
package com.pf.ymk.model;

public class YMKPrimitiveData {
    public enum TextureSupportedMode {
        TWO_D("2D", true, false),
        ALL("All", true, true),
        NONE("", true ,false);

        private final String name;
        private final boolean is2dSupported;
        private final boolean is3dSupported;
        TextureSupportedMode(String _name, boolean _is2dSupported, boolean _is3dSupported) {
            this.name = _name;
            this.is2dSupported =_is2dSupported;
            this.is3dSupported= _is3dSupported;
        }
        public boolean supports3d() {
            return this.is3dSupported;
        }
        /**
         * Matches names ignoring case; null or unknown input such as "3D" returns TWO_D.
         */
        public static TextureSupportedMode fromName(String _name) {
            for(TextureSupportedMode v : TextureSupportedMode.values()) {
                if(v.name.equalsIgnoreCase(_name)) {
                    return v;
                }
            }
            return TWO_D;
        }
    }

    public static class LipstickStyle {
        /**
         * Its guid "NULL" matches no Style, so DEFAULT resolves to NONE at 50 by 50.
         */
        public static final LipstickStyle DEFAULT = new LipstickStyle("NULL", 50, 50);

        public enum Style {
            OMBRE("style_lipstick_01"),
            UPPER_LOWER("upper_lower"),
            NONE("style_lipstick_01");

            private final String guid;

            private Style(String guid) {
                this.guid = guid;
            }

            public String getGuid() {
                return this.guid;
            }

            /**
             * Compares guids ignoring case, so only a style carrying the upper_lower guid answers
             * true.
             */
            public boolean isUpperLower() {
                return UPPER_LOWER.getGuid().equalsIgnoreCase(guid);
            }

            /**
             * Scans in declaration order, so "style_lipstick_01" resolves to OMBRE even though
             * NONE shares that guid; null or unmatched input returns NONE.
             */
            public static Style fromGuid(String guid) {
                for(Style w : Style.values()) {
                    if(w.getGuid().equalsIgnoreCase(guid)) { return w; }
                }
                return NONE;
            }
        }

        private final Style style;
        private final String name;
        private final int width;
        private final int height;

        /**
         * Keeps the raw string as name apart from the resolved Style, so an unknown guid still
         * keeps its text.
         */
        public LipstickStyle(String style, int width, int height) {
            this.name = style;
            this.width = width;
            this.height = height;
            this.style = Style.fromGuid(style);
        }
    }
}
