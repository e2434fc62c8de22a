package app.fragments;

import d.apps.AppInfo;

import java.util.Comparator;

public final class AppInfoComparator
        implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        return FragmentOfApps.Query.compareByLabel((AppInfo)lhs,
                                                   (AppInfo)rhs);
    }
}
