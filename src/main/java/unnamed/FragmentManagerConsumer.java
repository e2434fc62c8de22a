/*
 * Lets a FragmentManager receive four kinds of host callback through the androidx Consumer
 * interface: configuration changes, Integer values, multi-window changes and picture-in-picture
 * changes. The type set at construction fixes which one an instance handles.
 */
package unnamed;

import android.content.res.Configuration;

import androidx.core.app.MultiWindowModeChangedInfo;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentManager;

public final class FragmentManagerConsumer implements Consumer
{
    // Selects which kind of value is consumed.
    public final int type;
    public final FragmentManager manager;

    public FragmentManagerConsumer(final FragmentManager manager, final int type) {
        this.type = type;
        this.manager = manager;
    }

    @Override
    public final void accept(final Object o) {
        // Types 0, 1 and 2 are matched; any other value takes the picture-in-picture branch, so
        // each instance must be registered only for the value class its type casts to.
        switch (this.type) {
            default: {
                FragmentManager.d(this.manager, (PictureInPictureModeChangedInfo)o);
                return;
            }
            case 2: {
                FragmentManager.e(this.manager, (MultiWindowModeChangedInfo)o);
                return;
            }
            case 1: {
                FragmentManager.a(this.manager, (Integer)o);
                return;
            }
            case 0: {
                FragmentManager.f(this.manager, (Configuration)o);
                return;
            }
        }
    }
}
