/*
 * Base RecyclerView adapter over a list of Item; subclasses create holders in makeViewHolder and
 * fill them in bindViewHolder. getItemViewType uses each item's class hash code as the view type
 * and records that type's class. onCreateViewHolder later looks the class up to pass it to
 * makeViewHolder, so it relies on RecyclerView asking for a position's type before creating a
 * holder for it. setData swaps the list and refreshes everything.
 */
package d.fad7;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unused")
public abstract class RvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String ID = "0b30f78d-c9983704-af6126b3-95492d44.RvAdapter";
    /**
     * Null until setData is called; getItemCount then reports 0, while binding, typing and id
     * lookup read the list directly and need it non-null.
     */
    protected final AtomicReference<List<Item>> data = new AtomicReference<>(null);
    /**
     * Filled only by getItemViewType; if two item classes have equal hash codes, they share one
     * type and the class recorded last wins.
     */
    private final Map<Integer, Class<? extends Item>> mapOfClasses = new HashMap<>(2);
    protected final Context context;

    @SuppressWarnings("WeakerAccess")
    public RvAdapter(Context context) {
        this.context = context;
    }

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, Item input);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return makeViewHolder(parent, mapOfClasses.get(viewType));
    }

    @Override
    public final int getItemCount() {
        List<Item> d = data.get();
        return (d != null) ? d.size() : 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder(holder, data.get().get(position));
    }

    @Override
    public final int getItemViewType(int position) {
        Class<? extends Item> itemClass = data.get().get(position).getClass();
        Integer itemType = itemClass.hashCode();
        mapOfClasses.put(itemType, itemClass);
        return itemType;
    }

    @Override
    public final long getItemId(int position) {
        // With stable ids on, each row's id is the item's own id(); otherwise RecyclerView's
        // default applies.
        return hasStableIds() ? data.get().get(position).id() : super.getItemId(position);
    }

    @Override
    public final void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    public void setData(List<Item> data) {
        // Lists are compared by reference, so passing the same list after changing it in place
        // neither stores it nor sends a notification.
        if (this.data.get() != data) {
            synchronized (this) {
                this.data.set(data);
                notifyDataSetChanged();
            }
        }
    }

    public List<Item> get_data() {
        return data.get();
    }

    public abstract RecyclerView.ViewHolder makeViewHolder(
            ViewGroup parent,
            Class<? extends Item> itemClass
    );

    public interface Item {
        long id();
    }

}
