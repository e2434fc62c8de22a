/*
 * Holds fixed string constants that name and tag the library; the class cannot be instantiated
 * because its only constructor is private.
 */
package d.alvovik;

public final class Alvovik {
  private Alvovik() {}

  public static final String LIB_CODE_NAME = "hu-tieu";
  public static final String LIB_VERSION_NAME = "0.2.0+d";
  public static final String RELEASE_DATE = "October 14th, 2022";
  public static final String UUID = "2412b62e-466e-11e3-8154-001fd0ca4f8c";
  public static final String TAG = "ALVOVIK_25B0BE30_0.2.0+d";
}
