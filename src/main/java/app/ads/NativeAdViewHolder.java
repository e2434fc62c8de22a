package app.ads;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.R;

import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * A list row that holds one native ad. Its layout is also its view type.
 */
public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    public static final int RES_LAYOUT = R.layout.admob__native_ad__small;

    public final NativeAdView adView;

    public NativeAdViewHolder(final View itemView) {
        super(itemView);
        this.adView = (NativeAdView) itemView;
    }
}
