/*
 * Runnable that, when run, performs one adapter action for one view holder, with the action picked
 * by the kind given at construction.
 */
package unnamed;

import d.about.AdapterOfApps;

public final class AdapterItemTask implements Runnable
{
    public final int kind;
    public final AdapterOfApps adapter;
    public final AdapterOfApps.ViewHolder holder;

    public AdapterItemTask( AdapterOfApps adapter, AdapterOfApps.ViewHolder holder, int kind )
    {
        this.kind = kind;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void run()
    {
        // Kind 0 calls notifyHolderChanged and any other kind calls postHolderRefresh; both
        // receive the same adapter and holder.
        switch ( kind )
        {
            case 0:
                AdapterOfApps.notifyHolderChanged( adapter, holder );
                break;
            default:
                AdapterOfApps.postHolderRefresh( adapter, holder );
        }
    }
}
