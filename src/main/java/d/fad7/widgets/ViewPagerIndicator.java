/*
 * Draws one circle per page of a ViewPager's adapter in a row: a filled circle for the selected
 * page and an outlined one for the others, with both blended while the pager scrolls. setViewPager
 * hooks two listeners. Page scrolls and selections feed a fractional position into
 * setSelectedPage, which clamps it and redraws, while adapter changes also ask for a new layout.
 * Measuring and drawing both derive from the page count and the radius, divider and border sizes
 * read in init, so the width grows with the number of pages.
 */
package d.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import d.fad7.R;
import d.res.Ru;

@Keep
public final class ViewPagerIndicator extends View
{
    private int borderColor;

    private int solidColor;

    private float borderSize;

    private float circleRadius;

    private float dividerSize;

    /**
     * Fractional page position, for example 1.4 while scrolling from page 1 towards page 2; the
     * initial -1 lies at least 1 from every index, so all circles draw unselected until a pager is
     * set.
     */
    private float selectedPage = -1;

    private ViewPager viewPager;

    /**
     * Built lazily in onDraw and reset on each draw, so no setting carries from one frame to the
     * next.
     */
    private Paint paint;

    private final ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // position is the left page and positionOffset the fraction towards the next, so their
            // sum is the position drawn.
            setSelectedPage(position + positionOffset);
        }

        @Override
        public void onPageSelected(int position)
        {
            super.onPageSelected(position);
            setSelectedPage(position);
        }
    };

    private final ViewPager.OnAdapterChangeListener viewPagerOnAdapterChangeListener = new ViewPager.OnAdapterChangeListener()
    {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter)
        {
            // A new adapter may have a different page count, so the position is clamped again
            // through setSelectedPage, and the width is measured again.
            setSelectedPage(viewPager.getCurrentItem());
            requestLayout();
        }
    };

    @Keep
    public ViewPagerIndicator(Context context)
    {
        super(context);
        init(context, null);
    }

    @Keep
    public ViewPagerIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    @Keep
    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Keep
    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle, int defaultResource)
    {
        super(context, attrs, defStyle, defaultResource);
        init(context, attrs);
    }

    private int getPageCount()
    {
        // With no pager or no adapter the count is 0, so only padding is measured and nothing is
        // drawn.
        if(viewPager == null)
        {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if(adapter == null)
        {
            return 0;
        }
        return adapter.getCount();
    }

    private final void init(Context context, AttributeSet attrs)
    {
        // Library defaults first; the XML attributes below override only those they set.
        borderColor = Ru.getColor(context, R.color.fad7_f5f48ccd__view_pager_indicator__border_color);
        solidColor = Ru.getColor(context, R.color.fad7_f5f48ccd__view_pager_indicator__solid_color);

        borderSize = context.getResources().getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__border_size);
        circleRadius = context.getResources().getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__radius);
        dividerSize = context.getResources().getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__divider_size);

        // Without attributes the defaults above stand.
        if(attrs == null)
        {
            return;
        }

        TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.Fad7_f5f48ccd__ViewPagerIndicator);

        borderColor = tArray.getColor(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_color, borderColor);
        solidColor = tArray.getColor(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__solid_color, solidColor);
        borderSize = tArray.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_size, borderSize);

        // The radius is read from the platform's android:radius attribute rather than one of this
        // view's own.
        circleRadius = tArray.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_android_radius, circleRadius);
        dividerSize = tArray.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__divider_size, dividerSize);
        tArray.recycle();
    }

    private int measureHeight(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if(specMode == MeasureSpec.EXACTLY)
        {
            // We were told how big to be
            result = specSize;
        } else
        {
            // Measure the height
            result = measureMinHeight();
            // UNSPECIFIED keeps the full minimum height.
            if(specMode == MeasureSpec.AT_MOST)
            {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureMinHeight()
    {
        int result = getPaddingTop() + getPaddingBottom();
        int pageCount = getPageCount();
        if(pageCount > 0)
        {
            // Height is one circle's diameter plus padding, e.g. radius 4 px with 2 px top and
            // bottom padding gives 12.
            result += (int) (circleRadius * 2);
        }

        return result;
    }

    private int measureMinWidth()
    {
        // Takes the larger of left and start padding, and of right and end, so padding set either
        // way counts.
        int result = Math.max(getPaddingLeft(), getPaddingStart()) + Math.max(getPaddingRight(), getPaddingEnd());
        int pageCount = getPageCount();
        if(pageCount > 0)
        {
            // n diameters plus n - 1 dividers: 3 pages, radius 4 and divider 6 give 3*8 + 2*6 = 36
            // px before padding; the cast truncates any fraction.
            result += (int) (pageCount * circleRadius * 2 + (pageCount - 1) * dividerSize);
        }

        return result;
    }

    private int measureWidth(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if(specMode == MeasureSpec.EXACTLY)
        {
            // We were told how big to be
            result = specSize;
        } else
        {
            // Measure the width
            result = measureMinWidth();
            if(specMode == MeasureSpec.AT_MOST)
            {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private void setSelectedPage(float position)
    {
        // Written with negations so NaN fails both tests; negatives, NaN and anything at or past
        // the page count become 0, e.g. 3.0 with 3 pages.
        if(!(position >= 0) || !(position < getPageCount()))
        {
            position = 0;
        }
        selectedPage = position;
        invalidate();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final int pageCount = getPageCount();
        final float position = selectedPage;
        // cx starts one radius past the leading padding, so the first circle touches the padding
        // edge; each loop step moves it one diameter plus a divider.
        float cx = circleRadius + Math.max(getPaddingLeft(), getPaddingStart());
        final float cy = circleRadius + getPaddingTop();

        if(this.paint == null)
        {
            this.paint = new TextPaint();
        }
        Paint paint = this.paint;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderSize);

        for(int i = 0; i < pageCount; i++)
        {
            // Exact equality holds only when position is a whole number, as after onPageSelected.
            if(position == i)// current page
            {
                paint.setColor(solidColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, circleRadius, paint);
            } else
            {
                // r is the distance from the position: at 1.4, page 1 gets r 0.4 and page 2 gets r
                // 0.6, while page 0 falls to the plain outline.
                float r = Math.abs(position - i);
                if(r < 1) // intermediate state: a page is being selected
                {
                    paint.setColor(solidColor);
                    // Fill fades with distance and the outline grows: at r 0.4 the fill keeps 60
                    // percent of solidColor's alpha and the outline gets 40 percent of
                    // borderColor's; setColor comes first because it also resets alpha.
                    paint.setAlpha((int) ((1 - r) * Color.alpha(solidColor)));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, circleRadius, paint);

                    paint.setColor(borderColor);
                    paint.setAlpha((int) (r * Color.alpha(borderColor)));
                    paint.setStyle(Paint.Style.STROKE);
                    // The outline is drawn at radius minus borderSize; the stroke of width
                    // borderSize is centred on that circle, so it stays inside the filled circle's
                    // edge.
                    canvas.drawCircle(cx, cy, circleRadius - borderSize, paint);
                } else // unselected state
                {
                    paint.setColor(borderColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(cx, cy, circleRadius - borderSize, paint);
                }
            }
            cx += circleRadius * 2 + dividerSize;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    public void setViewPager(ViewPager viewPager)
    {
        // Listeners come off the old pager first, so it no longer drives this view after a swap.
        if(this.viewPager != null)
        {
            this.viewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener);
            this.viewPager.removeOnAdapterChangeListener(viewPagerOnAdapterChangeListener);
        }

        this.viewPager = viewPager;

        if(viewPager != null)
        {
            viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
            viewPager.addOnAdapterChangeListener(viewPagerOnAdapterChangeListener);
            // Shows the pager's current page at once rather than waiting for the first scroll.
            setSelectedPage(viewPager.getCurrentItem());
        }
        // Width depends on the page count, so a new pager needs a new measure as well as a redraw.
        requestLayout();
        invalidate();
    }
}
