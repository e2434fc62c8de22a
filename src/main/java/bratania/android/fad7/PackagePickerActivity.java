/*
 * Shows a package-picking fragment, but only on first creation. The activity copies an optional
 * title extra into the fragment and adds it through the support fragment manager. The title extra
 * may be a string resource ID or a CharSequence. The fragment uses a recycler-view layout and
 * builds a fresh adapter each time its view is created. It starts a background load once its
 * activity is created and cancels that load when it is destroyed.
 */
package bratania.android.fad7;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.lib.intents.IntentExtras;

public final class PackagePickerActivity extends ActivityWithFragments {

    private static final String className = PackagePickerActivity.class.getName();

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment already shown, so adding a new
        // one here would give a second instance.
        if (savedInstanceState == null) {
            final PackagePickerFragment f =
                    (PackagePickerFragment) (new PackagePickerFragment().initArguments());
            if (getIntent().hasExtra(IntentExtras.EXTRA_TITLE)) {
                // The extra is read as a plain Object because either type is accepted; any other
                // type is ignored and the fragment keeps its default title.
                Object title = getIntent().getExtras().get(IntentExtras.EXTRA_TITLE);
                if (title instanceof Integer)
                    f.setTitle((Integer) title);
                else if (title instanceof CharSequence)
                    f.setTitle((CharSequence) title);
            }
            f.show(getSupportFragmentManager());
        }
    }

    public static final class PackagePickerFragment
            extends RecyclerViewFragment {

        @NonNull
        private static final String className =
                PackagePickerFragment.class.getName();

        public final class PackageAdapter
                extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {

            public PackageAdapter() {
                // With stable IDs on, RecyclerView relies on getItemId to tell items apart when
                // the data changes.
                setHasStableIds(true);
            }

            @Override
            public void onBindViewHolder(@NonNull PackageViewHolder viewHolder,
                                         int position) {

            }

            @Override
            public PackageViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                        int viewType) {
                // The parent is passed so the item gets the right layout params; attachToRoot is
                // false because RecyclerView attaches the view itself.
                View v = LayoutInflater.from(parent.getContext())
                                       .inflate(R.layout.fad7_f5f48ccd__fragment__package_picker__list_item,
                                                parent,
                                                false);
                return new PackageViewHolder(v);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public int getItemCount() {
                return 0;
            }

            public class PackageViewHolder
                    extends RecyclerView.ViewHolder {

                public final TextView nameView;

                public PackageViewHolder(@NonNull View itemView) {
                    super(itemView);
                    // The name view is looked up once per holder, so binding does not have to
                    // search the item's view tree again.
                    nameView = (TextView) ViewUtils.findViewById(itemView,
                                                                 R.id.fad7_f5f48ccd__text__name);
                }
            }
        }

        private class LoadPackagesTask
                extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }

        private PackageAdapter adapter;
        private LoadPackagesTask loadTask;

        /**
         * @return the layout ID:
         * {@code R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height}.
         */
        @Override
        protected int getLayoutId() {
            return R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {

            super.onActivityCreated(savedInstanceState);
            // A new task is made each run because an AsyncTask instance can be executed only once;
            // the reference is kept so onDestroy can cancel it.
            loadTask = new LoadPackagesTask();
            loadTask.execute();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            // If the arguments lack this key, a default title is set, and it is set before
            // super.onCreate so it is already in place when the superclass runs.
            if (!getArguments().containsKey("fa951140-ccbb-4347-9edb-eb7ceb22469c.TITLE"))
                setTitle(R.string.fad7_f5f48ccd__text__pick_an_app);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onDestroy() {
            // The task is null if onActivityCreated never ran; cancel(true) also interrupts the
            // worker thread if it is running.
            if (loadTask != null)
                loadTask.cancel(true);
            super.onDestroy();
        }

        @Override
        public void onViewCreated(@NonNull View view,
                                  @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view,
                                savedInstanceState);

            // A recreated view gets a new adapter, and setAdapter hands it to the fragment's
            // recycler view.
            adapter = new PackageAdapter();
            setAdapter(adapter);
        }
    }
}
