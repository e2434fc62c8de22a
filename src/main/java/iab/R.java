package iab;

public final class R {

	private R() {
		super();
	}

	public static final class layout {

		public static int iab_ca6d0d5f__activity__iab = 2131558513;

		public static int iab_ca6d0d5f__activity__iab__progress_bar = 2131558514;

		private layout() {
			super();
		}

	}

}
