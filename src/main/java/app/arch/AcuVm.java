/*
 * Keeps one LiveDataCursor, built without a Uri so nothing is queried until setParams supplies
 * one, and closes it when the ViewModel is cleared.
 */
package app.arch;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class AcuVm extends AndroidViewModel {
    public final LiveDataCursor cursor;

    public AcuVm(final Application app) {
        super(app);
        this.cursor = new LiveDataCursor(app);
    }

    @Override
    public final void onCleared() {
        this.cursor.close();
        super.onCleared();
    }
}
