/*
 * Shows a screen with a side drawer, a toolbar and swipeable tabs, where each tab lists items read
 * from resource arrays. onCreate sets the layout through the activity options before
 * super.onCreate, then finds the views, wires up the toolbar, the drawer toggle and the navigation
 * listener, and attaches a ProfileTabsAdapter to the ViewPager and TabLayout. The adapter reads
 * the tab list once through ProfileTab.loadTabs and gives each page a ProfileTabFragment that
 * carries its ProfileTab as a parcelable argument. Once the fragment's view exists, it loads the
 * tab's items through getTabItems into a TabItemAdapter, whose rows open their uri when tapped.
 */
package bratania.android.hbprofile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.AmateurFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Toolbars;
import bratania.android.fad7.utils.Views;
import bratania.android.intents.mail.EmailIntentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Displays profile tabs. All tabs are static. They are defined by xml.
 *
 * @see ProfileTab
 */
public class HbpActivity extends ActivityWithFragments {

    private static final String TAG = HbpActivity.class.getName();

    private ViewPager viewPager;

    private DrawerLayout drawerLayout;

    private NavigationView navigationView;

    private TabLayout tabLayout;

    private ProfileTabsAdapter pagerAdapter;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Handles two drawer item ids: one sends an email and the other opens a web profile. Any
     * failure, such as no app to handle the intent, is logged rather than thrown, so a tap never
     * crashes the screen.
     */
    private final NavigationView.OnNavigationItemSelectedListener
            navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            final int id = item.getItemId();
            if (id == R.id.hbp_487c6ec2__action__contact_via_email) {
                try {
                    new EmailIntentBuilder(getContext())
                            .setRecipients(new String[]{"developer@mail.example"})
                            .send();
                } catch (Throwable e) {
                    Log.e("HBP_487C6EC2_18.0.3", e.getMessage(), e);
                }

            } else if (id == R.id.hbp_487c6ec2__action__view_upwork_profile) {
                // startActivity throws if no activity can view the link, which is why it is
                // wrapped in the try block.
                try {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("https://www.upwork.com/o/profiles/users/_~000000000000000000/")));
                } catch (Throwable e) {
                    Log.e("HBP_487C6EC2_18.0.3", e.getMessage(), e);
                }
            }
            // Returns true for every id, including unknown ones, so the navigation view always
            // treats the tap as handled.
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. The default back behaviour runs only when the drawer
        // is already closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is only assigned in onCreate, so it may still be null if this runs before
        // then.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The options are set before super.onCreate so they are already in place when the base
        // class's onCreate runs. The view ids looked up below belong to this layout.
        getActivityOptions()
                .setDefaultLayout(false)
                .setLayout(R.layout.hbp_487c6ec2__activity__hbp);

        super.onCreate(savedInstanceState);

        // The lookups come after super.onCreate, once the layout chosen above has been applied.
        drawerLayout = Views.findView(this, R.id.hbp_487c6ec2__drawer);
        viewPager = Views.findView(this, R.id.hbp_487c6ec2__pager);
        navigationView = Views.findView(this, R.id.hbp_487c6ec2__navigation);
        tabLayout = Views.findView(this, R.id.hbp_487c6ec2__tab_layout);

        final Toolbar toolbar = Views.findView(this, R.id.hbp_487c6ec2__toolbar);
        Toolbars.setUp(this, toolbar);
        setSupportActionBar(toolbar);

        navigationView.setNavigationItemSelectedListener(navigationListener);
        // Tying the toggle to the toolbar makes the toolbar's navigation button open and close the
        // drawer.
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.hbp_487c6ec2__text__open_drawer,
                R.string.hbp_487c6ec2__text__close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState sets the indicator to match the drawer's current state. The listener added
        // just above keeps it in step after that.
        drawerToggle.syncState();

        // Building the adapter reads the whole tab list from resources once, here.
        pagerAdapter = new ProfileTabsAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The tabs take their labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes clicks on the drawer button. Every other menu item falls through to
        // the base class.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tab pager's adapter.
     */
    private class ProfileTabsAdapter extends AmateurFragmentStatePagerAdapter {

        /**
         * The tabs.
         */
        private final List<ProfileTab> tabs;

        /**
         * Creates new adapter.
         *
         * @param context resolves tabs.
         * @param fm      the fragment manager.
         */
        public ProfileTabsAdapter(Context context, FragmentManager fm) {
            super(fm);
            // This list fixes the page count and the titles for the adapter's whole lifetime.
            tabs = ProfileTab.loadTabs(context);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment and hands it the tab through its arguments, not
            // through a constructor.
            return new ProfileTabFragment()
                    .withProfileTab(tabs.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }
    }

    /**
     * The tab description.
     */
    private static class ProfileTab implements Parcelable {

        /**
         * Reads the title and then contentId, which is the same order writeToParcel writes them
         * in. Changing one order without the other would mix up the fields.
         */
        public static final Creator<ProfileTab> CREATOR = new Creator<ProfileTab>() {
            @Override
            public ProfileTab createFromParcel(Parcel in) {
                return new ProfileTab(in.readString(), in.readInt());
            }

            @Override
            public ProfileTab[] newArray(int size) {
                return new ProfileTab[size];
            }
        };

        /**
         * Holds the item list once it has been built. It is not written to the parcel, so a tab
         * recreated from a parcel starts empty and loads its items again.
         */
        private final AtomicReference<List<ProfileItem>> cachedTabs = new AtomicReference<>();

        public final String title;

        /**
         * Array resource id of the tab's items. It is 0 when the tab's style has no content
         * attribute.
         */
        private final int contentId;

        /**
         * Creates new tab.
         *
         * @param title     the tab title.
         * @param contentId the array resource ID of the tab items.
         */
        public ProfileTab(String title, int contentId) {
            this.title = title;
            this.contentId = contentId;
        }

        /**
         * Loads the tabs defined in resources.
         *
         * @param context the context.
         * @return the tabs.
         */
        public static List<ProfileTab> loadTabs(Context context) {
            final List<ProfileTab> result = new ArrayList<>();
            // Each entry of this outer array is a style resource id that describes one tab.
            final TypedArray resIds = context.getResources().obtainTypedArray(R.array.hbp_487c6ec2__hbp_activity__tabs);
            try {
                for (int i = 0; i < resIds.length(); i++) {
                    // Reads the title and content attributes from the entry's style. A missing
                    // style or content id falls back to 0.
                    final TypedArray ta = context.obtainStyledAttributes(resIds.getResourceId(i, 0), R.styleable.Hbp_487c6ec2__ProfileTab);
                    try {
                        result.add(new ProfileTab(
                                ta.getString(R.styleable.Hbp_487c6ec2__ProfileTab_android_title),
                                ta.getResourceId(R.styleable.Hbp_487c6ec2__ProfileTab_android_content, 0)));
                    } finally {
                        // Recycling in finally blocks returns both typed arrays even when reading
                        // an entry throws.
                        ta.recycle();
                    }
                }
            } finally {
                resIds.recycle();
            }
            return result;
        }

        /**
         * Gets tab items. This method uses caching to improve performance.
         *
         * @param context the context.
         * @return the tab items.
         */
        public List<ProfileItem> getTabItems(Context context) {
            List<ProfileItem> result;

            // Lazily builds the list and publishes it with compareAndSet. If another thread
            // installs a list first, the compareAndSet fails, the loop reads the installed list
            // and exits. Every caller therefore returns the one stored list, although concurrent
            // callers may build a list that gets thrown away.
            while ((result = cachedTabs.get()) == null) {
                result = new ArrayList<>();
                final TypedArray ids = context.getResources().obtainTypedArray(contentId);
                try {
                    for (int i = 0; i < ids.length(); i++) {
                        result.add(new ProfileItem(context, ids.getResourceId(i, 0)));
                    }
                } finally {
                    ids.recycle();
                }
                if (cachedTabs.compareAndSet(null, result)) {
                    result = cachedTabs.get();
                }
            }

            return result;
        }

        @Override
        public int describeContents() {
            // The parcel holds no file descriptors, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order must match the reads in CREATOR.
            dest.writeString(title);
            dest.writeInt(contentId);
        }
    }

    /**
     * The tab fragment.
     */
    public static class ProfileTabFragment extends RecyclerViewFragment {

        private static final String CLASS_TAG = ProfileTabFragment.class.getName();

        /**
         * The key is prefixed with the class name so it does not collide with other argument keys.
         */
        public static final String ARG_PROFILE_TAB = CLASS_TAG + ".PROFILE_TAB";

        private TabItemAdapter tabAdapter;

        /**
         * Puts the given tab into {@link #getArguments() arguments}.
         *
         * @param o   the tab.
         * @param <T> the fragment type.
         * @return this object.
         * @see #ARG_PROFILE_TAB
         */
        public <T extends ProfileTabFragment> T withProfileTab(ProfileTab o) {
            // Relies on getArguments() already being non-null, since no Bundle is created here.
            // The cast is unchecked: the caller's choice of T decides the return type.
            getArguments().putParcelable(ARG_PROFILE_TAB, o);
            return (T) this;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The tab is read back from the arguments every time the view is created, and its
            // items come from that tab's cache.
            final ProfileTab tab = getArguments().getParcelable(ARG_PROFILE_TAB);
            tabAdapter = new TabItemAdapter(tab.getTabItems(getContext()));
            // Stable ids are just the positions (see getItemId). That holds only because the item
            // list never changes after it is loaded.
            tabAdapter.setHasStableIds(true);
            setAdapter(tabAdapter);
        }

        /**
         * Adapter for {@link ProfileItem tab items}.
         */
        private class TabItemAdapter extends RecyclerView.Adapter<TabItemAdapter.TabItemViewHolder> {

            private final List<ProfileItem> items;

            /**
             * Creates a new adapter.
             *
             * @param items List of {@link ProfileItem tab items}.
             */
            public TabItemAdapter(List<ProfileItem> items) {
                this.items = items;
            }

            @Override
            public long getItemId(int position) {
                // A position is a valid id here because rows are never inserted, removed or moved.
                return position;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public TabItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TabItemViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.hbp_487c6ec2__fragment__profile_tab__list_item, parent, false));
            }

            @Override
            public void onBindViewHolder(TabItemViewHolder holder, int position) {
                final ProfileItem tab = items.get(position);
                // An icon id of 0 means the row has no icon. The bitmap is cleared and the view
                // hidden so a recycled holder does not keep the previous row's icon. The license,
                // uri and download fields below are reset on both branches for the same reason.
                if (tab.iconResId != 0) {
                    holder.imageView.setImageResource(tab.iconResId);
                    holder.imageView.setVisibility(View.VISIBLE);
                } else {
                    holder.imageView.setImageBitmap(null);
                    holder.imageView.setVisibility(View.GONE);
                }
                holder.titleView.setText(tab.title);
                holder.subtitleView.setText(tab.subtitle);
                if (TextUtils.isEmpty(tab.license)) {
                    holder.licenseView.setVisibility(View.GONE);
                } else {
                    // A license is shown only when it is non-empty, formatted through a string
                    // resource that takes it as an argument.
                    holder.licenseView.setText(getString(R.string.hbp_487c6ec2__ptext__license_x, tab.license));
                    holder.licenseView.setVisibility(View.VISIBLE);
                }
                if (tab.uri != null) {
                    holder.uriView.setText(tab.uri.toString());
                    holder.uriView.setVisibility(View.VISIBLE);
                } else {
                    holder.uriView.setText(null);
                    holder.uriView.setVisibility(View.GONE);
                }
                // Only positive counts are shown. For example, 5000 is passed into the "plus
                // downloads" format string, while 0 or a negative count hides the view.
                if (tab.downloads > 0) {
                    holder.downloadsView.setText(getString(R.string.hbp_487c6ec2__ptext__x_plus_downloads, tab.downloads));
                    holder.downloadsView.setVisibility(View.VISIBLE);
                } else
                    holder.downloadsView.setVisibility(View.GONE);
                // The listener is replaced on every bind and captures this row's item. Rows
                // without a uri ignore taps.
                holder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tab.uri != null) {
                            try {
                                // Failures such as no app to handle the uri are logged instead of
                                // crashing the list.
                                startActivity(new Intent(Intent.ACTION_VIEW, tab.uri));
                            } catch (Throwable e) {
                                Log.e("HBP_487C6EC2_18.0.3", e.getMessage(), e);
                            }
                        }
                    }
                });
            }

            /**
             * View holder for {@link ProfileItem tab item}.
             */
            public class TabItemViewHolder extends RecyclerView.ViewHolder {

                public final View contentView;

                public final ImageView imageView;

                public final TextView titleView;

                public final TextView subtitleView;

                public final TextView licenseView;

                public final TextView uriView;

                public final TextView downloadsView;

                /**
                 * Creates new view holder with the layout
                 * {@link R.layout#hbp_487c6ec2__fragment__profile_tab__list_item}
                 *
                 * @param view the item view.
                 */
                public TabItemViewHolder(View view) {
                    super(view);
                    // contentView is found with a plain findViewById and typed as a View. The
                    // other fields go through Views.findChildView, which returns the view typed as
                    // the field it is assigned to.
                    contentView = view.findViewById(R.id.hbp_487c6ec2__content);
                    imageView = Views.findChildView(view, R.id.hbp_487c6ec2__image);
                    titleView = Views.findChildView(view, R.id.hbp_487c6ec2__text__title);
                    subtitleView = Views.findChildView(view, R.id.hbp_487c6ec2__text__subtitle);
                    licenseView = Views.findChildView(view, R.id.hbp_487c6ec2__text__license);
                    uriView = Views.findChildView(view, R.id.hbp_487c6ec2__text__uri);
                    downloadsView = Views.findChildView(view, R.id.hbp_487c6ec2__text__downloads);
                }
            }
        }
    }
}
