/*
 * RecyclerView adapter whose view types come from the runtime class of each Item in a single list.
 * getItemViewType uses the class's hash code as the type and stores the class in a map.
 * onCreateViewHolder looks the class up there and passes it to the subclass's createViewHolder,
 * and bindViewHolder receives the Item itself. Subclasses supply the list through setItems.
 */
package app.picker;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class MultiTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    /**
     * Filled only by getItemViewType, so a view type can be created only after its class has been
     * reported there.
     */
    private final Map<Integer, Class<? extends Item>> viewTypeClasses;
    protected final AtomicReference<List<Item>> items;


    protected MultiTypeAdapter(Context context) {
        viewTypeClasses = new HashMap<>(2);
        items = new AtomicReference<>(null);
        this.context = context;
    }


    @Override
    public final void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }


    @Override
    public final int getItemCount() {
        List<Item> items = MultiTypeAdapter.this.items.get();
        // A null list counts as zero items.
        return (items != null) ? items.size() : 0;
    }


    protected List<Item> getItems() {
        return items.get();
    }


    @Override
    public final long getItemId(int position) {
        if (hasStableIds()) {
            // With stable IDs, each ID comes from the Item at that position.
            return items.get().get(position).getItemId();
        }
        return super.getItemId(position);
    }


    @Override
    public final int getItemViewType(int position) {
        Class<? extends Item> type = items.get().get(position).getClass();
        int viewType = type.hashCode();
        viewTypeClasses.put(viewType, type);
        return viewType;
    }


    protected void setItems(List<Item> items) {
        // Compares by identity: passing the same list instance again, even after changing its
        // contents, does not trigger notifyDataSetChanged.
        if (MultiTypeAdapter.this.items.get() == items)
            return;
        synchronized (this) {
            MultiTypeAdapter.this.items.set(items);
            notifyDataSetChanged();
        }
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewTypeClasses.get(viewType));
    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder(holder, items.get().get(position));
    }


    protected abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Class<? extends Item> type);


    protected abstract void bindViewHolder(RecyclerView.ViewHolder holder, Item item);


    public interface Item {
        long getItemId();
    }
}
