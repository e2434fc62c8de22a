/*
 * Provides one set of segment shapes for the segmented-digit view: eight polygon arrays, built
 * once in the static initializer and returned as-is by the Lines accessors, plus a nominal 500 by
 * 900 unit size. The x coordinates are fractions over 1000 and the y coordinates fractions over
 * 900, so drawLine scales them straight to charWidth and charHeight. Every shape holds one polygon
 * followed by null, except COLON, which holds two rectangles.
 */
package garbage.dgtv;

/* package */ final class Eighty
        implements Lines {
    /**
     * These arrays are shared by every caller, so writing into one changes the shape for all views
     * that use this style.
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
        // A horizontal hexagon with pointed ends at x 0.15 and 0.85, with its tips at half height
        // (50 of 900) and a thickness of 100 of 900 units, about 0.111 of the cell.
        TOP = new float[][][] { new float[][] { new float[] { 150.0F / 1000.0F, 50.0F / 900.0F }, new float[] { 250.0F / 1000.0F, 0.0F }, new float[] { 750.0F / 1000.0F, 0.0F }, new float[] { 850.0F / 1000.0F, 50.0F / 900.0F }, new float[] { 750.0F / 1000.0F, 100.0F / 900.0F }, new float[] { 250.0F / 1000.0F, 100.0F / 900.0F } }, null };
        // Vertical segments are hexagons 0.2 of the width wide. This one spans y 75 to 425 of 900,
        // stopping short of the middle bar's centre at 450 to leave a visible seam.
        TOP_LEFT = new float[][][] { new float[][] { new float[] { 100.0F / 1000.0F, 75.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 125.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 375.0F / 900.0F }, new float[] { 100.0F / 1000.0F, 425.0F / 900.0F }, new float[] { 0.0F, 375.0F / 900.0F }, new float[] { 0.0F, 125.0F / 900.0F } }, null };
        // Mirror image of TOP_LEFT about x 0.5, occupying x 0.8 to 1.0.
        TOP_RIGHT = new float[][][] { new float[][] { new float[] { 900.0F / 1000.0F, 75.0F / 900.0F }, new float[] { 1.0F, 125.0F / 900.0F }, new float[] { 1.0F, 375.0F / 900.0F }, new float[] { 900.0F / 1000.0F, 425.0F / 900.0F }, new float[] { 800.0F / 1000.0F, 375.0F / 900.0F }, new float[] { 800.0F / 1000.0F, 125.0F / 900.0F } }, null };
        // Same hexagon as TOP, moved down to centre on y 450 of 900, which is exactly half the
        // cell height.
        MIDDLE = new float[][][] { new float[][] { new float[] { 150.0F / 1000.0F, 450.0F / 900.0F }, new float[] { 250.0F / 1000.0F, 400.0F / 900.0F }, new float[] { 750.0F / 1000.0F, 400.0F / 900.0F }, new float[] { 850.0F / 1000.0F, 450.0F / 900.0F }, new float[] { 750.0F / 1000.0F, 500.0F / 900.0F }, new float[] { 250.0F / 1000.0F, 500.0F / 900.0F } }, null };
        BOTTOM = new float[][][] { new float[][] { new float[] { 150.0F / 1000.0F, 850.0F / 900.0F }, new float[] { 250.0F / 1000.0F, 800.0F / 900.0F }, new float[] { 750.0F / 1000.0F, 800.0F / 900.0F }, new float[] { 850.0F / 1000.0F, 850.0F / 900.0F }, new float[] { 750.0F / 1000.0F, 1.0F }, new float[] { 250.0F / 1000.0F, 1.0F } }, null };
        BOTTOM_LEFT = new float[][][] { new float[][] { new float[] { 100.0F / 1000.0F, 475.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 525.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 775.0F / 900.0F }, new float[] { 100.0F / 1000.0F, 825.0F / 900.0F }, new float[] { 0.0F, 775.0F / 900.0F }, new float[] { 0.0F, 525.0F / 900.0F } }, null };
        BOTTOM_RIGHT = new float[][][] { new float[][] { new float[] { 900.0F / 1000.0F, 475.0F / 900.0F }, new float[] { 1.0F, 525.0F / 900.0F }, new float[] { 1.0F, 775.0F / 900.0F }, new float[] { 900.0F / 1000.0F, 825.0F / 900.0F }, new float[] { 800.0F / 1000.0F, 775.0F / 900.0F }, new float[] { 800.0F / 1000.0F, 525.0F / 900.0F } }, null };
        // Two 0.2 by 0.111 rectangles centred on x 0.5, one spanning y 250 to 350 and the other
        // 550 to 650 of 900.
        COLON = new float[][][] { new float[][] { new float[] { 400.0F / 1000.0F, 250.0F / 900.0F }, new float[] { 600.0F / 1000.0F, 250.0F / 900.0F }, new float[] { 600.0F / 1000.0F, 350.0F / 900.0F }, new float[] { 400.0F / 1000.0F, 350.0F / 900.0F } }, new float[][] { new float[] { 400.0F / 1000.0F, 550.0F / 900.0F }, new float[] { 600.0F / 1000.0F, 550.0F / 900.0F }, new float[] { 600.0F / 1000.0F, 650.0F / 900.0F }, new float[] { 400.0F / 1000.0F, 650.0F / 900.0F } } };
    }

    public Eighty() {
    }

    @Override
    public final float[][][] bottom() {
        return Eighty.BOTTOM;
    }

    @Override
    public final float[][][] bottomLeft() {
        return Eighty.BOTTOM_LEFT;
    }

    @Override
    public final float[][][] bottomRight() {
        return Eighty.BOTTOM_RIGHT;
    }

    @Override
    public final float[][][] colon() {
        return Eighty.COLON;
    }

    /**
     * updateCharSizes divides this by width(), so 900 / 500 makes charHeight 1.8 times charWidth.
     */
    @Override
    public final float height() {
        return 900.0F;
    }

    @Override
    public final float[][][] middle() {
        return Eighty.MIDDLE;
    }

    @Override
    public final float[][][] top() {
        return Eighty.TOP;
    }

    @Override
    public final float[][][] topLeft() {
        return Eighty.TOP_LEFT;
    }

    @Override
    public final float[][][] topRight() {
        return Eighty.TOP_RIGHT;
    }

    @Override
    public final float width() {
        return 500.0F;
    }
}
