package com.pf.appwall;

public final class R {

    public static final class attr {

        public static final int font = 0x7f0400f8;
        public static final int fontProviderAuthority = 0x7f0400fa;
        public static final int fontProviderCerts = 0x7f0400fb;
        public static final int fontProviderFetchStrategy = 0x7f0400fc;
        public static final int fontProviderFetchTimeout = 0x7f0400fd;
        public static final int fontProviderPackage = 0x7f0400fe;
        public static final int fontProviderQuery = 0x7f0400ff;
        public static final int fontStyle = 0x7f040100;
        public static final int fontWeight = 0x7f040101;
    }


    public static final class bool {

        public static final int abc_action_bar_embed_tabs = 0x7f050000;
    }


    public static final class color {

        public static final int mobvista_bg_main = 0x7f06017f;
        public static final int mobvista_black = 0x7f060180;
        public static final int mobvista_black_grid = 0x7f060181;
        public static final int mobvista_black_light = 0x7f060182;
        public static final int mobvista_gray = 0x7f060183;
        public static final int mobvista_green = 0x7f060184;
        public static final int mobvista_indicator_underline = 0x7f060185;
        public static final int mobvista_layer_text = 0x7f060186;
        public static final int mobvista_selected = 0x7f060187;
        public static final int mobvista_tab_text = 0x7f060188;
        public static final int mobvista_white = 0x7f060189;
        public static final int notification_action_color_filter = 0x7f06018c;
        public static final int notification_icon_bg_color = 0x7f06018d;
        public static final int notification_material_background_media_default_color = 0x7f06018e;
        public static final int primary_text_default_material_dark = 0x7f060199;
        public static final int ripple_material_light = 0x7f06019e;
        public static final int secondary_text_default_material_dark = 0x7f0601a4;
        public static final int secondary_text_default_material_light = 0x7f0601a5;
    }
    public static final class string {

        public static final int app_name = 0x7f0f0084;
        public static final int status_bar_notification_info_overflow = 0x7f0f06d9;
    }

    public static final class id {

        public static final int action0 = 0x7f09012c;
        public static final int action_container = 0x7f090136;
        public static final int action_divider = 0x7f090138;
        public static final int action_image = 0x7f090139;
        public static final int action_text = 0x7f09013f;
        public static final int actions = 0x7f090140;
        public static final int async = 0x7f090175;
        public static final int blocking = 0x7f09030f;
        public static final int cancel_action = 0x7f09039a;
        public static final int chronometer = 0x7f0903aa;
        public static final int end_padder = 0x7f090563;
        public static final int forever = 0x7f0905d7;
        public static final int icon = 0x7f09064a;
        public static final int icon_group = 0x7f09064d;
        public static final int info = 0x7f09065f;
        public static final int italic = 0x7f090677;
        public static final int iv_campaign_big = 0x7f09068f;
        public static final int iv_campaign_icon = 0x7f090690;
        public static final int iv_close = 0x7f090691;
        public static final int line1 = 0x7f0906b6;
        public static final int line3 = 0x7f0906b7;
        public static final int ll_content = 0x7f0906d2;
        public static final int ll_level = 0x7f0906d3;
        public static final int media_actions = 0x7f090714;
        public static final int mobista_wall_ratingbar = 0x7f090725;
        public static final int mobvista_btn_wall_retry = 0x7f090726;
        public static final int mobvista_handle_imageview = 0x7f090727;
        public static final int mobvista_handle_layout = 0x7f090728;
        public static final int mobvista_handle_newtip_area = 0x7f090729;
        public static final int mobvista_handle_newtip_iv = 0x7f09072a;
        public static final int mobvista_indicator = 0x7f09072b;
        public static final int mobvista_retry_desc = 0x7f09072c;
        public static final int mobvista_rlayout_title = 0x7f09072d;
        public static final int mobvista_underline_indicator = 0x7f09072e;
        public static final int mobvista_wall_pager = 0x7f09072f;
        public static final int normal = 0x7f09075c;
        public static final int notification_background = 0x7f090764;
        public static final int notification_main_column = 0x7f090766;
        public static final int notification_main_column_container = 0x7f090767;
        public static final int right_icon = 0x7f0908b4;
        public static final int right_side = 0x7f0908b8;
        public static final int rl_MainRlayout = 0x7f0908b9;
        public static final int rl_mark = 0x7f0908ba;
        public static final int rl_refurbish = 0x7f0908bb;
        public static final int rl_top_big = 0x7f0908bc;
        public static final int status_bar_latest_event_content = 0x7f090968;
        public static final int tag_transition_group = 0x7f0909ac;
        public static final int text = 0x7f0909bd;
        public static final int text2 = 0x7f0909be;
        public static final int time = 0x7f0909d9;
        public static final int title = 0x7f0909db;
        public static final int tv_app_name = 0x7f090a18;
        public static final int tv_dest = 0x7f090a19;
        public static final int tv_install = 0x7f090a1b;
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 0x7f07006b;
        public static final int compat_button_inset_vertical_material = 0x7f07006c;
        public static final int compat_button_padding_horizontal_material = 0x7f07006d;
        public static final int compat_button_padding_vertical_material = 0x7f07006e;
        public static final int compat_control_corner_material = 0x7f07006f;
        public static final int notification_action_icon_size = 0x7f07031f;
        public static final int notification_action_text_size = 0x7f070320;
        public static final int notification_big_circle_margin = 0x7f070321;
        public static final int notification_content_margin_start = 0x7f070322;
        public static final int notification_large_icon_height = 0x7f070323;
        public static final int notification_large_icon_width = 0x7f070324;
        public static final int notification_main_column_padding_top = 0x7f070325;
        public static final int notification_media_narrow_margin = 0x7f070326;
        public static final int notification_right_icon_size = 0x7f070327;
        public static final int notification_right_side_padding_top = 0x7f070328;
        public static final int notification_small_icon_background_padding = 0x7f070329;
        public static final int notification_small_icon_size_as_large = 0x7f07032a;
        public static final int notification_subtext_size = 0x7f07032b;
        public static final int notification_top_pad = 0x7f07032c;
        public static final int notification_top_pad_large_text = 0x7f07032d;
    }

