/*
 * Draws one dot per page of an attached ViewPager and sizes itself from the page count.
 * setViewPager registers a page-change and an adapter-change listener. Both feed setSelectedPage,
 * which stores a fractional position (page plus scroll offset), clamps it into the page range and
 * redraws. onMeasure derives width and height from radius, divider and padding unless the parent
 * fixes the size. onDraw lays the dots out left to right: it fills the dot at an exact position
 * and cross-fades fill and border for dots less than one page away.
 */
package bratania.android.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import bratania.android.fad7.R;
import bratania.android.lib.ResourceUtils;

/**
 * Shows dot indicators for a {@link ViewPager}. This view will automatically measure itself.
 *
 * <p>Implementation: A dot is a circle, with a border and a solid color.
 * <ul>
 * <li>An active page will have a full solid color.</li>
 * <li>A not-active page will have just a full border.</li>
 * <li>When a page is staying in the middle of two pages, the solid color fades in and the border fades out as the
 * page gets closer.</li>
 * </ul>
 * </p>
 */
@Keep
public final class ViewPagerIndicator extends View {

    /**
     * onPageScrolled gives the left page plus an offset in [0, 1), so their sum moves smoothly;
     * page 2 scrolled 30% toward page 3 gives 2.3.
     */
    private final ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageScrolled(int position,
                                   float positionOffset,
                                   int positionOffsetPixels) {
            super.onPageScrolled(position,
                                 positionOffset,
                                 positionOffsetPixels);
            setSelectedPage(position + positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // The snapped integer may arrive before scrolling settles; later onPageScrolled calls
            // overwrite it.
            setSelectedPage(position);
        }
    };

