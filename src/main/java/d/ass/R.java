package d.ass;

public final class R
{
    private R() {
    }

    public static final class raw
    {
        public static int ass__db__apps = 2131820545;

        private raw() {
        }
    }
}
