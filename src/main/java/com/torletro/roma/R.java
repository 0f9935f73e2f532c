package com.torletro.roma;

public final class R {
    public static final class xml {
        public static final int catalogcustom=0x7f120001;
    }
    public static final class drawable {
        public static final int antique_photo_overlay=0x7f080067;
        public static final int antique_photo_small=0x7f080068;
        public static final int antique_photo_tiny=0x7f080069;
        public static final int busy_billboard_overlay=0x7f080410;
        public static final int busy_billboard_small=0x7f080411;
        public static final int busy_billboard_tiny=0x7f080412;
        public static final int cappuccino_photo_multiply=0x7f080416;

        public static final int cappuccino_photo_overlay=0x7f080417;
        public static final int cappuccino_photo_small=0x7f080418;
        public static final int cappuccino_photo_tiny=0x7f080419;
        public static final int newspaper_photo_overlay=0x7f0805cb;
        public static final int newspaper_photo_small=0x7f0805cc;
        public static final int newspaper_photo_tiny=0x7f0805cd;
        public static final int old_wanted_poster_overlay=0x7f0805db;
        public static final int old_wanted_poster_overlay_overlay=0x7f0805dc;
        public static final int old_wanted_poster_small=0x7f0805dd;
        public static final int old_wanted_poster_tiny=0x7f0805de;
        public static final int postcard2_overlay=0x7f0805e7;
        public static final int postcard_overlay=0x7f0805e8;
        public static final int postcard_small=0x7f0805e9;
        public static final int postcard_tiny=0x7f0805ea;
        public static final int sidewalk_chalk_overlay=0x7f08060e;
        public static final int sidewalk_chalk_small=0x7f08060f;
        public static final int sidewalk_chalk_tiny=0x7f080610;


        public static final int television_overlay=0x7f08061b;
        public static final int television_small=0x7f08061c;
        public static final int television_tiny=0x7f08061d;
        public static final int tv_news_overlay=0x7f080632;
        public static final int tv_news_small=0x7f080633;
        public static final int tv_news_tiny=0x7f080634;
    }
}
