/*
 * Custom View that draws '0'-'9', ':' and '-' as filled polygon segments taken from the current
 * Style's Lines; any other character leaves its cell blank. init() reads the style, text, color
 * and character width from XML attributes. updateCharSizes() then derives charHeight and
 * textHorzGap from charWidth and the Lines aspect ratio. onMeasure sizes the view to one row of
 * equal cells plus padding. onDraw places each cell, drawChar picks its segments, and drawLine
 * scales their unit coordinates into paths. Setters ignore unchanged values and request layout
 * only when size can change.
 */
package garbage.dgtv;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public final class Dgtv
        extends View {
    private static final String ID = "Dgtv";
    /**
     * Gap between neighbouring cells as a fraction of charWidth; with charWidth 40 px each gap is
     * 8 px.
     */
    private static final float RT_HORZ_GAP = 0.2F;

    /**
     * Derived from charWidth in updateCharSizes, as is textHorzGap; neither is set anywhere else.
     */
    private float charHeight;
    private float charWidth;
    /**
     * Shared by every drawLine call; onDraw resets it before each pass, and path is reset before
     * each polygon.
     */
    private final Paint paint = new TextPaint();
    private final Path  path = new Path();
    private Style style;
    private String text;
    private int textColor;
    private float textHorzGap;

    public Dgtv(final Context context) {
        super(context);
        this.init(context, null);
    }

    public Dgtv(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public Dgtv(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    public Dgtv(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context, attrs);
    }

    /**
     * Draws at cell origin (x, y). A character outside the handled set returns before drawing, but
     * it still takes a cell and a gap, because onDraw and measureMinWidth count every character.
     */
    private void drawChar(final char ch, final Canvas canvas, final float x, final float y) {
        final Lines lines = this.style.lines;
        final float[][][][] shapes;
        switch (ch) {
            default:
                return;
            case ':': {
                shapes = new float[][][][] { lines.colon() };
                break;
            }
            case '-': {
                shapes = new float[][][][] { lines.middle() };
                break;
            }
            case '0': {
                shapes = new float[][][][] { lines.top(), lines.topLeft(), lines.topRight(), lines.bottom(), lines.bottomLeft(), lines.bottomRight() };
                break;
            }
            case '1': {
                shapes = new float[][][][] { lines.topRight(), lines.bottomRight() };
                break;
            }
            case '2': {
                shapes = new float[][][][] { lines.top(), lines.topRight(), lines.middle(), lines.bottomLeft(), lines.bottom() };
                break;
            }
            case '3': {
                shapes = new float[][][][] { lines.top(), lines.topRight(), lines.middle(), lines.bottomRight(), lines.bottom() };
                break;
            }
            case '4': {
                shapes = new float[][][][] { lines.topLeft(), lines.topRight(), lines.middle(), lines.bottomRight() };
                break;
            }
            case '5': {
                shapes = new float[][][][] { lines.top(), lines.topLeft(), lines.middle(), lines.bottomRight(), lines.bottom() };
                break;
            }
            case '6': {
                shapes = new float[][][][] { lines.top(), lines.topLeft(), lines.middle(), lines.bottomLeft(), lines.bottomRight(), lines.bottom() };
                break;
            }
            case '7': {
                shapes = new float[][][][] { lines.top(), lines.topRight(), lines.bottomRight() };
                break;
            }
            case '8': {
                shapes = new float[][][][] { lines.top(), lines.topLeft(), lines.topRight(), lines.middle(), lines.bottomLeft(), lines.bottomRight(), lines.bottom() };
                break;
            }
            case '9': {
                shapes = new float[][][][] { lines.top(), lines.topLeft(), lines.topRight(), lines.middle(), lines.bottomRight(), lines.bottom() };
                break;
            }
        }
        for (final float[][][] shape : shapes) {
            this.drawLine(shape, canvas, x, y);
        }
    }

    /**
     * Each shape is a list of closed polygons whose points are fractions of the cell. Null or
     * empty entries are skipped, which lets the Lines arrays end in null. For example, point (0.5,
     * 1.0) with charWidth 40 and charHeight 72 maps to (x + 20, y + 72).
     */
    private void drawLine(final float[][][] line, final Canvas canvas, final float x, final float y) {
        final float w = this.charWidth;
        final float h = this.charHeight;
        for (final float[][] subline : line) {
            if (subline == null || 0 == subline.length) {
                continue;
            }
            final Path path = this.path;
            path.reset();
            for (final float[] pt : subline) {
                // Because path was reset above, the first point starts the contour and later
                // points extend it; close() then joins the last point back to the first.
                if (path.isEmpty()) {
                    path.moveTo(pt[0] * w + x, pt[1] * h + y);
                } else {
                    path.lineTo(pt[0] * w + x, pt[1] * h + y);
                }
            }
            path.close();
            canvas.drawPath(path, this.paint);
        }
    }

    /**
     * EXACTLY takes the parent's size, and AT_MOST caps the content height at it. Any other mode
     * (UNSPECIFIED) uses the content height as is.
     */
    private int measureHeight(final int measureSpec) {
        final int mode = MeasureSpec.getMode(measureSpec), size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            default: {
                return this.measureMinHeight();
            }
            case MeasureSpec.AT_MOST: {
                return Math.min(this.measureMinHeight(), size);
            }
            case MeasureSpec.EXACTLY: {
                return size;
            }
        }
    }

    private int measureMinHeight() {
        // One charHeight when there is text, plus vertical padding, rounded up; charHeight 72.5
        // with padding 4 and 4 gives 81.
        return (int) Math.ceil((TextUtils.isEmpty(this.text) ? 0.0F : this.charHeight) + this.getPaddingTop() + this.getPaddingBottom());
    }

    /**
     * len cells plus len - 1 gaps plus start and end padding, rounded up; 5 characters at
     * charWidth 40 with gap 8 give 200 + 32 = 232 before padding.
     */
    private int measureMinWidth() {
        final float width;
        if (TextUtils.isEmpty(this.text)) {
            width = 0.0F;
        } else {
            final int len = this.text.length();
            final float charWidth = len * this.charWidth;
            if (len > 1) {
                width = charWidth + this.textHorzGap * (len - 1);
            } else {
                width = charWidth;
            }
        }
        return (int) Math.ceil(width + this.getPaddingStart() + this.getPaddingEnd());
    }

    /**
     * Same mode handling as measureHeight, applied to the content width.
     */
    private int measureWidth(final int measureSpec) {
        final int mode = MeasureSpec.getMode(measureSpec), size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            default: {
                return this.measureMinWidth();
            }
            case MeasureSpec.AT_MOST: {
                return Math.min(this.measureMinWidth(), size);
            }
            case MeasureSpec.EXACTLY: {
                return size;
            }
        }
    }

    /**
     * Keeps each cell at the Lines height-to-width ratio; with 900 by 500 units and charWidth 50,
     * charHeight is 90 and the gap is 10. It must run after every change to charWidth or style,
     * since measuring and drawing read only these cached values.
     */
    private void updateCharSizes() {
        this.charHeight = this.charWidth * this.style.lines.height() / this.style.lines.width();
        this.textHorzGap = this.charWidth * RT_HORZ_GAP;
    }

    public final float getCharWidth() {
        return this.charWidth;
    }

    @Override
    public final int getPaddingEnd() {
        return super.getPaddingEnd();
    }

    @Override
    public final int getPaddingStart() {
        return super.getPaddingStart();
    }

    public final Style getStyle() {
        return this.style;
    }

    public final String getText() {
        return this.text;
    }

    public final int getTextColor() {
        return this.textColor;
    }

    /**
     * Starts from Style.EIGHTY, the default width dimension and the theme's textColorPrimary
     * (black if that resolves to no resource), then lets each XML attribute override them. Text
     * stays null unless set. updateCharSizes runs last so the derived sizes match the final width
     * and style.
     */
    private void init(final Context context, final AttributeSet attrs) {
        final Resources res = context.getResources();
        this.style = Style.EIGHTY;
        this.charWidth = res.getDimension(R.dimen.dgtv__dgtv__char_width__default);
        this.textColor = get_attr_color(context, android.R.attr.textColorPrimary, Color.BLACK);
        if (null != attrs) {
            final TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.dgtv__dgtv);
            try {
                // The style attribute is an index into Style.values(), so a value out of that
                // range throws ArrayIndexOutOfBoundsException.
                this.style = Style.values()[a.getInteger(R.styleable.dgtv__dgtv_dgtv__style, this.style.ordinal())];
                this.text = a.getString(R.styleable.dgtv__dgtv_dgtv__text);
                this.textColor = a.getColor(R.styleable.dgtv__dgtv_dgtv__text_color, this.textColor);
                this.charWidth = a.getDimension(R.styleable.dgtv__dgtv_dgtv__char_width, this.charWidth);
            } finally {
                // Running recycle in finally releases the TypedArray even when reading an
                // attribute throws.
                a.recycle();
            }
        }
        this.updateCharSizes();
    }

    /**
     * Sets the paint to an anti-aliased fill in textColor on every draw. x starts at the start
     * padding and grows by charWidth + textHorzGap before each character after the first; all
     * cells share the top padding as y. With padding 4, charWidth 40 and gap 8, the third cell
     * starts at 4 + 2 * 48 = 100.
     */
    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final String text = this.text;
        if (TextUtils.isEmpty(text)) { return; }
        final Paint p = this.paint;
        p.reset();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(this.textColor);
        final int len = text.length();
        float x = this.getPaddingStart();
        final float y = this.getPaddingTop();
        for (int i = 0; i < len; ++i) {
            if (i > 0) {
                x += this.charWidth + this.textHorzGap;
            }
            this.drawChar(text.charAt(i), canvas, x, y);
        }
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        this.setMeasuredDimension(this.measureWidth(widthMeasureSpec), this.measureHeight(heightMeasureSpec));
    }

    /**
     * The width changes both the measured size and the drawing, so this recomputes the derived
     * sizes, requests layout and redraws.
     */
    public final void setCharWidth(final float charWidth) {
        if (this.charWidth == charWidth) { return; }
        this.charWidth = charWidth;
        this.updateCharSizes();
        this.requestLayout();
        this.invalidate();
    }

    /**
     * A null style is ignored and the current one is kept.
     */
    public final void setStyle(final Style style) {
        if (null == style || style == this.style) { return; }
        this.style = style;
        this.updateCharSizes();
        this.requestLayout();
        this.invalidate();
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting the same text or null again triggers
     * no layout pass.
     */
    public final void setText(final String text) {
        if (TextUtils.equals(this.text, text)) { return; }
        this.text = text;
        this.requestLayout();
        this.invalidate();
    }

    /**
     * Color affects only drawing, so this invalidates without requesting layout.
     */
    public final void setTextColor(final int color) {
        if (this.textColor == color) { return; }
        this.textColor = color;
        this.invalidate();
    }

    // helpers

    private static int get_attr_color(final Context context, final int attrId, final int defaultColor) throws Resources.NotFoundException {
        // A resource id of 0, as when the theme lacks the attribute or it holds no resource
        // reference, falls back to defaultColor.
        final int resId = resolve_res_id(context, attrId, 0);
        if (0 == resId) { return defaultColor; }
        return get_color(context, resId);
    }

    private static int get_color(final Context context, final int resId) throws Resources.NotFoundException {
        return context.getColor(resId);
    }

    /**
     * Resolves references through the theme, and returns defaultResId when the theme does not
     * define attrId.
     */
    private static int resolve_res_id(final Context context, final int attrId, final int defaultResId) throws Resources.NotFoundException {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return defaultResId;
    }
}