    public static final class integer {

        public static final int cancel_button_image_alpha = 0x7f0a0004;
        public static final int status_bar_notification_info_maxnum = 0x7f0a000a;
    }

    public static final class drawable {

        public static final int mobvista_cm_backward = 0x7f08059c;
        public static final int mobvista_cm_backward_disabled = 0x7f08059d;
        public static final int mobvista_cm_backward_nor = 0x7f08059e;
        public static final int mobvista_cm_backward_selected = 0x7f08059f;
        public static final int mobvista_cm_end_animation = 0x7f0805a0;
        public static final int mobvista_cm_exits = 0x7f0805a1;
        public static final int mobvista_cm_exits_nor = 0x7f0805a2;
        public static final int mobvista_cm_exits_selected = 0x7f0805a3;
        public static final int mobvista_cm_forward = 0x7f0805a4;
        public static final int mobvista_cm_forward_disabled = 0x7f0805a5;
        public static final int mobvista_cm_forward_nor = 0x7f0805a6;
        public static final int mobvista_cm_forward_selected = 0x7f0805a7;
        public static final int mobvista_cm_head = 0x7f0805a8;
        public static final int mobvista_cm_highlight = 0x7f0805a9;
        public static final int mobvista_cm_progress = 0x7f0805aa;
        public static final int mobvista_cm_refresh = 0x7f0805ab;
        public static final int mobvista_cm_refresh_nor = 0x7f0805ac;
        public static final int mobvista_cm_refresh_selected = 0x7f0805ad;
        public static final int mobvista_cm_tail = 0x7f0805ae;
        public static final int mobvista_wall_back_bg = 0x7f0805af;
        public static final int mobvista_wall_bg_pager_title = 0x7f0805b0;
        public static final int mobvista_wall_bg_pager_title_sel = 0x7f0805b1;
        public static final int mobvista_wall_bg_ratingbar = 0x7f0805b2;
        public static final int mobvista_wall_feed_bg = 0x7f0805b3;
        public static final int mobvista_wall_img_back = 0x7f0805b4;
        public static final int mobvista_wall_img_line_title = 0x7f0805b5;
        public static final int mobvista_wall_img_logo = 0x7f0805b6;
        public static final int mobvista_wall_install_download = 0x7f0805b7;
        public static final int mobvista_wall_new_tip = 0x7f0805b8;
        public static final int mobvista_wall_shape_bg = 0x7f0805b9;
        public static final int mobvista_wall_shape_btn = 0x7f0805ba;
        public static final int mobvista_wall_shuffle_center_bg = 0x7f0805bb;
        public static final int mobvista_wall_shuffle_close = 0x7f0805bc;
        public static final int mobvista_wall_shuffle_flush_btn = 0x7f0805bd;
        public static final int mobvista_wall_shuffle_refurbish = 0x7f0805be;
        public static final int mobvista_wall_shuffle_round_shape = 0x7f0805bf;
        public static final int mobvista_wall_shuffle_shape_btn = 0x7f0805c0;
        public static final int mobvista_wall_star_nor = 0x7f0805c1;
        public static final int mobvista_wall_star_sel = 0x7f0805c2;
        public static final int mobvista_wall_white_shadow = 0x7f0805c3;
        public static final int notification_action_background = 0x7f0805cf;
        public static final int notification_bg = 0x7f0805d0;
        public static final int notification_bg_low = 0x7f0805d1;
        public static final int notification_bg_low_normal = 0x7f0805d2;
        public static final int notification_bg_low_pressed = 0x7f0805d3;
        public static final int notification_bg_normal = 0x7f0805d4;
        public static final int notification_bg_normal_pressed = 0x7f0805d5;
        public static final int notification_icon_background = 0x7f0805d6;
        public static final int notification_template_icon_bg = 0x7f0805d7;
        public static final int notification_template_icon_low_bg = 0x7f0805d8;
        public static final int notification_tile_bg = 0x7f0805d9;
        public static final int notify_panel_notification_icon_bg = 0x7f0805da;
    }

