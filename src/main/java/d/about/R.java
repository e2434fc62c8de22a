package d.about;

public final class R {
    private R() { }

    public static final class color {
      public static int about__fragment__about__text__info__foreground = 2131099672;

      private color() {
      }
    }

    public static final class dimen {
      public static int about__img__app_icon__width = 2131165262;

      private dimen() {
      }
    }

    public static final class id {
      public static int about__img__app_icon = 2131361802;
      public static int about__text__app_name = 2131361803;
      public static int about__text__details = 2131361804;
      public static int about__text__info = 2131361805;

      private id() {
      }
    }

    public static final class layout {
      public static int about__adapter__of_apps__list_item__app = 2131558428;
      public static int about__fragment__about = 2131558429;

      private layout() {
      }
    }

    public static final class string {
      public static int about__fragment__about__text__info = 2131886109;
      public static int about__text__privacy_policy = 2131886118;

      private string() {
      }
    }
  }
