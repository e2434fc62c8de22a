/*
 * Dispatches view clicks to MainActivity handlers: type 0 goes to the version-info handler and any
 * other type goes to V2026.showDetailsDialog. Both receive the stored activity and the clicked
 * view.
 */
package unnamed;

import android.view.View;

import app.activities.MainActivity;
import app.activities.V2026;

public final class MainActivityClickListener implements View.OnClickListener
{
    // Selects which click handler the view click is forwarded to.
    public final int type;
    /**
     * Passed as the first argument to whichever handler runs.
     */
    public final MainActivity activity;

    public MainActivityClickListener(final MainActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.type) {
            default: {
                V2026.showDetailsDialog(this.activity, view);
                return;
            }
            case 0: {
                MainActivity.onVersionInfoClick(this.activity, view);
                return;
            }
        }
    }
}
