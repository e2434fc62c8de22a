/*
 * Thinner variant of the segment shapes, with the same eight-shape layout and the same trailing
 * null per shape, and two rectangles for COLON. Both axes here are fractions over 900, and every
 * stroke is 50 of 900 units thick, roughly 0.056 of the cell. width() 450 against height() 900
 * makes each cell twice as tall as it is wide.
 */
package garbage.dgtv;

/* package */ final class EightyExtraLight
        implements Lines {
    /**
     * Built once and returned without copying, so any change to an array affects every view that
     * uses this style.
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
        // Hexagon from x 75 to 825 of 900, about 0.083 to 0.917, with its pointed tips at y 25,
        // the middle of its 50-unit thickness.
        TOP = new float[][][] { new float[][] { new float[] { 75.0F / 900.0F, 25.0F / 900.0F }, new float[] { 125.0F / 900.0F, 0.0F }, new float[] { 775.0F / 900.0F, 0.0F }, new float[] { 825.0F / 900.0F, 25.0F / 900.0F }, new float[] { 775.0F / 900.0F, 50.0F / 900.0F }, new float[] { 125.0F / 900.0F, 50.0F / 900.0F } }, null };
        // Vertical bar 0.111 of the width wide, spanning y 75 to 400 of 900 along its straight
        // sides and pointed at 50 and 425.
        TOP_LEFT = new float[][][] { new float[][] { new float[] { 50.0F / 900.0F, 50.0F / 900.0F }, new float[] { 100.0F / 900.0F, 75.0F / 900.0F }, new float[] { 100.0F / 900.0F, 400.0F / 900.0F }, new float[] { 50.0F / 900.0F, 425.0F / 900.0F }, new float[] { 0.0F, 400.0F / 900.0F }, new float[] { 0.0F, 75.0F / 900.0F } }, null };
        // Mirror of TOP_LEFT, occupying x 800 to 900 of 900.
        TOP_RIGHT = new float[][][] { new float[][] { new float[] { 850.0F / 900.0F, 50.0F / 900.0F }, new float[] { 1.0F, 75.0F / 900.0F }, new float[] { 1.0F, 400.0F / 900.0F }, new float[] { 850.0F / 900.0F, 425.0F / 900.0F }, new float[] { 800.0F / 900.0F, 400.0F / 900.0F }, new float[] { 800.0F / 900.0F, 75.0F / 900.0F } }, null };
        // Centred on y 450 of 900, half the cell height, with the same horizontal extent as TOP.
        MIDDLE = new float[][][] { new float[][] { new float[] { 75.0F / 900.0F, 450.0F / 900.0F }, new float[] { 125.0F / 900.0F, 425.0F / 900.0F }, new float[] { 775.0F / 900.0F, 425.0F / 900.0F }, new float[] { 825.0F / 900.0F, 450.0F / 900.0F }, new float[] { 775.0F / 900.0F, 475.0F / 900.0F }, new float[] { 125.0F / 900.0F, 475.0F / 900.0F } }, null };
        BOTTOM = new float[][][] { new float[][] { new float[] { 75.0F / 900.0F, 875.0F / 900.0F }, new float[] { 125.0F / 900.0F, 850.0F / 900.0F }, new float[] { 775.0F / 900.0F, 850.0F / 900.0F }, new float[] { 825.0F / 900.0F, 875.0F / 900.0F }, new float[] { 775.0F / 900.0F, 1.0F }, new float[] { 125.0F / 900.0F, 1.0F } }, null };
        // The lower bars end their straight sides at 820 rather than 825, so they are not exact
        // mirrors of the upper bars.
        BOTTOM_LEFT = new float[][][] { new float[][] { new float[] { 50.0F / 900.0F, 475.0F / 900.0F }, new float[] { 100.0F / 900.0F, 500.0F / 900.0F }, new float[] { 100.0F / 900.0F, 820.0F / 900.0F }, new float[] { 50.0F / 900.0F, 850.0F / 900.0F }, new float[] { 0.0F, 820.0F / 900.0F }, new float[] { 0.0F, 500.0F / 900.0F } }, null };
        BOTTOM_RIGHT = new float[][][] { new float[][] { new float[] { 850.0F / 900.0F, 475.0F / 900.0F }, new float[] { 1.0F, 500.0F / 900.0F }, new float[] { 1.0F, 820.0F / 900.0F }, new float[] { 850.0F / 900.0F, 850.0F / 900.0F }, new float[] { 800.0F / 900.0F, 820.0F / 900.0F }, new float[] { 800.0F / 900.0F, 500.0F / 900.0F } }, null };
        // Two 100 by 50 unit rectangles spanning x 0.444 to 0.556, centred near y 300 and 600 of
        // 900.
        COLON = new float[][][] { new float[][] { new float[] { 400.0F / 900.0F, 275.0F / 900.0F }, new float[] { 500.0F / 900.0F, 275.0F / 900.0F }, new float[] { 500.0F / 900.0F, 325.0F / 900.0F }, new float[] { 400.0F / 900.0F, 325.0F / 900.0F } }, new float[][] { new float[] { 400.0F / 900.0F, 575.0F / 900.0F }, new float[] { 500.0F / 900.0F, 575.0F / 900.0F }, new float[] { 500.0F / 900.0F, 625.0F / 900.0F }, new float[] { 400.0F / 900.0F, 625.0F / 900.0F } } };
    }

    public EightyExtraLight() {
    }

    @Override
    public final float[][][] bottom() {
        return EightyExtraLight.BOTTOM;
    }

    @Override
    public final float[][][] bottomLeft() {
        return EightyExtraLight.BOTTOM_LEFT;
    }

    @Override
    public final float[][][] bottomRight() {
        return EightyExtraLight.BOTTOM_RIGHT;
    }

    @Override
    public final float[][][] colon() {
        return EightyExtraLight.COLON;
    }

    /**
     * With width() 450, updateCharSizes gives charHeight = charWidth * 900 / 450, so charWidth 30
     * yields 60.
     */
    @Override
    public final float height() {
        return 900.0F;
    }

    @Override
    public final float[][][] middle() {
        return EightyExtraLight.MIDDLE;
    }

    @Override
    public final float[][][] top() {
        return EightyExtraLight.TOP;
    }

    @Override
    public final float[][][] topLeft() {
        return EightyExtraLight.TOP_LEFT;
    }

    @Override
    public final float[][][] topRight() {
        return EightyExtraLight.TOP_RIGHT;
    }

    @Override
    public final float width() {
        return 450.0F;
    }
}
