/*
 * Returns a RecyclerView's adapter cast to the caller's expected type, or null when the view is
 * null.
 */
package d.fad7;

import androidx.recyclerview.widget.RecyclerView;

public final class Rv {

    private Rv() {
    }

    public static <T extends RecyclerView.Adapter> T getAdapter(RecyclerView recyclerView) {
        //noinspection unchecked
        return (recyclerView == null) ? null : (T) recyclerView.getAdapter();
    }
}
