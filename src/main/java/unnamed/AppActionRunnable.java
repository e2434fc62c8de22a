/*
 * Runnable that carries three untyped arguments and, when run, casts them for one of four static
 * actions chosen by kind: an Api file-open call, two clipboard writes, or an icon-caching call.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import app.providers.Api;

import d.about.IconProvider;
import d.ass.App;
import d.wls.DickClipboard;

import java.util.concurrent.Future;

public final class AppActionRunnable implements Runnable
{
    public final int kind;
    /**
     * The types object, object2 and object3 must have depend on kind; the casts in run set what
     * the constructor's caller has to pass.
     */
    public final Object object;
    public final Object object2;
    public final Object object3;

    public AppActionRunnable( Object object, int kind, Object object2, Object object3 )
    {
        this.kind = kind;
        this.object = object;
        this.object2 = object2;
        this.object3 = object3;
    }

    @Override
    public final void run()
    {
        // Any kind other than 0, 1 or 2, negative values included, falls to cacheIcon. A wrongly
        // typed argument fails with ClassCastException only when run executes, not at
        // construction.
        switch ( kind )
        {
            case 0:
                Api.openFileAsync( (Future) object, (Api) object2, (String) object3 );
                break;
            case 1:
                DickClipboard.setPrimaryClipText( (Context) object, (CharSequence) object2, (CharSequence) object3 );
                break;
            case 2:
                DickClipboard.setPrimaryClipUri( (Context) object, (CharSequence) object2, (Uri) object3 );
                break;
            default:
                IconProvider.cacheIcon( (App) object, (Context) object2, (Runnable) object3 );
                break;
        }
    }
}
