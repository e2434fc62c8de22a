package garbage.dgtv;

/**
 * Segment polygons of one glyph style, as fractions of the character cell; height() and width()
 * give the cell's proportions.
 */
/* package */ interface Lines {
    float[][][] bottom();

    float[][][] bottomLeft();

    float[][][] bottomRight();

    float[][][] colon();

    float height();

    float[][][] middle();

    float[][][] top();

    float[][][] topLeft();

    float[][][] topRight();

    float width();
}
