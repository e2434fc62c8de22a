/*
 * Holds the font name and version as constants; the private constructor blocks instantiation.
 */
package d.font.fantasque_sans_mono;

public final class D {
  private D() {}

  public static final String FONT_VERSION = "1.8.0";
  public static final String FONT_NAME = "Fantasque Sans Mono";
}
