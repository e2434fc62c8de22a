package app.utils;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.R;

/**
 * Helper class for {@link View}.
 */
public final class Views {

    /**
     * Disables the constructor.
     */
    private Views() {
    }

    /**
     * Finds a {@link TextView} in a {@link SearchView}. Currently this always returns
     * {@code null}.
     *
     * @param sv the {@link SearchView}
     * @return the {@link TextView} in the {@link SearchView}, or {@code null} if there is no such
     * view
     */
    @Nullable
    public static TextView findSearchViewText(SearchView sv) {
        return null;
    }


    /**
     * Setups a recycler view that contains buttons at the bottom. We will add a padding at the
     * bottom.
     *
     * @param recyclerView the {@link RecyclerView} as mentioned above
     */
    public static void setupBottomRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // Resolved once when the decoration is created, not on every layout pass.
            final int bottom = recyclerView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.surface_button__height__min__4x);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                // Only the bottom edge ever gets an offset; the other sides are always zero.
                outRect.left = outRect.top = outRect.right = 0;

                RecyclerView.Adapter adapter = parent.getAdapter();
                // Only the last item gets the bottom space. With 5 items, position 4 gives 4 + 1 <
                // 5 false, so it gets the offset. Positions 0 to 3 get 0.
                if (adapter == null
                        || parent.getChildAdapterPosition(view) + 1 < adapter.getItemCount())
                    outRect.bottom = 0;
                else outRect.bottom = bottom;
            }
        });
    }
}
