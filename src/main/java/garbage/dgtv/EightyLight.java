/*
 * Medium-weight segment shapes: the same eight-shape layout as the other styles, with x as
 * fractions over 1000 and y as fractions over 900. Strokes are 75 of 900 units thick, so half-unit
 * values such as 37.5 mark the pointed tips at mid-thickness. width() 500 against height() 900
 * makes charHeight 1.8 times charWidth.
 */
package garbage.dgtv;

/* package */ final class EightyLight
        implements Lines {
    /**
     * These static arrays are handed out directly by the accessors below, so they must be treated
     * as read-only.
     */
    private static final float[][][] BOTTOM;
    private static final float[][][] BOTTOM_LEFT;
    private static final float[][][] BOTTOM_RIGHT;
    private static final float[][][] COLON;
    private static final float[][][] MIDDLE;
    private static final float[][][] TOP;
    private static final float[][][] TOP_LEFT;
    private static final float[][][] TOP_RIGHT;

    static {
        // Hexagon from x 0.125 to 0.875 with tips at y 37.5 of 900 and a bottom edge at 75 of 900,
        // about 0.083 of the cell.
        TOP = new float[][][] { new float[][] { new float[] { 125.0F / 1000.0F, 37.5F / 900.0F }, new float[] { 200.0F / 1000.0F, 0.0F }, new float[] { 800.0F / 1000.0F, 0.0F }, new float[] { 875.0F / 1000.0F, 37.5F / 900.0F }, new float[] { 800.0F / 1000.0F, 75.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 75.0F / 900.0F } }, null };
        // Vertical bar 0.15 of the width wide, straight from y 100 to 387.5 of 900, with its
        // points at 62.5 and 425.
        TOP_LEFT = new float[][][] { new float[][] { new float[] { 75.0F / 1000.0F, 62.5F / 900.0F }, new float[] { 150.0F / 1000.0F, 100.0F / 900.0F }, new float[] { 150.0F / 1000.0F, 387.5F / 900.0F }, new float[] { 75.0F / 1000.0F, 425.0F / 900.0F }, new float[] { 0.0F, 387.5F / 900.0F }, new float[] { 0.0F, 100.0F / 900.0F } }, null };
        // Mirror of TOP_LEFT about x 0.5, occupying x 0.85 to 1.0.
        TOP_RIGHT = new float[][][] { new float[][] { new float[] { 925.0F / 1000.0F, 62.5F / 900.0F }, new float[] { 1.0F, 100.0F / 900.0F }, new float[] { 1.0F, 387.5F / 900.0F }, new float[] { 925.0F / 1000.0F, 425.0F / 900.0F }, new float[] { 850.0F / 1000.0F, 387.5F / 900.0F }, new float[] { 850.0F / 1000.0F, 100.0F / 900.0F } }, null };
        // Centred on y 450 of 900, spanning 412.5 to 487.5, so it meets the vertical bars' tips at
        // 425 and 475.
        MIDDLE = new float[][][] { new float[][] { new float[] { 125.0F / 1000.0F, 450.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 412.5F / 900.0F }, new float[] { 800.0F / 1000.0F, 412.5F / 900.0F }, new float[] { 875.0F / 1000.0F, 450.0F / 900.0F }, new float[] { 800.0F / 1000.0F, 487.5F / 900.0F }, new float[] { 200.0F / 1000.0F, 487.5F / 900.0F } }, null };
        // The bottom edge uses 900 / 900, which is exactly 1.0, the cell's lower boundary.
        BOTTOM = new float[][][] { new float[][] { new float[] { 125.0F / 1000.0F, 862.5F / 900.0F }, new float[] { 200.0F / 1000.0F, 825.0F / 900.0F }, new float[] { 800.0F / 1000.0F, 825.0F / 900.0F }, new float[] { 875.0F / 1000.0F, 862.5F / 900.0F }, new float[] { 800.0F / 1000.0F, 900.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 900.0F / 900.0F } }, null };
        BOTTOM_LEFT = new float[][][] { new float[][] { new float[] { 75.0F / 1000.0F, 475.0F / 900.0F }, new float[] { 150.0F / 1000.0F, 512.5F / 900.0F }, new float[] { 150.0F / 1000.0F, 800.0F / 900.0F }, new float[] { 75.0F / 1000.0F, 837.5F / 900.0F }, new float[] { 0.0F, 800.0F / 900.0F }, new float[] { 0.0F, 512.5F / 900.0F } }, null };
        BOTTOM_RIGHT = new float[][][] { new float[][] { new float[] { 925.0F / 1000.0F, 475.0F / 900.0F }, new float[] { 1.0F, 512.5F / 900.0F }, new float[] { 1.0F, 800.0F / 900.0F }, new float[] { 925.0F / 1000.0F, 837.5F / 900.0F }, new float[] { 850.0F / 1000.0F, 800.0F / 900.0F }, new float[] { 850.0F / 1000.0F, 512.5F / 900.0F } }, null };
        // Two 150 by 75 unit rectangles spanning x 0.425 to 0.575, centred on y 300 and 600 of
        // 900.
        COLON = new float[][][] { new float[][] { new float[] { 425.0F / 1000.0F, 262.5F / 900.0F }, new float[] { 575.0F / 1000.0F, 262.5F / 900.0F }, new float[] { 575.0F / 1000.0F, 337.5F / 900.0F }, new float[] { 425.0F / 1000.0F, 337.5F / 900.0F } }, new float[][] { new float[] { 425.0F / 1000.0F, 562.5F / 900.0F }, new float[] { 575.0F / 1000.0F, 562.5F / 900.0F }, new float[] { 575.0F / 1000.0F, 637.5F / 900.0F }, new float[] { 425.0F / 1000.0F, 637.5F / 900.0F } } };
    }

    public EightyLight() {
    }

    @Override
    public final float[][][] bottom() {
        return EightyLight.BOTTOM;
    }

    @Override
    public final float[][][] bottomLeft() {
        return EightyLight.BOTTOM_LEFT;
    }

    @Override
    public final float[][][] bottomRight() {
        return EightyLight.BOTTOM_RIGHT;
    }

    @Override
    public final float[][][] colon() {
        return EightyLight.COLON;
    }

    /**
     * Read together with width() by updateCharSizes: 900 / 500 gives charWidth 50 a charHeight of
     * 90.
     */
    @Override
    public final float height() {
        return 900.0F;
    }

    @Override
    public final float[][][] middle() {
        return EightyLight.MIDDLE;
    }

    @Override
    public final float[][][] top() {
        return EightyLight.TOP;
    }

    @Override
    public final float[][][] topLeft() {
        return EightyLight.TOP_LEFT;
    }

    @Override
    public final float[][][] topRight() {
        return EightyLight.TOP_RIGHT;
    }

    @Override
    public final float width() {
        return 500.0F;
    }
}
