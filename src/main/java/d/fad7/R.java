package d.fad7;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fad7_f5f48ccd__border_color = 2130968860;
        public static int fad7_f5f48ccd__border_size = 2130968861;
        public static int fad7_f5f48ccd__divider_size = 2130968862;
        public static int fad7_f5f48ccd__fragment__cppn__background = 2130968863;
        public static int fad7_f5f48ccd__fragment__cppn__resources = 2130968864;
        public static int fad7_f5f48ccd__partnerView = 2130968865;
        public static int fad7_f5f48ccd__selector__ic__small_action__chevron__left = 2130968866;
        public static int fad7_f5f48ccd__selector__ic__small_action__chevron__right = 2130968867;
        public static int fad7_f5f48ccd__solid_color = 2130968868;

        private attr() {
        }
    }

    public static final class color {
        public static int fad7_f5f48ccd__fragment__cppn__background__dark = 2131099774;
        public static int fad7_f5f48ccd__fragment__cppn__background__light = 2131099775;
        public static int fad7_f5f48ccd__view_pager_indicator__border_color = 2131099776;
        public static int fad7_f5f48ccd__view_pager_indicator__border_color__dark = 2131099777;
        public static int fad7_f5f48ccd__view_pager_indicator__border_color__light = 2131099778;
        public static int fad7_f5f48ccd__view_pager_indicator__solid_color = 2131099779;
        public static int fad7_f5f48ccd__view_pager_indicator__solid_color__dark = 2131099780;
        public static int fad7_f5f48ccd__view_pager_indicator__solid_color__light = 2131099781;

        private color() {
        }
    }

    public static final class dimen {
        public static int fad7_f5f48ccd__activity_horizontal_margin = 2131165360;
        public static int fad7_f5f48ccd__activity_vertical_margin = 2131165361;
        public static int fad7_f5f48ccd__dialog__content_padding = 2131165362;
        public static int fad7_f5f48ccd__fragment__cppn__default_height = 2131165363;
        public static int fad7_f5f48ccd__padding_large = 2131165364;
        public static int fad7_f5f48ccd__padding_medium = 2131165365;
        public static int fad7_f5f48ccd__padding_normal = 2131165366;
        public static int fad7_f5f48ccd__padding_small = 2131165367;
        public static int fad7_f5f48ccd__padding_xlarge = 2131165368;
        public static int fad7_f5f48ccd__padding_xxlarge = 2131165369;
        public static int fad7_f5f48ccd__padding_xxxlarge = 2131165370;
        public static int fad7_f5f48ccd__padding_zero = 2131165371;
        public static int fad7_f5f48ccd__toolbar__icon__size = 2131165372;
        public static int fad7_f5f48ccd__toolbar__icon__size__50pct = 2131165373;
        public static int fad7_f5f48ccd__toolbar__icon__size__75pct = 2131165374;
        public static int fad7_f5f48ccd__view_pager_indicator__border_size = 2131165375;
        public static int fad7_f5f48ccd__view_pager_indicator__divider_size = 2131165376;
        public static int fad7_f5f48ccd__view_pager_indicator__radius = 2131165377;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int fad7_f5f48ccd__ic__small_action__chevron__left__dark = 2131230863;
        public static int fad7_f5f48ccd__ic__small_action__chevron__left__dark__disabled = 2131230864;
        public static int fad7_f5f48ccd__ic__small_action__chevron__left__light = 2131230865;
        public static int fad7_f5f48ccd__ic__small_action__chevron__left__light__disabled = 2131230866;
        public static int fad7_f5f48ccd__ic__small_action__chevron__right__dark = 2131230867;
        public static int fad7_f5f48ccd__ic__small_action__chevron__right__dark__disabled = 2131230868;
        public static int fad7_f5f48ccd__ic__small_action__chevron__right__light = 2131230869;
        public static int fad7_f5f48ccd__ic__small_action__chevron__right__light__disabled = 2131230870;
        public static int fad7_f5f48ccd__selector__ic__small_action__chevron__left__dark = 2131230871;
        public static int fad7_f5f48ccd__selector__ic__small_action__chevron__left__light = 2131230872;
        public static int fad7_f5f48ccd__selector__ic__small_action__chevron__right__dark = 2131230873;
        public static int fad7_f5f48ccd__selector__ic__small_action__chevron__right__light = 2131230874;

        private drawable() {
        }
    }

    public static final class id {
        public static int fad7_f5f48ccd__checkbox = 2131361997;
        public static int fad7_f5f48ccd__cmd_view__clear = 2131361998;
        public static int fad7_f5f48ccd__container = 2131361999;
        public static int fad7_f5f48ccd__edit = 2131362000;
        public static int fad7_f5f48ccd__edit_container = 2131362001;
        public static int fad7_f5f48ccd__fragment = 2131362002;
        public static int fad7_f5f48ccd__fragment__recycler_view__content = 2131362003;
        public static int fad7_f5f48ccd__fragment__recycler_view__progress_bar = 2131362004;
        public static int fad7_f5f48ccd__fragment__recycler_view__recycler = 2131362005;
        public static int fad7_f5f48ccd__fragment__recycler_view__text__message = 2131362006;
        public static int fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message = 2131362007;
        public static int fad7_f5f48ccd__image__next_page = 2131362008;
        public static int fad7_f5f48ccd__image__previous_page = 2131362009;
        public static int fad7_f5f48ccd__progress_bar = 2131362010;
        public static int fad7_f5f48ccd__root = 2131362011;
        public static int fad7_f5f48ccd__text__info = 2131362012;
        public static int fad7_f5f48ccd__text__name = 2131362013;
        public static int fad7_f5f48ccd__toolbar = 2131362014;
        public static int fad7_f5f48ccd__toolbar_container = 2131362015;
        public static int fad7_f5f48ccd__web = 2131362016;
        public static int fad7_f5f48ccd__widget__loading_view = 2131362017;
        public static int fad7_f5f48ccd__widget__loading_view__progress_bar = 2131362018;
        public static int fad7_f5f48ccd__widget__loading_view__text__info = 2131362019;

        private id() {
        }
    }

    public static final class integer {
        public static int fad7_f5f48ccd__fragment__cppn__default_page_size = 2131427337;
        public static int fad7_f5f48ccd__fragment__wide_recycler_view__columns = 2131427338;

        private integer() {
        }
    }

    public static final class layout {
        public static int fad7_f5f48ccd__activity__picker = 2131558465;
        public static int fad7_f5f48ccd__activity__with_fragments = 2131558466;
        public static int fad7_f5f48ccd__fragment__cppn = 2131558467;
        public static int fad7_f5f48ccd__fragment__cppn__placeholder = 2131558468;
        public static int fad7_f5f48ccd__fragment__input_dialog = 2131558469;
        public static int fad7_f5f48ccd__fragment__recycler_view = 2131558470;
        public static int fad7_f5f48ccd__fragment__recycler_view__progress_bar = 2131558471;
        public static int fad7_f5f48ccd__fragment__recycler_view__wrap_content_height = 2131558472;
        public static int fad7_f5f48ccd__fragment__web_view = 2131558473;
        public static int fad7_f5f48ccd__fragment__web_view__progress_bar = 2131558474;
        public static int fad7_f5f48ccd__toolbar = 2131558475;
        public static int fad7_f5f48ccd__widget__loading_view = 2131558476;

        private layout() {
        }
    }

    public static final class string {
        public static int fad7_f5f48ccd__next = 2131886188;
        public static int fad7_f5f48ccd__previous = 2131886189;
        public static int fad7_f5f48ccd__ptext__x_of_y = 2131886190;
        public static int fad7_f5f48ccd__symbol__x = 2131886191;
        public static int fad7_f5f48ccd__text__permissions_details = 2131886192;
        public static int fad7_f5f48ccd__text__pick_an_app = 2131886193;

        private string() {
        }
    }

    public static final class style {
        public static int Fad7_f5f48ccd__BaseThemeHelper_Light_Translucent_NoActionBar = 2131951849;
        public static int Fad7_f5f48ccd__BaseTheme_Light_Translucent_NoActionBar = 2131951850;
        public static int Fad7_f5f48ccd__CppnFragment__Resources__Dark = 2131951851;
        public static int Fad7_f5f48ccd__CppnFragment__Resources__Light = 2131951852;
        public static int Fad7_f5f48ccd__Theme_Light_Translucent_NoActionBar = 2131951853;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] Fad7_f5f48ccd__ViewPagerIndicator = {16843176, 2130968860, 2130968861, 2130968862, 2130968868};
        public static int Fad7_f5f48ccd__ViewPagerIndicator_android_radius = 0;
        public static int Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_color = 1;
        public static int Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_size = 2;
        public static int Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__divider_size = 3;
        public static int Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__solid_color = 4;
        public static int[] Fad7_f5f48ccd__widget__LoadingView = {2130968865};
        public static int Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView = 0;

        private styleable() {
        }
    }
}
