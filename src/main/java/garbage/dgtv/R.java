package garbage.dgtv;

public final class R {
  public static final class attr {
    public static int dgtv__char_width = 2130968797;
    public static int dgtv__style = 2130968798;
    public static int dgtv__text = 2130968799;
    public static int dgtv__text_color = 2130968800;

    private attr() { }
  }

  public static final class dimen {
    public static int dgtv__dgtv__char_width__default = 2131165354;

    private dimen() { }
  }

  public static final class id {
    public static int dgtv__dgtv = 2131361963;

    private id() { }
  }

  public static final class styleable {
    public static int dgtv__dgtv_dgtv__char_width;
    public static int dgtv__dgtv_dgtv__style = 1;
    public static int dgtv__dgtv_dgtv__text = 2;
    public static int dgtv__dgtv_dgtv__text_color = 3;
    public static int[] dgtv__dgtv = {
        R.attr.dgtv__char_width,
        R.attr.dgtv__style,
        R.attr.dgtv__text,
        R.attr.dgtv__text_color,
    };

    private styleable() { }
  }

  private R() { }
}