    public static final class styleable {

        public static final int[] FontFamily = { 0x7f0400fa, 0x7f0400fb, 0x7f0400fc, 0x7f0400fd, 0x7f0400fe, 0x7f0400ff };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x7f0400f8, 0x7f040100, 0x7f040101 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }

    public static final class layout {

        public static final int mobvista_wall = 0x7f0b01d4;
        public static final int mobvista_wall_click_loading = 0x7f0b01d5;
        public static final int mobvista_wall_fragment_tablist = 0x7f0b01d6;
        public static final int mobvista_wall_layout_handler_entry = 0x7f0b01d7;
        public static final int mobvista_wall_loading = 0x7f0b01d8;
        public static final int mobvista_wall_ratingbar_wall = 0x7f0b01d9;
        public static final int mobvista_wall_retry = 0x7f0b01da;
        public static final int mobvista_wall_shuffle_fm_main = 0x7f0b01db;
        public static final int notification_action = 0x7f0b01de;
        public static final int notification_action_tombstone = 0x7f0b01df;
        public static final int notification_media_action = 0x7f0b01e0;
        public static final int notification_media_cancel_action = 0x7f0b01e1;
        public static final int notification_template_big_media = 0x7f0b01e2;
        public static final int notification_template_big_media_custom = 0x7f0b01e3;
        public static final int notification_template_big_media_narrow = 0x7f0b01e4;
        public static final int notification_template_big_media_narrow_custom = 0x7f0b01e5;
        public static final int notification_template_custom_big = 0x7f0b01e6;
        public static final int notification_template_icon_group = 0x7f0b01e7;
        public static final int notification_template_lines_media = 0x7f0b01e8;
        public static final int notification_template_media = 0x7f0b01e9;
        public static final int notification_template_media_custom = 0x7f0b01ea;
        public static final int notification_template_part_chronometer = 0x7f0b01eb;
        public static final int notification_template_part_time = 0x7f0b01ec;
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 0x7f100392;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f100393;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f100394;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f100395;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f100396;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f100397;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f100398;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f100399;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f10039a;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f10039b;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f10043d;
        public static final int Widget_Compat_NotificationActionText = 0x7f10043e;
        public static final int mobvista_style_ratingbar = 0x7f10045f;
    }
}
