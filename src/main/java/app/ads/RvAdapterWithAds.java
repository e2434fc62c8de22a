/*
 * Interleaves native ad rows with the data rows of a RecyclerView adapter. The item count is the
 * data count plus an ad count, and while the ad count is positive an ad sits at every position
 * divisible by 41; positionToDataPosition maps a mixed position back to a data index. changeData
 * stores new data, asks the subclass for its item count, recomputes both counts and refreshes the
 * list. Ad rows are created and bound here, filled through the native ad cache, and redrawn by
 * posting a change once an ad arrives.
 */
package app.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RvAdapterWithAds<Data> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final String ID = "RvAdapterWithAds";

    protected final Context context;
    private final boolean isProAccount;
    protected final RecyclerView recyclerView;

    private final CacheOfNativeAds cacheOfNativeAds;

    private Data data;
    private int dataItemCount;

    private int adCount;


    public RvAdapterWithAds(final Context context, final RecyclerView rv) {
        this.context = context;
        this.recyclerView = rv;

        // With this flag set, updateDataItemCount keeps the ad count at zero.
        isProAccount = true;

        cacheOfNativeAds = null;
    }
    public abstract int getDataItemCount();


    private final void bindAdViewHolder(final NativeAdViewHolder holder) {
        // The ad is keyed by the row's item id, so each ad slot asks the cache for its own ad; the
        // callback redraws the row once an ad is ready.
        this.cacheOfNativeAds.fill_ad_or_load(
                this.context, this.getItemId(holder.getAdapterPosition()), holder.adView,
                () -> this.notifyItemChangedViaViewHolder(holder)
        );
    }


    public synchronized void changeData(final Data data) {
        this.data = data;
        this.updateDataItemCount(this.getDataItemCount());
        this.notifyDataSetChanged();
    }
    public Data getData() {
        return this.data;
    }


    @Override
    public final int getItemCount() {
        return this.dataItemCount + this.adCount;
    }


    @Override
    public long getItemId(final int position) {
        // Ad rows get distinct negative ids, e.g. position 41 gives (41 + 40) * -2 = -162; every
        // other row returns -1.
        return this.isPositionForAdView(position) ? (position + 40) * -2L : -1L;
    }


    @Override
    public int getItemViewType(final int position) {
        return this.isPositionForAdView(position) ? NativeAdViewHolder.RES_LAYOUT : 0;
    }
    // An ad occupies every 41st position, starting at 0.
    private final boolean isPositionForAdView(final int position) {
        return (this.adCount > 0) && (position % 41 == 0);
    }


    public final void notifyItemChangedViaViewHolder(final RecyclerView.ViewHolder holder) {
        if (this.recyclerView != null) {
            // Posting defers the change notification to the view's message queue, and the holder's
            // position is read only when it runs.
            this.recyclerView.post(() -> this.notifyItemChanged(holder.getAdapterPosition()));
        }
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof NativeAdViewHolder) {
            this.bindAdViewHolder((NativeAdViewHolder) holder);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int itemViewType_is_layout_id) {
        if (itemViewType_is_layout_id == NativeAdViewHolder.RES_LAYOUT) {
            return new NativeAdViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(itemViewType_is_layout_id, parent, false)
            );
        }
        return null;
    }


    private final void updateDataItemCount(final int dataItemCount) {
        this.dataItemCount = dataItemCount;
        if (this.isProAccount) {
            this.adCount = 0;
        } else {
            // At least one ad even with no data, then one per 40 items rounded up: 0 items gives
            // ceil(0.9) = 1, 100 items gives ceil(2.5) = 3.
            this.adCount = (int) Math.ceil(
                    Math.max(
                            0.9f,
                            dataItemCount / 40f
                    )
            );
        }
    }
    public final int positionToDataPosition(final int position) {
        if (this.adCount <= 0) {
            return position;
        }
        // Subtracts the ad slots at or before the position: position 1 gives 1 - 1 = 0, position
        // 42 gives 42 - ceil(1.02) = 40.
        return position - (int) Math.ceil(position / 41.0f);
    }


}
