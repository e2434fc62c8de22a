package d.wls;

public final class R {
    private R() {}

    public static final class drawable {
        public static int d_wls__icon__notif__placeholder;

        private drawable() {
        }

        static {
            d_wls__icon__notif__placeholder = 2131230856;
        }
    }
}
