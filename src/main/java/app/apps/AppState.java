/*
 * Lists the app states the state list can show, each carrying the string resource for its title.
 */
package app.apps;

import androidx.annotation.StringRes;

import app.R;

public enum AppState {

    SYS(R.string.sys),
    SYS_UPDATED(R.string.text__sys_updated),
    DISABLED(R.string.disabled),;

    public final @StringRes int titleResId;


    AppState(final @StringRes int titleResId) {
        this.titleResId = titleResId;
    }


}
