package rxe.privacy_policy_with_ui;

public final class R {
    private R() {
    }

    public static final class id {
        public static int rxe__privacy_policy_with_ui__web = 0x7f0a0163;

        private id() {
        }
    }

    public static final class layout {
        public static int rxe__privacy_policy_with_ui__fragment__privacy_policy = 0x7f0d009a;

        private layout() {
        }
    }
}
