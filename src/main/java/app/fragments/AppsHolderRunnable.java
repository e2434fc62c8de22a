package app.fragments;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.NativeAdViewHolder;

public final class AppsHolderRunnable implements Runnable {
    public final int kind;

    public final FragmentOfApps.AdapterOfApps apps;
    public final RecyclerView.ViewHolder holder;

    public AppsHolderRunnable(FragmentOfApps.AdapterOfApps apps, RecyclerView.ViewHolder holder,
                               int kind) {
        this.kind = kind;
        this.apps = apps;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                FragmentOfApps.AdapterOfApps.notifyAppHolderChanged(
                        apps, (FragmentOfApps.AppViewHolder)holder);
                return;

            default:
                FragmentOfApps.AdapterOfApps.notifyHolderChanged(apps, holder);
                return;

            case 0:
                FragmentOfApps.AdapterOfApps.notifyAdHolderChanged(
                        apps, (NativeAdViewHolder)holder);
        }
    }
}
