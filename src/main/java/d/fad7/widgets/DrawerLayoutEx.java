/*
 * Extends DrawerLayout so that touches landing on registered views are kept from being intercepted
 * while any drawer is open. Each constructor builds a listener that counts drawers as they report
 * opened and closed, then registers it through init. onInterceptTouchEvent reads that count and
 * the set filled by addSubScrollableViews before handing the event on to DrawerLayout's own
 * interception.
 */
package d.fad7.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public final class DrawerLayoutEx extends DrawerLayout
{
    /**
     * Rises on each onDrawerOpened and falls on each onDrawerClosed, so with two drawers open it
     * reads 2; interception only checks whether it is above zero.
     */
    private final AtomicInteger drawerOpenedCount; // number of drawers currently open
    private final DrawerListener drawerListener;
    private Set<View> subScrollableViews;

    @Keep
    public DrawerLayoutEx(@NonNull Context context)
    {
        super(context);
        drawerOpenedCount = new AtomicInteger(0);
        drawerListener = new SimpleDrawerListener()
        {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                drawerOpenedCount.decrementAndGet();
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                drawerOpenedCount.incrementAndGet();
            }
        };
        // Runs after drawerListener is assigned, so the listener registered here is the one just
        // built.
        init();

    }

    @Keep
    public DrawerLayoutEx(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        drawerOpenedCount = new AtomicInteger(0);
        drawerListener = new SimpleDrawerListener()
        {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                drawerOpenedCount.decrementAndGet();
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                drawerOpenedCount.incrementAndGet();
            }
        };
        init();
    }

    private final void init() {
        addDrawerListener(drawerListener);
    }

    @Keep
    public DrawerLayoutEx(@NonNull Context context, @Nullable AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
        drawerOpenedCount = new AtomicInteger(0);
        drawerListener = new SimpleDrawerListener()
        {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                drawerOpenedCount.decrementAndGet();
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                drawerOpenedCount.incrementAndGet();
            }
        };
        init();
    }

    public void addSubScrollableViews(View... views)
    {
        // The set is created on first use, so subScrollableViews stays null until views are added;
        // being a HashSet, adding the same view twice keeps one entry.
        if(subScrollableViews == null) {
            subScrollableViews = new HashSet<>();
        }
        for(View view : views) {
            subScrollableViews.add(view);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Skipped when no drawer is open or no views are registered, leaving DrawerLayout's
        // interception unchanged.
        if(drawerOpenedCount.get() > 0 && (subScrollableViews != null && !subScrollableViews.isEmpty()))
        {
            Rect rect = new Rect();
            for(View view : subScrollableViews)
            {
                // getHitRect gives bounds in the view's parent's coordinates, while ev's x and y
                // are relative to this layout, so the test lines up for views that are direct
                // children.
                view.getHitRect(rect);
                if(rect.contains((int) ev.getX(), (int) ev.getY()))
                {
                    requestDisallowInterceptTouchEvent(true);// pass the event to your subview
                    break;
                }
            }
        }
        // The result still comes from DrawerLayout's own interception, called after the flag may
        // have been raised.
        return super.onInterceptTouchEvent(ev);
    }
}
