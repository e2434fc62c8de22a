/*
 * Makes a TextView show the uppercased title of the ViewPager page nearest the scroll position.
 * The text color fades out as a swipe nears halfway and back in as it passes. setViewPager moves
 * the single listener from the old pager to the new one, resets the remembered alpha and pushes
 * the current item at full opacity. updateTitle computes alpha from the scroll offset and recolors
 * only when that alpha changes. It picks the title by rounding position plus offset.
 */
package bratania.android.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows title of a {@link android.support.v4.view.ViewPager} with fading in/out effect. In details, this
 * indicator changes its TEXT COLOR with alpha values.
 */
@Keep
public final class ViewPagerTitleIndicator extends TextView {

    private ViewPager pager;
    private final PageChangeListener pagerOnPageChangeListener = new PageChangeListener();
    /**
     * -1 is outside the 0–255 alpha range, so the next update always applies a color.
     */
    private int lastAlpha = -1;

    @Keep
    public ViewPagerTitleIndicator(Context context) {
        super(context);
        init(null);
    }

    @Keep
    public ViewPagerTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Keep
    public ViewPagerTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Keep
    public ViewPagerTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private final void init(AttributeSet attrs) {

    }

    /**
     * @param viewPager the view pager that this view should synchronize its page.
     */
    public void setViewPager(ViewPager viewPager) {
        if (pager != null)
            pager.removeOnPageChangeListener(pagerOnPageChangeListener);

        pager = viewPager;

        if (pager != null) {
            pager.addOnPageChangeListener(pagerOnPageChangeListener);
            // The reset forces the first update on the new pager to recolor even if the alpha
            // matches the previous pager's last value.
            lastAlpha = -1;
            pagerOnPageChangeListener.updateTitle(pager.getCurrentItem(), 0f);
        }
    }

    private final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        private PageChangeListener() {
        }

        private void updateTitle(int position, float positionOffset) {
            if (position >= 0 && pager != null) {
                PagerAdapter adapter = pager.getAdapter();
                if (adapter != null && position < adapter.getCount()) {
                    int alpha;
                    // Example: offset 0 gives 255, 0.25 gives 128 (127.5 rounded), 0.5 gives 0,
                    // 0.75 gives 128, and offsets near 1 approach 255.
                    if (positionOffset <= 0.5f)
                        alpha = Math.round(255f * (1f - positionOffset / 0.5f));
                    else
                        alpha = Math.round(255f * ((positionOffset - 0.5f) / 0.5f));
                    // An unchanged alpha keeps the colour; the title is still set, as a jump to
                    // another page stays at full opacity.
                    if (lastAlpha != alpha) {
                        lastAlpha = alpha;
                        // Only the alpha is replaced; the red, green and blue of the current text
                        // color are kept.
                        int color = getCurrentTextColor();
                        setTextColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
                    }
                    if (adapter != null) {
                        // Rounding switches the title at the halfway point: position 1 with offset
                        // 0.6 shows page 2, when alpha is near 0, so the change is hidden in the
                        // fade.
                        CharSequence title = adapter.getPageTitle(Math.round(position + positionOffset));
                        // Uppercasing follows the default locale's rules, and a null title clears
                        // the text.
                        setText(title != null ? title.toString().toUpperCase(Locale.getDefault()) : null);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            updateTitle(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // A selected page counts as offset 0, which gives full opacity.
            updateTitle(position, 0f);
        }
    }
}
