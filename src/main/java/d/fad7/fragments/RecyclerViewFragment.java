/*
 * Shows a RecyclerView and switches between the list, an empty-list message and a progress bar
 * with an optional caption, according to the adapter's item count. onCreateView inflates one of
 * two layouts and caches the child views. onViewCreated then installs the layout manager from
 * newLayoutManager, which is rebuilt when the screen orientation changes. setAdapter moves a data
 * observer from the old adapter to the new one, so each full data change calls updateUI.
 * setAdapter, setEmptyText and updateUI read the cached views without null checks, so they need
 * onCreateView to have run first.
 */
package d.fad7.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import d.fad7.Fad7;
import d.fad7.R;
import d.res.Views;

import unnamed.StringHelpers;

@SuppressWarnings("UnusedReturnValue")
public class RecyclerViewFragment extends Fad7 {
    private static final String CLASSNAME = "d.fad7.fragments.RecyclerViewFragment";
    /**
     * Argument key made of this class's name plus a suffix. setUseWrapContentHeight writes it and
     * getLayoutResourceId reads it.
     */
    public static final String EXTRA_USE_WRAP_CONTENT_HEIGHT = StringHelpers.concatStrings(RecyclerViewFragment.class.getName(), ".USE_WRAP_CONTENT_HEIGHT");

    private View contentView;
    private View progressBar;
    /**
     * Declared volatile so that a read on any thread sees the latest view assigned in
     * onCreateView.
     */
    private volatile RecyclerView recyclerView;
    /**
     * Last orientation seen. onCreate sets it, and onConfigurationChanged compares against it to
     * detect a real rotation.
     */
    private int screenOrientation;
    private TextView textMessage;
    private TextView textProgressBarMessage;

