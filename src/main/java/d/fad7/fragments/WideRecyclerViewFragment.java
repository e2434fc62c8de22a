/*
 * Lays items out in a grid whose column count comes from an integer resource. Inside a dialog or a
 * floating window it uses one column fewer, but never fewer than one, so 3 becomes 2 and 1 stays
 * 1.
 */
package d.fad7.fragments;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import d.fad7.R;

public class WideRecyclerViewFragment extends RecyclerViewFragment {
    @Override public RecyclerView.LayoutManager newLayoutManager() {
        int spanCount = getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__wide_recycler_view__columns);
        if (getShowsDialog() || ((getActivity() != null) && getActivity().getWindow().isFloating()))
            spanCount = Math.max(1, spanCount - 1);
        return new GridLayoutManager(getContext(), spanCount);
    }
}
