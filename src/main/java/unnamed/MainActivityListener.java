/*
 * Serves MainActivity as both its navigation drawer listener and an AdConsent.Slots receiver.
 */
package unnamed;

import android.view.MenuItem;

import app.activities.MainActivity;

import com.google.android.material.navigation.NavigationView;

import d.ads.AdConsent;

public final class MainActivityListener implements NavigationView.OnNavigationItemSelectedListener, AdConsent.Slots
{
    public final MainActivity activity;

    public MainActivityListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // The handler's boolean goes back to NavigationView unchanged.
        return MainActivity.onNavigationItemClick(this.activity, menuItem);
    }

    @Override
    public void updated() {
        // Each consent update is answered by calling MainActivity.restartActivity on the held
        // activity.
        MainActivity.restartActivity(this.activity);
    }
}
