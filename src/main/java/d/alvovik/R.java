package d.alvovik;

public final class R {
  /**
   * Custom attributes.
   */
  public static final class attr {
    public static int res_f869b0ab__font = 2130969058;
    public static int res_f869b0ab__font__style = 2130969059;
    public static int res_f869b0ab__fonts = 2130969060;
    public static int res_f869b0ab__display_name = 2130969055;
    public static int res_f869b0ab__dx = 2130969056;
    public static int res_f869b0ab__dy = 2130969057;
    public static int res_f869b0ab__padding_bottom = 2130969061;
    public static int res_f869b0ab__padding_left = 2130969062;
    public static int res_f869b0ab__padding_right = 2130969063;
    public static int res_f869b0ab__padding_top = 2130969064;
    public static int res_f869b0ab__uri = 2130969065;
    private attr() {}
  }

  /**
   * Booleans of specific apis levels. e.g, `res_f869b0ab__apis__21_plus` bool resource is true when
   * API Level >= 21.
   */
  public static final class bool {
    public static int res_f869b0ab__apis__10_plus = 2131034119;
    public static int res_f869b0ab__apis__11_plus = 2131034120;
    public static int res_f869b0ab__apis__12_plus = 2131034121;
    public static int res_f869b0ab__apis__13_plus = 2131034122;
    public static int res_f869b0ab__apis__14_plus = 2131034123;
    public static int res_f869b0ab__apis__15_plus = 2131034124;
    public static int res_f869b0ab__apis__16_plus = 2131034125;
    public static int res_f869b0ab__apis__17_plus = 2131034126;
    public static int res_f869b0ab__apis__18_plus = 2131034127;
    public static int res_f869b0ab__apis__19_plus = 2131034128;
    public static int res_f869b0ab__apis__20_plus = 2131034129;
    public static int res_f869b0ab__apis__21_plus = 2131034130;
    public static int res_f869b0ab__apis__22_plus = 2131034131;
    public static int res_f869b0ab__apis__23_plus = 2131034132;
    public static int res_f869b0ab__apis__24_plus = 2131034133;
    public static int res_f869b0ab__apis__25_plus = 2131034134;
    public static int res_f869b0ab__apis__26_plus = 2131034135;
    public static int res_f869b0ab__apis__27_plus = 2131034136;
    public static int res_f869b0ab__apis__28_plus = 2131034137;
    public static int res_f869b0ab__apis__29_plus = 2131034138;
    public static int res_f869b0ab__apis__30_plus = 2131034139;
    public static int res_f869b0ab__apis__4_plus = 2131034140;
    public static int res_f869b0ab__apis__5_plus = 2131034141;
    public static int res_f869b0ab__apis__6_plus = 2131034142;
    public static int res_f869b0ab__apis__7_plus = 2131034143;
    public static int res_f869b0ab__apis__8_plus = 2131034144;
    public static int res_f869b0ab__apis__9_plus = 2131034145;
    public static int res_f869b0ab__apis__less_than_10 = 2131034146;
    public static int res_f869b0ab__apis__less_than_11 = 2131034147;
    public static int res_f869b0ab__apis__less_than_12 = 2131034148;
    public static int res_f869b0ab__apis__less_than_13 = 2131034149;
    public static int res_f869b0ab__apis__less_than_14 = 2131034150;
    public static int res_f869b0ab__apis__less_than_15 = 2131034151;
    public static int res_f869b0ab__apis__less_than_16 = 2131034152;
    public static int res_f869b0ab__apis__less_than_17 = 2131034153;
    public static int res_f869b0ab__apis__less_than_18 = 2131034154;
    public static int res_f869b0ab__apis__less_than_19 = 2131034155;
    public static int res_f869b0ab__apis__less_than_20 = 2131034156;
    public static int res_f869b0ab__apis__less_than_21 = 2131034157;
    public static int res_f869b0ab__apis__less_than_22 = 2131034158;
    public static int res_f869b0ab__apis__less_than_23 = 2131034159;
    public static int res_f869b0ab__apis__less_than_24 = 2131034160;
    public static int res_f869b0ab__apis__less_than_25 = 2131034161;
    public static int res_f869b0ab__apis__less_than_26 = 2131034162;
    public static int res_f869b0ab__apis__less_than_27 = 2131034163;
    public static int res_f869b0ab__apis__less_than_28 = 2131034164;
    public static int res_f869b0ab__apis__less_than_29 = 2131034165;
    public static int res_f869b0ab__apis__less_than_30 = 2131034166;
    public static int res_f869b0ab__apis__less_than_4 = 2131034167;
    public static int res_f869b0ab__apis__less_than_5 = 2131034168;
    public static int res_f869b0ab__apis__less_than_6 = 2131034169;
    public static int res_f869b0ab__apis__less_than_7 = 2131034170;
    public static int res_f869b0ab__apis__less_than_8 = 2131034171;
    public static int res_f869b0ab__apis__less_than_9 = 2131034172;
    private bool() {}
  }

  /**
   * Dimensions relative stuff.
   */
  public static final class dimen {
    public static int res_f869b0ab__action_icon__size = 2131165564;
    public static int res_f869b0ab__app_widget__margin = 2131165565;
    public static int res_f869b0ab__app_widget__min_width_1_cell = 2131165566;
    public static int res_f869b0ab__app_widget__min_width_1p5_cells = 2131165567;
    public static int res_f869b0ab__app_widget__min_width_2_cells = 2131165568;
    public static int res_f869b0ab__app_widget__min_width_2p5_cells = 2131165569;
    public static int res_f869b0ab__app_widget__min_width_3_cells = 2131165570;
    public static int res_f869b0ab__app_widget__min_width_3p5_cells = 2131165571;
    public static int res_f869b0ab__app_widget__min_width_4_cells = 2131165572;
    public static int res_f869b0ab__app_widget__min_width_5_cells = 2131165573;
    public static int res_f869b0ab__app_widget__min_width_6_cells = 2131165574;
    public static int res_f869b0ab__text_size__min = 2131165575;
    public static int res_f869b0ab__text_size__small = 2131165576;
    private dimen() {}
  }

  /**
   * Integers relative stuff.
   */
  public static final class integer {
    public static int res_f869b0ab__menu_order__max = 2131427355;
    private integer() {}
  }

  public static final class style {
    public static int Res_F869B0AB__BaseThemeHelper_Translucent_NoActionBar = 2131951878;
    public static int Res_F869B0AB__BaseTheme_Translucent_NoActionBar = 2131951879;
    public static int Res_F869B0AB__Theme_Translucent_NoActionBar = 2131951880;
    private style() {}
  }

  public static final class styleable {
    public static int[] Res_f869b0ab_Font = {
      2130969055, 2130969056, 2130969057, 2130969059, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065
    };

    public static int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;
    public static int Res_f869b0ab_Font_res_f869b0ab__dx = 1;
    public static int Res_f869b0ab_Font_res_f869b0ab__dy = 2;
    public static int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;
    public static int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;
    public static int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;
    public static int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;
    public static int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;
    public static int Res_f869b0ab_Font_res_f869b0ab__uri = 8;
    private styleable() {}
  }

  private R() {}
}
