package d.font.fantasque_sans_mono;

public final class R {
  /**
   * Font size relative stuff.
   */
  public static final class dimen {
    public static int d_font_fantasque_sans_mono__text_size__large = 2131165294;
    public static int d_font_fantasque_sans_mono__text_size__medium = 2131165295;
    public static int d_font_fantasque_sans_mono__text_size__normal = 2131165296;
    public static int d_font_fantasque_sans_mono__text_size__small = 2131165297;
    public static int d_font_fantasque_sans_mono__text_size__x_large = 2131165298;
    public static int d_font_fantasque_sans_mono__text_size__xx_large = 2131165299;
    public static int d_font_fantasque_sans_mono__text_size__xxx_large = 2131165300;
    private dimen() {}
  }

  /**
   * Font resources.
   */
  public static final class font {
    public static int d_font_fantasque_sans_mono__large_line_height = 2131296256;
    public static int d_font_fantasque_sans_mono__large_line_height__bold = 2131296257;
    public static int d_font_fantasque_sans_mono__large_line_height__no_loop_k = 2131296258;
    public static int d_font_fantasque_sans_mono__large_line_height__no_loop_k__bold = 2131296259;
    public static int d_font_fantasque_sans_mono__no_loop_k = 2131296260;
    public static int d_font_fantasque_sans_mono__no_loop_k__bold = 2131296261;
    public static int d_font_fantasque_sans_mono__normal = 2131296262;
    public static int d_font_fantasque_sans_mono__normal__bold = 2131296263;
    public static int d_font_fantasque_sans_mono__raw__large_line_height__bold = 2131296264;
    public static int d_font_fantasque_sans_mono__raw__large_line_height__bold_italic = 2131296265;
    public static int d_font_fantasque_sans_mono__raw__large_line_height__italic = 2131296266;
    public static int d_font_fantasque_sans_mono__raw__large_line_height__no_loop_k__bold = 2131296267;
    public static int d_font_fantasque_sans_mono__raw__large_line_height__no_loop_k__bold_italic = 2131296268;
    public static int d_font_fantasque_sans_mono__raw__large_line_height__no_loop_k__italic = 2131296269;
    public static int d_font_fantasque_sans_mono__raw__large_line_height__no_loop_k__regular = 2131296270;
    public static int d_font_fantasque_sans_mono__raw__large_line_height__regular = 2131296271;
    public static int d_font_fantasque_sans_mono__raw__no_loop_k__bold = 2131296272;
    public static int d_font_fantasque_sans_mono__raw__no_loop_k__bold_italic = 2131296273;
    public static int d_font_fantasque_sans_mono__raw__no_loop_k__italic = 2131296274;
    public static int d_font_fantasque_sans_mono__raw__no_loop_k__regular = 2131296275;
    public static int d_font_fantasque_sans_mono__raw__normal__bold = 2131296276;
    public static int d_font_fantasque_sans_mono__raw__normal__bold_italic = 2131296277;
    public static int d_font_fantasque_sans_mono__raw__normal__italic = 2131296278;
    public static int d_font_fantasque_sans_mono__raw__normal__regular = 2131296279;

    private font() {}
  }

  private R() {}
}