    private final ViewPager.OnAdapterChangeListener viewPagerOnAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {

        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager,
                                     @Nullable PagerAdapter oldAdapter,
                                     @Nullable PagerAdapter newAdapter) {
            // A new adapter may have a different page count. Reselecting the current item
            // re-clamps the value and redraws; the width is measured again.
            setSelectedPage(viewPager.getCurrentItem());
            requestLayout();
        }
    };

    private ViewPager viewPager;
    /**
     * Until a pager is attached the page count is zero, so no dot is drawn whatever this holds;
     * after any setSelectedPage it lies in [0, count) or is 0.
     */
    private float selectedPage = -1;

    /**
     * Loaded from {@linkplain R.styleable#Fad7_f5f48ccd__ViewPagerIndicator Fad7_f5f48ccd__ViewPagerIndicator} attributes.
     */
    private int borderColor,
            solidColor;
    /**
     * Used both as the stroke width and as the amount the border circle's radius is reduced.
     */
    private float borderSize;
    private float circleRadius;
    private float dividerSize;
    private Paint paint;

    @Keep
    public ViewPagerIndicator(Context context) {
        super(context);
        init(context,
             null);
    }

    @Keep
    public ViewPagerIndicator(Context context,
                              AttributeSet attrs) {
        super(context,
              attrs);
        init(context,
             attrs);
    }

    @Keep
    public ViewPagerIndicator(Context context,
                              AttributeSet attrs,
                              int defStyleAttr) {
        super(context,
              attrs,
              defStyleAttr);
        init(context,
             attrs);
    }

    @Keep
    public ViewPagerIndicator(Context context,
                              AttributeSet attrs,
                              int defStyleAttr,
                              int defStyleRes) {
        super(context,
              attrs,
              defStyleAttr,
              defStyleRes);
        init(context,
             attrs);
    }

    /**
     * Zero when there is no pager or adapter, which makes measuring add only padding and drawing
     * skip every dot.
     */
    private int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    /**
     * Loads default colors and sizes, then applies the given attributes.
     */
    private final void init(Context context,
                            AttributeSet attrs) {

        // Resource defaults are loaded first so that any attribute missing from the XML keeps
        // them.
        borderColor =
                ResourceUtils.getColor(context,
                                       R.color.fad7_f5f48ccd__view_pager_indicator__border_color);
        solidColor =
                ResourceUtils.getColor(context,
                                       R.color.fad7_f5f48ccd__view_pager_indicator__solid_color);
        borderSize =
                context.getResources()
                       .getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__border_size);
        circleRadius =
                context.getResources()
                       .getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__radius);
        dividerSize = context.getResources()
                             .getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__divider_size);

        if (attrs != null) {
            TypedArray a =
                    getContext().obtainStyledAttributes(attrs,
                                                        R.styleable.Fad7_f5f48ccd__ViewPagerIndicator);
            borderColor =
                    a.getColor(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_color,
                               borderColor);
            solidColor =
                    a.getColor(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__solid_color,
                               solidColor);
            borderSize =
                    a.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_size,
                                   borderSize);
            circleRadius =
                    a.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_android_radius,
                                   circleRadius);
            dividerSize =
                    a.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__divider_size,
                                   dividerSize);
            // Returns the TypedArray to the system pool; it must not be read after this.
            a.recycle();
        }
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST takes the minimum height capped at that size, and
     * UNSPECIFIED takes the minimum height as is.
     */
    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int result;
        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:
                result = measureMinHeight();
                if (mode == MeasureSpec.AT_MOST)
                    result = Math.min(result,
                                      size);
                break;
        }
        return result;
    }

    private int measureMinHeight() {
        int result = getPaddingTop() + getPaddingBottom();
        if (getPageCount() > 0)
            result += (int) (circleRadius * 2);
        return result;
    }

    private int measureMinWidth() {
        // From API 17 the larger of left and start padding (and of right and end) is used,
        // matching the start offset onDraw uses.
        int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                     ? Math.max(getPaddingLeft(),
                                getPaddingStart()) + Math.max(getPaddingRight(),
                                                              getPaddingEnd())
                     : getPaddingLeft() + getPaddingRight();
        final int pageCount = getPageCount();
        if (pageCount > 0)
            result += (int) (circleRadius * 2 * pageCount
                             + dividerSize * (pageCount - 1));

        return result;
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int result;
        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:
                result = measureMinWidth();
                if (mode == MeasureSpec.AT_MOST)
                    result = Math.min(result,
                                      size);
                break;
        }
        return result;
    }

    private void setSelectedPage(float selectedPage) {
        // Out-of-range values fall back to 0; for instance 4.0 after the adapter shrinks to 3
        // pages becomes 0.
        this.selectedPage =
                selectedPage >= 0
                && selectedPage < getPageCount()
                ? selectedPage : 0;
        invalidate();
    }

    @TargetApi(17)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int pageCount = getPageCount();
        final float selectedPage = this.selectedPage;
        // The first center sits one radius in from the leading padding; each later dot moves right
        // by a diameter plus the divider.
        float centerX =
                circleRadius +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                 ? Math.max(getPaddingLeft(),
                            getPaddingStart())
                 : getPaddingLeft());
        float centerY = circleRadius + getPaddingTop();
        // The paint is made once and reset on each draw, so style and alpha set for the last dot
        // of a frame do not leak into the next frame.
        if (paint == null)
            paint = new TextPaint();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderSize);
        for (int i = 0;
             i < pageCount;
             ++i) {
            // Exact float equality holds only when the position is whole, as after a scroll
            // settles.
            if (selectedPage == i) {
                paint.setColor(solidColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX,
                                  centerY,
                                  circleRadius,
                                  paint);
            } else {
                // Only the two dots around a fractional position are under 1 away: at 2.3, dot 2
                // (0.3 away) gets 70% fill and 30% border alpha, and dot 3 (0.7 away) gets 30%
                // fill and 70% border.
                float abs = Math.abs(selectedPage - i);
                if (abs < 1) {
                    paint.setColor(solidColor);
                    // Alpha is set after setColor because setColor replaces the alpha with the
                    // color's own.
                    paint.setAlpha((int) ((1 - abs) * Color.alpha(solidColor)));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX,
                                      centerY,
                                      circleRadius,
                                      paint);

                    paint.setColor(borderColor);
                    paint.setAlpha((int) (abs * Color.alpha(borderColor)));
                    paint.setStyle(Paint.Style.STROKE);
                    // The stroke is centered on the circle's path, so shrinking the radius by
                    // borderSize keeps the border's outer edge at radius minus half of borderSize,
                    // inside the dot's area.
                    canvas.drawCircle(centerX,
                                      centerY,
                                      circleRadius - borderSize,
                                      paint);
                } else {
                    paint.setColor(borderColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(centerX,
                                      centerY,
                                      circleRadius - borderSize,
                                      paint);
                }
            }

            centerX += circleRadius * 2
                       + dividerSize;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                             measureHeight(heightMeasureSpec));
    }

    /**
     * Tells this view which {@linkplain ViewPager view pages} that this view should synchronize ({@code null} to ignore).
     */
    public void setViewPager(ViewPager viewPager) {
        // The old pager is detached first so it stops driving this view.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener);
            this.viewPager.removeOnAdapterChangeListener(viewPagerOnAdapterChangeListener);
        }

        this.viewPager = viewPager;

        if (this.viewPager != null) {
            this.viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
            this.viewPager.addOnAdapterChangeListener(viewPagerOnAdapterChangeListener);
            // Syncs to the pager's current item at once instead of waiting for its next scroll.
            setSelectedPage(this.viewPager.getCurrentItem());
        }

        // A new pager may change the page count and therefore the width, so layout is requested
        // along with a redraw.
        requestLayout();
        invalidate();
    }
}
