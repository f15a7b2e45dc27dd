package androidx.core;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int alpha = 0x7f040029;

        public static final int font = 0x7f0400ef;

        public static final int fontProviderAuthority = 0x7f0400f1;

        public static final int fontProviderCerts = 0x7f0400f2;

        public static final int fontProviderFetchStrategy = 0x7f0400f3;

        public static final int fontProviderFetchTimeout = 0x7f0400f4;

        public static final int fontProviderPackage = 0x7f0400f5;

        public static final int fontProviderQuery = 0x7f0400f6;

        public static final int fontStyle = 0x7f0400f7;

        public static final int fontVariationSettings = 0x7f0400f8;

        public static final int fontWeight = 0x7f0400f9;

        public static final int ttcIndex = 0x7f040238;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 0x7f0600c5;

        public static final int notification_icon_bg_color = 0x7f0600c6;

        public static final int ripple_material_light = 0x7f0600d7;

        public static final int secondary_text_default_material_light = 0x7f0600da;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 0x7f070065;

        public static final int compat_button_inset_vertical_material = 0x7f070066;

        public static final int compat_button_padding_horizontal_material = 0x7f070067;

        public static final int compat_button_padding_vertical_material = 0x7f070068;

        public static final int compat_control_corner_material = 0x7f070069;

        public static final int compat_notification_large_icon_max_height = 0x7f07006a;

        public static final int compat_notification_large_icon_max_width = 0x7f07006b;

        public static final int notification_action_icon_size = 0x7f0700e2;

        public static final int notification_action_text_size = 0x7f0700e3;

        public static final int notification_big_circle_margin = 0x7f0700e4;

        public static final int notification_content_margin_start = 0x7f0700e5;

        public static final int notification_large_icon_height = 0x7f0700e6;

        public static final int notification_large_icon_width = 0x7f0700e7;

        public static final int notification_main_column_padding_top = 0x7f0700e8;

        public static final int notification_media_narrow_margin = 0x7f0700e9;

        public static final int notification_right_icon_size = 0x7f0700ea;

        public static final int notification_right_side_padding_top = 0x7f0700eb;

        public static final int notification_small_icon_background_padding = 0x7f0700ec;

        public static final int notification_small_icon_size_as_large = 0x7f0700ed;

        public static final int notification_subtext_size = 0x7f0700ee;

        public static final int notification_top_pad = 0x7f0700ef;

        public static final int notification_top_pad_large_text = 0x7f0700f0;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 0x7f08013d;

        public static final int notification_bg = 0x7f08013e;

        public static final int notification_bg_low = 0x7f08013f;

        public static final int notification_bg_low_normal = 0x7f080140;

        public static final int notification_bg_low_pressed = 0x7f080141;

        public static final int notification_bg_normal = 0x7f080142;

        public static final int notification_bg_normal_pressed = 0x7f080143;

        public static final int notification_icon_background = 0x7f080144;

        public static final int notification_template_icon_bg = 0x7f080145;

        public static final int notification_template_icon_low_bg = 0x7f080146;

        public static final int notification_tile_bg = 0x7f080147;

        public static final int notify_panel_notification_icon_bg = 0x7f080148;
    }

    public static final class id {
        private id() {}

        public static final int action_container = 0x7f090026;

        public static final int action_divider = 0x7f090028;

        public static final int action_image = 0x7f090029;

        public static final int action_text = 0x7f090030;

        public static final int actions = 0x7f090031;

        public static final int async = 0x7f09003f;

        public static final int blocking = 0x7f090047;

        public static final int chronometer = 0x7f090092;

        public static final int forever = 0x7f0900f5;

        public static final int icon = 0x7f09010f;

        public static final int icon_group = 0x7f090113;

        public static final int info = 0x7f090140;

        public static final int italic = 0x7f09014a;

        public static final int line1 = 0x7f090169;

        public static final int line3 = 0x7f09016a;

        public static final int normal = 0x7f0901ae;

        public static final int notification_background = 0x7f0901af;

        public static final int notification_main_column = 0x7f0901b0;

        public static final int notification_main_column_container = 0x7f0901b1;

        public static final int right_icon = 0x7f0901f4;

        public static final int right_side = 0x7f0901f5;

        public static final int tag_transition_group = 0x7f090239;

        public static final int tag_unhandled_key_event_manager = 0x7f09023a;

        public static final int tag_unhandled_key_listeners = 0x7f09023b;

        public static final int text = 0x7f09023d;

        public static final int text2 = 0x7f09023e;

        public static final int time = 0x7f09024c;

        public static final int title = 0x7f09024d;
    }

    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 0x7f0a000f;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 0x7f0c0095;

        public static final int notification_action_tombstone = 0x7f0c0096;

        public static final int notification_template_custom_big = 0x7f0c009d;

        public static final int notification_template_icon_group = 0x7f0c009e;

        public static final int notification_template_part_chronometer = 0x7f0c00a2;

        public static final int notification_template_part_time = 0x7f0c00a3;
    }

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 0x7f100155;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 0x7f11014e;

        public static final int TextAppearance_Compat_Notification_Info = 0x7f11014f;

        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f110151;

        public static final int TextAppearance_Compat_Notification_Time = 0x7f110154;

        public static final int TextAppearance_Compat_Notification_Title = 0x7f110156;

        public static final int Widget_Compat_NotificationActionContainer = 0x7f110211;

        public static final int Widget_Compat_NotificationActionText = 0x7f110212;
    }

    public static final class styleable {
        private styleable() {}

        public static final int ColorStateListItem_alpha = 0x00000002;

        public static final int ColorStateListItem_android_alpha = 0x00000001;

        public static final int ColorStateListItem_android_color = 0x00000000;

        public static final int FontFamilyFont_android_font = 0x00000000;

        public static final int FontFamilyFont_android_fontStyle = 0x00000002;

        public static final int FontFamilyFont_android_fontVariationSettings = 0x00000004;

        public static final int FontFamilyFont_android_fontWeight = 0x00000001;

        public static final int FontFamilyFont_android_ttcIndex = 0x00000003;

        public static final int FontFamilyFont_font = 0x00000005;

        public static final int FontFamilyFont_fontStyle = 0x00000006;

        public static final int FontFamilyFont_fontVariationSettings = 0x00000007;

        public static final int FontFamilyFont_fontWeight = 0x00000008;

        public static final int FontFamilyFont_ttcIndex = 0x00000009;

        public static final int FontFamily_fontProviderAuthority = 0x00000000;

        public static final int FontFamily_fontProviderCerts = 0x00000001;

        public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;

        public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;

        public static final int FontFamily_fontProviderPackage = 0x00000004;

        public static final int FontFamily_fontProviderQuery = 0x00000005;

        public static final int[] ColorStateListItem = new int[] {
            0x010101a5,
            0x0101031f,
            0x7f040029
        };

        public static final int[] FontFamily = new int[] {
            0x7f0400f1,
            0x7f0400f2,
            0x7f0400f3,
            0x7f0400f4,
            0x7f0400f5,
            0x7f0400f6
        };

        public static final int[] FontFamilyFont = new int[] {
            0x01010532,
            0x01010533,
            0x0101053f,
            0x0101056f,
            0x01010570,
            0x7f0400ef,
            0x7f0400f7,
            0x7f0400f8,
            0x7f0400f9,
            0x7f040238
        };

        public static final int[] GradientColor = new int[] {
            0x0101019d,
            0x0101019e,
            0x010101a1,
            0x010101a2,
            0x010101a3,
            0x010101a4,
            0x01010201,
            0x0101020b,
            0x01010510,
            0x01010511,
            0x01010512,
            0x01010513
        };

        public static final int GradientColorItem_android_color = 0x00000000;

        public static final int GradientColorItem_android_offset = 0x00000001;

        public static final int GradientColor_android_centerColor = 0x00000007;

        public static final int GradientColor_android_centerX = 0x00000003;

        public static final int GradientColor_android_centerY = 0x00000004;

        public static final int GradientColor_android_endColor = 0x00000001;

        public static final int GradientColor_android_endX = 0x0000000a;

        public static final int GradientColor_android_endY = 0x0000000b;

        public static final int GradientColor_android_gradientRadius = 0x00000005;

        public static final int GradientColor_android_startColor = 0x00000000;

        public static final int GradientColor_android_startX = 0x00000008;

        public static final int GradientColor_android_startY = 0x00000009;

        public static final int GradientColor_android_tileMode = 0x00000006;

        public static final int GradientColor_android_type = 0x00000002;

        public static final int[] GradientColorItem = new int[] {
            0x010101a5,
            0x01010514
        };
    }
}
