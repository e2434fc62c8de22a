/*
 * Shows the title of a ViewPager's current page in upper case, fading it out and back in while the
 * pager scrolls between pages. setViewPager attaches an inner listener that routes both scroll and
 * selection events into updatePage. updatePage reads the enclosing view's pager field and sets the
 * view's text and the alpha of its text colour.
 */
package d.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

@Keep
public final class ViewPagerTitleIndicator extends TextView
{
    /**
     * -1 matches no computed alpha, which lies in 0 to 255, so the first update always sets the
     * colour.
     */
    private int lastAlpha = -1;

    @Nullable
    private ViewPager pager;

    private final PagerOnPageChangeListener pagerOnPageChangeListener = new PagerOnPageChangeListener();

    @Keep
    public ViewPagerTitleIndicator(Context context)
    {
        super(context);
        init(null);
    }

    @Keep
    public ViewPagerTitleIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Keep
    public ViewPagerTitleIndicator(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Keep
    public ViewPagerTitleIndicator(Context context, AttributeSet attrs, int defaultStyle, int defaultResource)
    {
        super(context, attrs, defaultStyle, defaultResource);
        init(attrs);
    }

    private final void init(AttributeSet attrs)
    {
    }

    public void setViewPager(ViewPager vp)
    {
        if(pager != null)
        {
            pager.removeOnPageChangeListener(pagerOnPageChangeListener);
        }

        pager = vp;
        if(vp == null)
        {
            return;
        }
        vp.addOnPageChangeListener(pagerOnPageChangeListener);
        // Offset 0 gives full alpha and the current title at once, before any scroll event.
        pagerOnPageChangeListener.updatePage(vp.getCurrentItem(), 0);
    }

    public final class PagerOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener
    {
        private PagerOnPageChangeListener()
        { //prevent outside instantiation.
        }

        private void updatePage(int position, float offset)
        {
            // Returns without change for a negative position, no pager, no adapter, or a position
            // past the adapter's count, so the last title stays shown.
            if(position < 0)
            {
                return;
            }

            ViewPager vp = pager;
            if(vp == null)
            {
                return;
            }

            PagerAdapter adapter = vp.getAdapter();
            if(adapter == null)
            {
                return;
            }
            if(position >= adapter.getCount())
            {
                return;
            }

            int alpha;

            // Alpha falls from 255 to 0 over the first half of a swipe and climbs back over the
            // second: offset 0.25 gives 128, 0.5 gives 0 and 0.75 gives 128.
            if(offset <= 0.5f)
            {
                alpha = Math.round(255 * (1 - offset / 0.5f));
            } else
            {
                alpha = Math.round(255 * ((offset - 0.5f) / 0.5f));
            }

            // When alpha is unchanged the colour is left as it was; the title is still set, as a
            // jump to another page stays at full opacity.
            if(lastAlpha != alpha)
            {
                lastAlpha = alpha;
                // Only the alpha is replaced; red, green and blue come from the current text
                // colour.
                int color = getCurrentTextColor();
                setTextColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            }

            CharSequence text;

            // Rounding switches the title at the halfway point, where alpha is 0: position 2 with
            // offset 0.4 shows page 2, and with offset 0.6 page 3.
            int currentPage = Math.round(position + offset);
            text = adapter.getPageTitle(currentPage);
            if(text != null)
            {
                // Upper-casing goes through toString, so any styling in the title is dropped; a
                // null title is passed to setText as is.
                text = text.toString().toUpperCase(Locale.getDefault());
            }
            setText(text);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            updatePage(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position)
        {
            super.onPageSelected(position);
            // A selection counts as offset 0, showing the title at full alpha.
            updatePage(position, 0);
        }
    }
}
