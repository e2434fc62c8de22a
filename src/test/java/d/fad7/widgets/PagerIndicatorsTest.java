package d.fad7.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pager's dots and title follow the pager they are given. */
@RunWith(RobolectricTestRunner.class)
public class PagerIndicatorsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static PagerAdapter pages(final int count) {
		return new PagerAdapter() {
			@Override public int getCount() { return count; }
			@Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }
			@Override public CharSequence getPageTitle(int position) { return "page " + position; }
		};
	}

	/** A jump to another page, with no scroll between, shows that page's title. */
	@Test
	public void title_follows_a_jump_to_another_page() {
		ViewPager pager = new ViewPager(context);
		pager.setAdapter(pages(3));
		ViewPagerTitleIndicator title = new ViewPagerTitleIndicator(context);
		title.setViewPager(pager);
		assertEquals("PAGE 0", title.getText().toString());

		pager.setCurrentItem(2, false);
		assertEquals("PAGE 2", title.getText().toString());
	}

	/** Another adapter with another page count asks for a new measure, so the row of dots fits it. */
	@Test
	public void dots_are_measured_again_for_a_new_adapter() {
		ViewPager pager = new ViewPager(context);
		pager.setAdapter(pages(3));
		ViewPagerIndicator dots = new ViewPagerIndicator(context);
		dots.setViewPager(pager);
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		dots.measure(unspecified, unspecified);
		dots.layout(0, 0, dots.getMeasuredWidth(), dots.getMeasuredHeight());
		assertFalse(dots.isLayoutRequested());

		pager.setAdapter(pages(5));
		assertTrue(dots.isLayoutRequested());
	}
}
