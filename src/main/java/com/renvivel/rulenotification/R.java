package com.renvivel.rulenotification;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int font = 2130968824;
        public static final int fontProviderAuthority = 2130968826;
        public static final int fontProviderCerts = 2130968827;
        public static final int fontProviderFetchStrategy = 2130968828;
        public static final int fontProviderFetchTimeout = 2130968829;
        public static final int fontProviderPackage = 2130968830;
        public static final int fontProviderQuery = 2130968831;
        public static final int fontStyle = 2130968832;
        public static final int fontWeight = 2130968833;
    }

    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 2131100044;
        public static final int notification_icon_bg_color = 2131100045;
        public static final int notification_material_background_media_default_color = 2131100046;
        public static final int primary_text_default_material_dark = 2131100057;
        public static final int ripple_material_light = 2131100062;
        public static final int secondary_text_default_material_dark = 2131100068;
        public static final int secondary_text_default_material_light = 2131100069;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2131165291;
        public static final int compat_button_inset_vertical_material = 2131165292;
        public static final int compat_button_padding_horizontal_material = 2131165293;
        public static final int compat_button_padding_vertical_material = 2131165294;
        public static final int compat_control_corner_material = 2131165295;
        public static final int notification_action_icon_size = 2131165983;
        public static final int notification_action_text_size = 2131165984;
        public static final int notification_big_circle_margin = 2131165985;
        public static final int notification_content_margin_start = 2131165986;
        public static final int notification_large_icon_height = 2131165987;
        public static final int notification_large_icon_width = 2131165988;
        public static final int notification_main_column_padding_top = 2131165989;
        public static final int notification_media_narrow_margin = 2131165990;
        public static final int notification_right_icon_size = 2131165991;
        public static final int notification_right_side_padding_top = 2131165992;
        public static final int notification_small_icon_background_padding = 2131165993;
        public static final int notification_small_icon_size_as_large = 2131165994;
        public static final int notification_subtext_size = 2131165995;
        public static final int notification_top_pad = 2131165996;
        public static final int notification_top_pad_large_text = 2131165997;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 2131232207;
        public static final int notification_bg = 2131232208;
        public static final int notification_bg_low = 2131232209;
        public static final int notification_bg_low_normal = 2131232210;
        public static final int notification_bg_low_pressed = 2131232211;
        public static final int notification_bg_normal = 2131232212;
        public static final int notification_bg_normal_pressed = 2131232213;
        public static final int notification_icon_background = 2131232214;
        public static final int notification_template_icon_bg = 2131232215;
        public static final int notification_template_icon_low_bg = 2131232216;
        public static final int notification_tile_bg = 2131232217;
        public static final int notify_panel_notification_icon_bg = 2131232218;
    }

    public static final class id {
        private id() {}

        public static final int action0 = 2131296556;
        public static final int action_container = 2131296566;
        public static final int action_divider = 2131296568;
        public static final int action_image = 2131296569;
        public static final int action_text = 2131296575;
        public static final int actions = 2131296576;
        public static final int async = 2131296629;
        public static final int blocking = 2131297039;
        public static final int cancel_action = 2131297178;
        public static final int chronometer = 2131297194;
        public static final int end_padder = 2131297635;
        public static final int forever = 2131297751;
        public static final int icon = 2131297866;
        public static final int icon_group = 2131297869;
        public static final int info = 2131297887;
        public static final int italic = 2131297911;
        public static final int line1 = 2131297974;
        public static final int line3 = 2131297975;
        public static final int media_actions = 2131298068;
        public static final int normal = 2131298140;
        public static final int notification_background = 2131298148;
        public static final int notification_main_column = 2131298150;
        public static final int notification_main_column_container = 2131298151;
        public static final int right_icon = 2131298484;
        public static final int right_side = 2131298488;
        public static final int status_bar_latest_event_content = 2131298664;
        public static final int tag_transition_group = 2131298732;
        public static final int text = 2131298749;
        public static final int text2 = 2131298750;
        public static final int time = 2131298777;
        public static final int title = 2131298779;
    }

    public static final class integer {
        private integer() {}

        public static final int cancel_button_image_alpha = 2131361796;
        public static final int status_bar_notification_info_maxnum = 2131361802;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 2131427806;
        public static final int notification_action_tombstone = 2131427807;
        public static final int notification_media_action = 2131427808;
        public static final int notification_media_cancel_action = 2131427809;
        public static final int notification_template_big_media = 2131427810;
        public static final int notification_template_big_media_custom = 2131427811;
        public static final int notification_template_big_media_narrow = 2131427812;
        public static final int notification_template_big_media_narrow_custom = 2131427813;
        public static final int notification_template_custom_big = 2131427814;
        public static final int notification_template_icon_group = 2131427815;
        public static final int notification_template_lines_media = 2131427816;
        public static final int notification_template_media = 2131427817;
        public static final int notification_template_media_custom = 2131427818;
        public static final int notification_template_part_chronometer = 2131427819;
        public static final int notification_template_part_time = 2131427820;
    }

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 2131691225;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131755922;
        public static final int TextAppearance_Compat_Notification_Info = 2131755923;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131755924;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755925;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131755926;
        public static final int TextAppearance_Compat_Notification_Media = 2131755927;
        public static final int TextAppearance_Compat_Notification_Time = 2131755928;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131755929;
        public static final int TextAppearance_Compat_Notification_Title = 2131755930;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131755931;
        public static final int Widget_Compat_NotificationActionContainer = 2131756093;
        public static final int Widget_Compat_NotificationActionText = 2131756094;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] FontFamily = { 2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831 };

        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130968824, 2130968832, 2130968833 };

        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