    /**
     * Only onChanged is overridden, so only whole-set notifications such as notifyDataSetChanged
     * refresh the view state. Range notifications fall to AdapterDataObserver's empty defaults.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override public void onChanged() {
            updateUI();
        }
    };

    /**
     * Returns 0 before the view exists or while no manager is set, and the span count for grid
     * managers. It returns 1 for any other manager, such as the default LinearLayoutManager.
     */
    public int getColumns() {
        if (recyclerView == null)
            return 0;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null)
            return 0;
        if (layoutManager instanceof GridLayoutManager)
            return ((GridLayoutManager) layoutManager).getSpanCount();
        if (layoutManager instanceof StaggeredGridLayoutManager)
            return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        return 1;
    }

    /**
     * Needs non-null arguments. A missing flag counts as false and selects the normal layout.
     */
    @LayoutRes protected int getLayoutResourceId() {
        return getArguments().getBoolean(EXTRA_USE_WRAP_CONTENT_HEIGHT, false)
                        ? R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height
                        : R.layout.fad7_f5f48ccd__fragment__recycler_view;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * The null checks make this a no-op when it is called before the view has been created.
     */
    public void hideProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (textProgressBarMessage != null)
            textProgressBarMessage.setVisibility(View.GONE);
        if (contentView != null)
            contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Override point. It runs on every updateLayoutManager call, so each rotation gets a new
     * manager instance.
     */
    public RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    /**
     * Other configuration changes, such as keyboard or locale, leave the manager alone. Only a
     * change such as portrait to landscape rebuilds it, and only when the subclass allows it.
     */
    @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (shouldUpdateLayoutManagerWhenScreenOrientationChanged() && (screenOrientation != newConfig.orientation)) {
            screenOrientation = newConfig.orientation;
            updateLayoutManager();
        }
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the starting orientation so that the first configuration change has a value to
        // compare with.
        screenOrientation = getResources().getConfiguration().orientation;
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When shown as a dialog and the inflater check fails, no view is created and the view
        // fields stay unassigned.
        if (getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater))
            return null;
        final View rootView = inflater.inflate(getLayoutResourceId(), container, false);
        contentView = rootView.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__content);
        recyclerView = Views.findById(rootView, R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        textMessage = Views.findById(rootView, R.id.fad7_f5f48ccd__fragment__recycler_view__text__message);
        progressBar = rootView.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar);
        textProgressBarMessage = Views.findById(rootView, R.id.fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message);
        return rootView;
    }

    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the views are cached, so updateLayoutManager finds the RecyclerView and
        // attaches the first manager.
        updateLayoutManager();
    }

    /**
     * A null adapter empties the list, and updateUI then shows the message or the progress bar.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        final RecyclerView.Adapter previousAdapter = recyclerView.getAdapter();
        if (previousAdapter != null) {
            // AdapterDataObserver unregistration throws IllegalStateException when the observer
            // was never registered. That happens if the adapter was set directly through
            // getRecyclerView, and the error is only logged.
            try {
                previousAdapter.unregisterAdapterDataObserver(adapterDataObserver);
            } catch (Throwable e) {
                Log.e("FAD7::0.22.1+d", e.getMessage(), e);
            }
        }
        if (adapter != null)
            adapter.registerAdapterDataObserver(adapterDataObserver);
        recyclerView.setAdapter(adapter);
        // Registering an observer fires no callback, so the state is evaluated once here.
        updateUI();
    }

    /**
     * Changing the message re-evaluates the state. An empty message keeps the progress bar up
     * while the list has no items.
     */
    public void setEmptyText(@StringRes int resId) {
        textMessage.setText(resId);
        updateUI();
    }

    public void setEmptyText(CharSequence text) {
        textMessage.setText(text);
        updateUI();
    }

    public <T extends RecyclerViewFragment> T setUseWrapContentHeight() {
        return setUseWrapContentHeight(true);
    }

    /**
     * Takes effect only if it is called before onCreateView picks the layout. It returns this,
     * cast to the caller's type, for chaining.
     */
    public <T extends RecyclerViewFragment> T setUseWrapContentHeight(boolean value) {
        getArguments().putBoolean(EXTRA_USE_WRAP_CONTENT_HEIGHT, value);
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Subclasses return false to keep the same layout manager across rotations.
     */
    public boolean shouldUpdateLayoutManagerWhenScreenOrientationChanged() {
        return true;
    }

    public void showProgressBar() {
        showProgressBarWithText(null);
    }

    public void showProgressBarWithText(@StringRes int resId) {
        showProgressBarWithText(getString(resId));
    }

    /**
     * A null or empty caption hides the caption view instead of showing a blank line.
     */
    public void showProgressBarWithText(CharSequence text) {
        if (contentView != null)
            contentView.setVisibility(View.GONE);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (textProgressBarMessage != null) {
            if (TextUtils.isEmpty(text))
                textProgressBarMessage.setVisibility(View.GONE);
            else {
                textProgressBarMessage.setText(text);
                textProgressBarMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateLayoutManager() {
        if (recyclerView != null)
            recyclerView.setLayoutManager(newLayoutManager());
    }

    /**
     * With no adapter or 0 items and an empty message, the progress bar shows, meaning still
     * loading. With 0 items and a message such as "No items", only the message shows. With, for
     * example, 3 items, only the list shows.
     */
    public void updateUI() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if ((adapter == null) || (adapter.getItemCount() == 0)) {
            if (TextUtils.isEmpty(textMessage.getText()))
                showProgressBar();
            else {
                hideProgressBar();
                recyclerView.setVisibility(View.GONE);
                textMessage.setVisibility(View.VISIBLE);
            }
        } else {
            hideProgressBar();
            textMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapter backed by a Cursor. It takes its item count from the cursor, closes the old cursor
     * when replaced, and can batch refreshes through a delayed Handler message.
     */
    @Deprecated
    public static abstract class BaseCursorAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
        /**
         * Delay in milliseconds before a batched refresh runs.
         */
        private static final long MIN_PERIOD_DATA_SET_SMOOTH_UPDATE = 250L;
        private static final int MSG_UPDATE_DATA_SET = 0;
        private Cursor cursor;
        private final Context context;

        /**
         * The no-argument Handler constructor binds to the looper of the constructing thread, so
         * the adapter must be created on a thread that has a Looper.
         */
        private final Handler handler = new Handler() {
            @Override public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_DATA_SET:
                        notifyDataSetChanged();
                        break;
                }
            }
        };

        public BaseCursorAdapter(Context context) {
            this.context = context;
        }

        /**
         * Closes the previous cursor before swapping it in. Passing the current cursor again
         * closes it, after which getItemCount reports 0. Passing null clears the data.
         */
        public synchronized void changeCursor(Cursor cursor) {
            if (this.cursor != null)
                this.cursor.close();
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public Context getContext() {
            return context;
        }

        public Cursor getCursor() {
            return cursor;
        }

        /**
         * Reports 0 for a null or closed cursor, and also when getCount throws.
         */
        @Override public int getItemCount() {
            if ((cursor != null) && !cursor.isClosed()) {
                try {
                    return cursor.getCount();
                } catch (Throwable e) {
                    Log.e("FAD7::0.22.1+d", e.getMessage(), e);
                    return 0;
                }
            }
            return 0;
        }

        /**
         * The first call schedules one refresh 250 ms later. Calls made while that message is
         * pending are dropped, so ten calls within 100 ms produce one notifyDataSetChanged.
         */
        public void smoothNotifyDataSetChanged() {
            if (!handler.hasMessages(MSG_UPDATE_DATA_SET))
                handler.sendEmptyMessageDelayed(MSG_UPDATE_DATA_SET, MIN_PERIOD_DATA_SET_SMOOTH_UPDATE);
        }
    }
}
