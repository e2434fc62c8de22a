/*
 * Observer that casts each emitted value to a Cursor and forwards it, with the fragment, to one of
 * two SigningFilesFragment handlers. This lets one class serve two cursor sources, told apart by
 * kind.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.Observer;

import app.fragments.SigningFilesFragment;

public final class FilesCursorObserver implements Observer
{
    public final int kind;
    public final SigningFilesFragment fragment;

    public FilesCursorObserver( SigningFilesFragment fragment, int kind )
    {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged( Object obj )
    {
        int kind = this.kind;
        SigningFilesFragment fragment = this.fragment;
        // A value that is not a Cursor throws ClassCastException here; null passes the cast and
        // reaches the handler as null.
        Cursor cursor = (Cursor) obj;

        switch ( kind )
        {
            case 0:
                SigningFilesFragment.onFirstCursorChanged( fragment, cursor );
                break;
            default:
                SigningFilesFragment.onSecondCursorChanged( fragment, cursor );
                break;
        }
    }
}
