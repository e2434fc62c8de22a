/*
 * SavedStateProvider that builds the saved-state Bundle for one of four owner types by passing the
 * owner to that type's static method. kind must match the owner's real class, because the cast
 * happens only when saveState runs; a mismatch throws ClassCastException then.
 */
package unnamed;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.SavedStateHandle;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateSaver implements SavedStateRegistry.SavedStateProvider
{
    public final int kind;
    public final Object owner;

    public SavedStateSaver( Object owner, int kind )
    {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Bundle saveState()
    {
        // Kind 3, and any value outside 0 to 2, treats owner as a SavedStateHandle.
        switch ( kind )
        {
            case 0:
                return ComponentActivity.b( (ComponentActivity) owner );
            case 1:
                return FragmentActivity.f( (FragmentActivity) owner );
            case 2:
                return FragmentManager.b( (FragmentManager) owner );
            default:
                return SavedStateHandle.a( (SavedStateHandle) owner );
        }
    }
}
