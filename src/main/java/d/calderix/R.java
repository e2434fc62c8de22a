package d.calderix;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int res_f869b0ab__display_name = 0x7f0401df;

        public static int res_f869b0ab__dx = 0x7f0401e0;

        public static int res_f869b0ab__dy = 0x7f0401e1;

        public static int res_f869b0ab__font = 0x7f0401e2;

        public static int res_f869b0ab__font__style = 0x7f0401e3;

        public static int res_f869b0ab__fonts = 0x7f0401e4;

        public static int res_f869b0ab__padding_bottom = 0x7f0401e5;

        public static int res_f869b0ab__padding_left = 0x7f0401e6;

        public static int res_f869b0ab__padding_right = 0x7f0401e7;

        public static int res_f869b0ab__padding_top = 0x7f0401e8;

        public static int res_f869b0ab__uri = 0x7f0401e9;
    }

    public static final class bool {
        private bool() {}

        public static int res_f869b0ab__apis__10_plus = 0x7f050007;

        public static int res_f869b0ab__apis__11_plus = 0x7f050008;

        public static int res_f869b0ab__apis__12_plus = 0x7f050009;

        public static int res_f869b0ab__apis__13_plus = 0x7f05000a;

        public static int res_f869b0ab__apis__14_plus = 0x7f05000b;

        public static int res_f869b0ab__apis__15_plus = 0x7f05000c;

        public static int res_f869b0ab__apis__16_plus = 0x7f05000d;

        public static int res_f869b0ab__apis__17_plus = 0x7f05000e;

        public static int res_f869b0ab__apis__18_plus = 0x7f05000f;

        public static int res_f869b0ab__apis__19_plus = 0x7f050010;

        public static int res_f869b0ab__apis__20_plus = 0x7f050011;

        public static int res_f869b0ab__apis__21_plus = 0x7f050012;

        public static int res_f869b0ab__apis__22_plus = 0x7f050013;

        public static int res_f869b0ab__apis__23_plus = 0x7f050014;

        public static int res_f869b0ab__apis__24_plus = 0x7f050015;

        public static int res_f869b0ab__apis__25_plus = 0x7f050016;

        public static int res_f869b0ab__apis__26_plus = 0x7f050017;

        public static int res_f869b0ab__apis__27_plus = 0x7f050018;

        public static int res_f869b0ab__apis__28_plus = 0x7f050019;

        public static int res_f869b0ab__apis__29_plus = 0x7f05001a;

        public static int res_f869b0ab__apis__30_plus = 0x7f05001b;

        public static int res_f869b0ab__apis__4_plus = 0x7f05001c;

        public static int res_f869b0ab__apis__5_plus = 0x7f05001d;

        public static int res_f869b0ab__apis__6_plus = 0x7f05001e;

        public static int res_f869b0ab__apis__7_plus = 0x7f05001f;

        public static int res_f869b0ab__apis__8_plus = 0x7f050020;

        public static int res_f869b0ab__apis__9_plus = 0x7f050021;

        public static int res_f869b0ab__apis__less_than_10 = 0x7f050022;

        public static int res_f869b0ab__apis__less_than_11 = 0x7f050023;

        public static int res_f869b0ab__apis__less_than_12 = 0x7f050024;

        public static int res_f869b0ab__apis__less_than_13 = 0x7f050025;

        public static int res_f869b0ab__apis__less_than_14 = 0x7f050026;

        public static int res_f869b0ab__apis__less_than_15 = 0x7f050027;

        public static int res_f869b0ab__apis__less_than_16 = 0x7f050028;

        public static int res_f869b0ab__apis__less_than_17 = 0x7f050029;

        public static int res_f869b0ab__apis__less_than_18 = 0x7f05002a;

        public static int res_f869b0ab__apis__less_than_19 = 0x7f05002b;

        public static int res_f869b0ab__apis__less_than_20 = 0x7f05002c;

        public static int res_f869b0ab__apis__less_than_21 = 0x7f05002d;

        public static int res_f869b0ab__apis__less_than_22 = 0x7f05002e;

        public static int res_f869b0ab__apis__less_than_23 = 0x7f05002f;

        public static int res_f869b0ab__apis__less_than_24 = 0x7f050030;

        public static int res_f869b0ab__apis__less_than_25 = 0x7f050031;

        public static int res_f869b0ab__apis__less_than_26 = 0x7f050032;

        public static int res_f869b0ab__apis__less_than_27 = 0x7f050033;

        public static int res_f869b0ab__apis__less_than_28 = 0x7f050034;

        public static int res_f869b0ab__apis__less_than_29 = 0x7f050035;

        public static int res_f869b0ab__apis__less_than_30 = 0x7f050036;

        public static int res_f869b0ab__apis__less_than_4 = 0x7f050037;

        public static int res_f869b0ab__apis__less_than_5 = 0x7f050038;

        public static int res_f869b0ab__apis__less_than_6 = 0x7f050039;

        public static int res_f869b0ab__apis__less_than_7 = 0x7f05003a;

        public static int res_f869b0ab__apis__less_than_8 = 0x7f05003b;

        public static int res_f869b0ab__apis__less_than_9 = 0x7f05003c;

    }

    public static final class dimen {
        private dimen() {}

        public static int res_f869b0ab__action_icon__size = 0x7f07017c;

        public static int res_f869b0ab__app_widget__margin = 0x7f07017d;

        public static int res_f869b0ab__app_widget__min_width_1_cell = 0x7f07017e;

        public static int res_f869b0ab__app_widget__min_width_1p5_cells = 0x7f07017f;

        public static int res_f869b0ab__app_widget__min_width_2_cells = 0x7f070180;

        public static int res_f869b0ab__app_widget__min_width_2p5_cells = 0x7f070181;

        public static int res_f869b0ab__app_widget__min_width_3_cells = 0x7f070182;

        public static int res_f869b0ab__app_widget__min_width_3p5_cells = 0x7f070183;

        public static int res_f869b0ab__app_widget__min_width_4_cells = 0x7f070184;

        public static int res_f869b0ab__app_widget__min_width_5_cells = 0x7f070185;

        public static int res_f869b0ab__app_widget__min_width_6_cells = 0x7f070186;

        public static int res_f869b0ab__text_size__min = 0x7f070187;

        public static int res_f869b0ab__text_size__small = 0x7f070188;
    }

    public static final class id {
        private id() {}

        public static int uk_633e9b67__text__info = 0x7f0a01f6;
    }

    public static final class integer {
        private integer() {}

        public static int res_f869b0ab__menu_order__max = 0x7f0b001b;
    }

    public static final class layout {
        private layout() {}

        public static int uk_633e9b67__activity__pirate = 0x7f0d00ac;
    }

    public static final class string {
        private string() {}

        public static int uk_633e9b67__html__msg_pirate_info = 0x7f120263;

        public static int uk_633e9b67__text__oops = 0x7f120264;
    }

    public static final class style {
        private style() {}

        public static int Res_F869B0AB__BaseThemeHelper_Translucent_NoActionBar = 0x7f130106;

        public static int Res_F869B0AB__BaseTheme_Translucent_NoActionBar = 0x7f130107;

        public static int Res_F869B0AB__Theme_Translucent_NoActionBar = 0x7f130108;

        public static int Uk_633e9b67__BaseThemeHelper_Dark = 0x7f130205;

        public static int Uk_633e9b67__BaseTheme_Dark = 0x7f130206;

        public static int Uk_633e9b67__Theme_Dark = 0x7f130207;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] Res_f869b0ab_Font;

        public static int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;

        public static int Res_f869b0ab_Font_res_f869b0ab__dx = 1;

        public static int Res_f869b0ab_Font_res_f869b0ab__dy = 2;

        public static int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;

        public static int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;

        public static int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;

        public static int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;

        public static int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;

        public static int Res_f869b0ab_Font_res_f869b0ab__uri = 8;

        static {
            Res_f869b0ab_Font = new int[] {
                    0x7f0401df, 0x7f0401e0, 0x7f0401e1, 0x7f0401e3, 0x7f0401e5, 0x7f0401e6, 0x7f0401e7, 0x7f0401e8, 0x7f0401e9
            };
        }
    }
}
