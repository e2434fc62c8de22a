/*
 * Extends DrawerLayout so that chosen child views keep their touch gestures while a drawer is
 * open. Each constructor attaches a listener that counts the drawers currently open, adding one on
 * open and taking one away on close. While that count is above zero, onInterceptTouchEvent checks
 * whether the touch point falls in the hit rectangle of any registered view. If it does, the
 * layout asks not to intercept and then defers to DrawerLayout.
 */
package bratania.android.fad7.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public final class DrawerLayoutEx extends DrawerLayout {

    /**
     * Counts open drawers rather than using a flag, since a left and a right drawer can both be
     * open.
     */
    private final AtomicInteger drawerOpenedCount = new AtomicInteger(0);
    private final DrawerListener drawerListener = new SimpleDrawerListener() {

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            drawerOpenedCount.decrementAndGet();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            drawerOpenedCount.incrementAndGet();
        }
    };
    private Set<View> subScrollableViews;

    @Keep
    public DrawerLayoutEx(Context context) {
        super(context);
        init();
    }

    @Keep
    public DrawerLayoutEx(Context context,
                          AttributeSet attrs) {
        super(context,
              attrs);
        init();
    }

    @Keep
    public DrawerLayoutEx(Context context,
                          AttributeSet attrs,
                          int defStyleAttr) {
        super(context,
              attrs,
              defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so the listener is attached however the view is created.
     */
    private final void init() {

        addDrawerListener(drawerListener);
    }

    /**
     * Use this method to add sub scrollable-views.
     *
     * @param views the views.
     */
    public void addSubScrollableViews(View... views) {
        // The set is made on first use; a HashSet drops duplicates, and added views stay
        // referenced for the layout's lifetime.
        if (subScrollableViews == null)
            subScrollableViews = new HashSet<>();

        for (View v : views)
            subScrollableViews.add(v);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (drawerOpenedCount.get() > 0
            && subScrollableViews != null
            && !subScrollableViews.isEmpty()) {
            boolean disallowIntercept = false;
            Rect tmpRect = new Rect();
            for (View v : subScrollableViews) {
                // getHitRect is in the parent's coordinates while ev.getX/getY are relative to
                // this layout, so the test only matches views that are direct children.
                v.getHitRect(tmpRect);
                if (tmpRect.contains((int) ev.getX(),
                                     (int) ev.getY())) {
                    disallowIntercept = true;
                    break;
                }
            }
            // The request goes up the parent chain; the value returned is still whatever
            // DrawerLayout's own interception decides.
            if (disallowIntercept)
                requestDisallowInterceptTouchEvent(true);
            return super.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
