package garbage.dgtv;

/**
 * Glyph styles of Dgtv; the dgtv__style attribute holds the ordinal.
 */
public enum Style {
    EIGHTY(new Eighty()),
    EIGHTY_LIGHT(new EightyLight()),
    EIGHTY_EXTRA_LIGHT(new EightyExtraLight()),
    NINETY(new Ninety());

    /* package */ final Lines lines;

    Style(final Lines lines) {
        this.lines = lines;
    }
}
