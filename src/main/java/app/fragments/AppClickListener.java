package app.fragments;

import android.view.View;

import d.apps.AppInfo;

public final class AppClickListener implements View.OnClickListener {
    public final int kind;

    public final FragmentOfApps.AdapterOfApps apps;
    public final AppInfo info;

    public AppClickListener(FragmentOfApps.AdapterOfApps apps, AppInfo info, int kind) {
        this.kind = kind;
        this.apps = apps;
        this.info = info;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                FragmentOfApps.AdapterOfApps.onPickAppClick(apps, info, view);
                return;

            case 1:
                FragmentOfApps.AdapterOfApps.onOpenSettingsClick(apps, info,
                                                                 view);
                return;

            default:
                FragmentOfApps.AdapterOfApps.onCancelCopyClick(apps, info,
                                                               view);
        }
    }
}
