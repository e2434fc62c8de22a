/*
 * Hosts the main screen: a ViewPager of six tab fragments, a bottom navigation bar and a
 * failed-jobs banner. The pager and bar are kept in sync both ways: a bar selection goes through
 * selectNavigationItem to FragmentAdapter.selectFragment, and a page change sets the bar's
 * selected item while the bar's listener is detached. A view model runs a COUNT(*) query over
 * failed jobs, and each result passes through handleCursor to updateFailedJobCounter, which shows,
 * updates and shakes the banner. Views are bound in onCreateView; the adapter and listeners are
 * attached in onViewCreated, and tapping the banner opens the failed jobs list in a dialog.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.activities.DialogActivity;
import app.providers.JobsProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import d.about.AboutFragment;
import app.arch.AcuVm;
import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.fad7.fragments.RecyclerViewFragment;
import d.res.Views;
import d.sp.SimpleContract;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fad7 implements BaseFragment {

  /**
   * The query is configured in the constructor, so it is set up once per view model instance and
   * keeps that setup across configuration changes; it yields one row holding the count of jobs
   * matching the failed-jobs selection.
   */
  public static final class ModelOfFailedJobCounter extends AcuVm {
    public ModelOfFailedJobCounter(@NonNull Application application) {
      super(application);
      this.cursor.setParams(
        SimpleContract.getContentUri(application, JobsProvider.class, JobsProvider.Jobs.class),
        new String[] { "COUNT(*)" },
        FailedJobsFragment.QUERY_SELECTION,
        null,
        null
      );
    }
  }

  private ModelOfFailedJobCounter modelOfFailedJobCounter;

  /**
   * Last count that triggered the shake; starting at 0 makes the first non-zero count shake.
   * Counts 2, 2, 5 shake at 2 and at 5, and 3, 0, 3 shakes only once, since a zero count leaves
   * this value unchanged.
   */
  private int oldFailedJobCount = 0;

  private FragmentAdapter fragmentAdapter;

  private ViewPager viewPager;
  private TextView textFailedJobs;
  private BottomNavigationView containerBottomCmds;

  /**
   * Keeps two parallel lists, filled in the same order, so index i in titles, in fragments and in
   * the pager all mean the same page.
   */
  public class FragmentAdapter extends FragmentStatePagerAdapter {
    private final List<CharSequence> titles = new ArrayList<>();
    private final List<ActivityWithFragments.FragmentInfo<Fad7>> fragments = new ArrayList<>();

    public FragmentAdapter(Context context, FragmentManager fragmentManager) {
      super(fragmentManager);
      // This order fixes the page order; selectNavigationItem and onPageSelected map classes to
      // menu ids separately, so a new page needs matching entries in all three places.
      fragments.add(new ActivityWithFragments.FragmentInfo(SigningFilesFragment.class));
      titles.add(context.getString(R.string.signing));
      fragments.add(new ActivityWithFragments.FragmentInfo(FragmentOfApps.class));
      titles.add(context.getString(R.string.apps));
      fragments.add(new ActivityWithFragments.FragmentInfo(FragmentOfVerifying.class));
      titles.add(context.getString(R.string.verifying));
      fragments.add(new ActivityWithFragments.FragmentInfo(KeystoreFilesFragment.class));
      titles.add(context.getString(R.string.text__keystores));
      fragments.add(new ActivityWithFragments.FragmentInfo(AboutFragment.class));
      titles.add(context.getString(R.string.about));
      fragments.add(new ActivityWithFragments.FragmentInfo(FragmentOfCredits.class));
      titles.add(context.getString(R.string.credits));
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
      // Each call creates a new fragment from the stored class info for that position.
      return fragments.get(position).newFragment();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
      return titles.get(position);
    }

    /**
     * Linear search by exact class identity, so a subclass does not match; the first match becomes
     * the current page and returns true, otherwise the page stays unchanged and false is returned.
     */
    public boolean selectFragment(Class<? extends Fragment> fragmentClass, ViewPager viewPager) {
      for (int i = 0; i < fragments.size(); i++) {
        if (fragments.get(i).cls == fragmentClass) {
          viewPager.setCurrentItem(i);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Static forwarders and accessors give the lambdas and the anonymous page listener explicit
   * access to this instance's private members.
   */
  public static void handleCursor(MainFragment instance, Cursor cursor) {
    instance.updateFailedJobCounterSafely(cursor);
  }

  public static boolean handleNavigationItem(MainFragment instance, MenuItem menuItem) {
    return instance.selectNavigationItem(menuItem);
  }

  public static void handleFailedJobsClick(MainFragment instance, View view) {
    instance.onFailedJobsClicked(view);
  }

  public static BottomNavigationView getContainerBottomCmds(MainFragment instance) {
    return instance.containerBottomCmds;
  }

  public static FragmentAdapter getFragmentAdapter(MainFragment instance) {
    return instance.fragmentAdapter;
  }

  public static BottomNavigationView.OnNavigationItemSelectedListener getNavigationListener(MainFragment instance) {
    return instance.onNavigationItemSelectedListenerOfContainerBottomCmds;
  }

  private final BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListenerOfContainerBottomCmds =
    item -> MainFragment.handleNavigationItem(this, item);

  private boolean selectNavigationItem(MenuItem menuItem) {
    Views.tryToFuckTheSoftKeyboard(getContext());
    final FragmentAdapter adapter = fragmentAdapter;
    final int id = menuItem.getItemId();
    // An unknown menu id maps to null; returning false then tells the bottom bar not to mark that
    // item selected.
    final Class<? extends Fragment> cls =
      id == R.id.cmd__signing ? SigningFilesFragment.class :
      id == R.id.cmd__apps ? FragmentOfApps.class :
      id == R.id.cmd__verifying ? FragmentOfVerifying.class :
      id == R.id.cmd__keystores ? KeystoreFilesFragment.class :
      id == R.id.cmd__about ? AboutFragment.class :
      id == R.id.cmd__credits ? FragmentOfCredits.class : null;
    if (cls == null) return false;
    // The adapter is null until onViewCreated; the item still counts as handled then.
    if (adapter != null) adapter.selectFragment(cls, viewPager);
    return true;
  }

  private void onFailedJobsClicked(View view) {
    final Context context = getContext();
    // The listener is shared by id check, and only the banner's id opens the dialog.
    if (view.getId() == R.id.text__failed_jobs) {
      final Bundle arguments = new Bundle();
      // Small screens get wrap-content height for the list; large screens keep the default height.
      arguments.putBoolean(RecyclerViewFragment.EXTRA_USE_WRAP_CONTENT_HEIGHT, !Fad7.ScreenSize.isLargeScreen(context));
      DialogActivity.newIntentBuilder(context)
        .setUseToolbarAsActionBar()
        .setUseFixedDialogSizeForLargeScreens()
        .setUseWrapContentHeight()
        .setFragment(FailedJobsFragment.class, arguments)
        .setTitle(R.string.text__failed_jobs)
        .setTheme(R.style.AppTheme_Dark_Dialog)
        .start();
    }
  }

  private void updateFailedJobCounterSafely(Cursor cursor) {
    try { updateFailedJobCounter(cursor); } catch (Throwable ex) { Log.e("APKS#201/7.4.4", ex.getMessage(), ex); }
  }

  private void updateFailedJobCounter(Cursor cursor) {
    // A null or empty cursor counts as zero; otherwise column 0 of the single row is the COUNT(*)
    // value.
    final int failedJobCount = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
    textFailedJobs.setVisibility(failedJobCount > 0 ? View.VISIBLE : View.GONE);
    if (failedJobCount > 0) {
      // The count fills both format arguments of the string.
      textFailedJobs.setText(getString(R.string.ptext__failed_jobs, failedJobCount, failedJobCount));
      if (oldFailedJobCount != failedJobCount) {
        oldFailedJobCount = failedJobCount;
        textFailedJobs.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    modelOfFailedJobCounter = ViewModelProviders.of(this).get(ModelOfFailedJobCounter.class);
    // No query parameters are set here, because the model's constructor already configured them.
    modelOfFailedJobCounter.cursor.observe(this, cs -> MainFragment.handleCursor(this, cs));
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // A non-null viewPager means views are still bound; onDestroyView clears it so the next call
    // inflates again.
    if (viewPager != null) {
      return null;
    }
    final View view = inflater.inflate(R.layout.fragment__main, container, false);
    viewPager = Views.findById(view, R.id.fragment__main__pager);
    textFailedJobs = Views.findById(view, R.id.text__failed_jobs);
    containerBottomCmds = Views.findById(view, R.id.container__bottom_cmds);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    viewPager = null;
  }

  private final View.OnClickListener commandViewsOnClickListener = view -> MainFragment.handleFailedJobsClick(this, view);

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Built with the child fragment manager, so the page fragments are nested in this fragment;
    // the field is set here and read by the page listener and by selectNavigationItem.
    final FragmentAdapter adapter = fragmentAdapter = new FragmentAdapter(
      getContext(),
      getChildFragmentManager()
    );

    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        // Starting a drag makes the same call made when a bar item is chosen.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
          Views.tryToFuckTheSoftKeyboard(getContext());
        }
      }

      @Override
      public void onPageSelected(int position) {
        super.onPageSelected(position);
        final FragmentAdapter adapter = MainFragment.getFragmentAdapter(MainFragment.this);
        // position is checked against getCount before indexing the adapter's fragments.
        if (adapter != null && position < adapter.getCount()) {
          // Detach the listener so selecting the item does not switch pages again
          MainFragment.getContainerBottomCmds(MainFragment.this).setOnNavigationItemSelectedListener(null);
          final Class<?> cls = adapter.fragments.get(position).cls;
          if (SigningFilesFragment.class   == cls) { MainFragment.getContainerBottomCmds(MainFragment.this).setSelectedItemId(R.id.cmd__signing);    } else
          if (FragmentOfApps.class         == cls) { MainFragment.getContainerBottomCmds(MainFragment.this).setSelectedItemId(R.id.cmd__apps);       } else
          if (FragmentOfVerifying.class   == cls) { MainFragment.getContainerBottomCmds(MainFragment.this).setSelectedItemId(R.id.cmd__verifying);  } else
          if (KeystoreFilesFragment.class  == cls) { MainFragment.getContainerBottomCmds(MainFragment.this).setSelectedItemId(R.id.cmd__keystores);  } else
          if (AboutFragment.class          == cls) { MainFragment.getContainerBottomCmds(MainFragment.this).setSelectedItemId(R.id.cmd__about);      } else
          if (FragmentOfCredits.class      == cls) { MainFragment.getContainerBottomCmds(MainFragment.this).setSelectedItemId(R.id.cmd__credits);    }
          // Reattaches the listener once the bar shows the matching item, so later user taps
          // switch pages again.
          MainFragment.getContainerBottomCmds(MainFragment.this).setOnNavigationItemSelectedListener(MainFragment.getNavigationListener(MainFragment.this));
        }
      }
    });

    textFailedJobs.setOnClickListener(commandViewsOnClickListener);
    // Attached last, after the adapter exists, so a bar selection can reach selectFragment.
    containerBottomCmds.setOnNavigationItemSelectedListener(onNavigationItemSelectedListenerOfContainerBottomCmds);
  }
}
