/*
 * Segment shapes with bevelled outer corners. TOP and BOTTOM are four-point trapezoids wide at the
 * cell edge, and the vertical bars are five-point pentagons that reach toward the corners, so the
 * segments meet at angled joints instead of pointed tips. Coordinates are x over 1000 and y over
 * 900, and the 500 by 900 nominal size gives a 1.8 height-to-width ratio. MIDDLE and COLON match
 * the Eighty shapes.
 */
package garbage.dgtv;

/* package */ final class Ninety
        implements Lines {
    /**
     * Shared arrays returned directly by every accessor, so changing one affects every view that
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
        // Trapezoid from x 0.05 to 0.95 along the top edge, narrowing to 0.25 to 0.75 at y 100 of
        // 900.
        TOP = new float[][][] { new float[][] { new float[] { 50.0F / 1000.0F, 0.0F }, new float[] { 950.0F / 1000.0F, 0.0F }, new float[] { 750.0F / 1000.0F, 100.0F / 900.0F }, new float[] { 250.0F / 1000.0F, 100.0F / 900.0F } }, null };
        // Starts at the outer corner (0, 25 of 900), slants inward to x 0.2, and comes to a point
        // at (0.1, 425 of 900) next to the middle bar.
        TOP_LEFT = new float[][][] { new float[][] { new float[] { 0.0F, 25.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 125.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 375.0F / 900.0F }, new float[] { 100.0F / 1000.0F, 425.0F / 900.0F }, new float[] { 0.0F, 400.0F / 900.0F } }, null };
        // Mirror of TOP_LEFT; its points are listed starting from the inner upper corner, but the
        // shape closes the same way.
        TOP_RIGHT = new float[][][] { new float[][] { new float[] { 800.0F / 1000.0F, 125.0F / 900.0F }, new float[] { 1.0F, 25.0F / 900.0F }, new float[] { 1.0F, 400.0F / 900.0F }, new float[] { 900.0F / 1000.0F, 425.0F / 900.0F }, new float[] { 800.0F / 1000.0F, 375.0F / 900.0F } }, null };
        MIDDLE = new float[][][] { new float[][] { new float[] { 150.0F / 1000.0F, 450.0F / 900.0F }, new float[] { 250.0F / 1000.0F, 400.0F / 900.0F }, new float[] { 750.0F / 1000.0F, 400.0F / 900.0F }, new float[] { 850.0F / 1000.0F, 450.0F / 900.0F }, new float[] { 750.0F / 1000.0F, 500.0F / 900.0F }, new float[] { 250.0F / 1000.0F, 500.0F / 900.0F } }, null };
        // Trapezoid that is narrow at y 800 and widens to x 0.05 to 0.95 on the bottom edge at 900
        // / 900, which is 1.0.
        BOTTOM = new float[][][] { new float[][] { new float[] { 250.0F / 1000.0F, 800.0F / 900.0F }, new float[] { 750.0F / 1000.0F, 800.0F / 900.0F }, new float[] { 950.0F / 1000.0F, 900.0F / 900.0F }, new float[] { 50.0F / 1000.0F, 900.0F / 900.0F } }, null };
        // Points at (0.1, 475 of 900) toward the middle bar and reaches the outer corner at (0,
        // 875 of 900).
        BOTTOM_LEFT = new float[][][] { new float[][] { new float[] { 0.0F, 500.0F / 900.0F }, new float[] { 100.0F / 1000.0F, 475.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 525.0F / 900.0F }, new float[] { 200.0F / 1000.0F, 775.0F / 900.0F }, new float[] { 0.0F, 875.0F / 900.0F } }, null };
        BOTTOM_RIGHT = new float[][][] { new float[][] { new float[] { 800.0F / 1000.0F, 525.0F / 900.0F }, new float[] { 900.0F / 1000.0F, 475.0F / 900.0F }, new float[] { 1.0F, 500.0F / 900.0F }, new float[] { 1.0F, 875.0F / 900.0F }, new float[] { 800.0F / 1000.0F, 775.0F / 900.0F } }, null };
        COLON = new float[][][] { new float[][] { new float[] { 400.0F / 1000.0F, 250.0F / 900.0F }, new float[] { 600.0F / 1000.0F, 250.0F / 900.0F }, new float[] { 600.0F / 1000.0F, 350.0F / 900.0F }, new float[] { 400.0F / 1000.0F, 350.0F / 900.0F } }, new float[][] { new float[] { 400.0F / 1000.0F, 550.0F / 900.0F }, new float[] { 600.0F / 1000.0F, 550.0F / 900.0F }, new float[] { 600.0F / 1000.0F, 650.0F / 900.0F }, new float[] { 400.0F / 1000.0F, 650.0F / 900.0F } } };
    }

    public Ninety() {
    }

    @Override
    public final float[][][] bottom() {
        return Ninety.BOTTOM;
    }

    @Override
    public final float[][][] bottomLeft() {
        return Ninety.BOTTOM_LEFT;
    }

    @Override
    public final float[][][] bottomRight() {
        return Ninety.BOTTOM_RIGHT;
    }

    @Override
    public final float[][][] colon() {
        return Ninety.COLON;
    }

    /**
     * updateCharSizes uses height() / width(), 900 / 500, so charWidth 40 gives charHeight 72.
     */
    @Override
    public final float height() {
        return 900.0F;
    }

    @Override
    public final float[][][] middle() {
        return Ninety.MIDDLE;
    }

    @Override
    public final float[][][] top() {
        return Ninety.TOP;
    }

    @Override
    public final float[][][] topLeft() {
        return Ninety.TOP_LEFT;
    }

    @Override
    public final float[][][] topRight() {
        return Ninety.TOP_RIGHT;
    }

    @Override
    public final float width() {
        return 500.0F;
    }
}
