/*
 * Routes list-item clicks from several adapters through one listener class. The constructor stores
 * an adapter, an item and a kind code, and onClick hands the click view to the static handler
 * picked by that code. Adapter and item are cast to the types that handler expects.
 */
package app.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.verification.Verification;

public final class AdapterItemClickListener implements View.OnClickListener
{
    public final RecyclerView.Adapter adapter;
    public final Object item;
    public final int kind;

    public AdapterItemClickListener(RecyclerView.Adapter adapter, Object item, int kind)
    {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v)
    {
        final int kind = this.kind;
        final Object item = this.item;
        final RecyclerView.Adapter adapter = this.adapter;
        // Kind 0 is a text item and 1 a button item in the key sender setup, 2 a credits item, and
        // any other value a verification menu. An adapter or item that does not match its kind
        // throws ClassCastException at the cast.
        switch(kind)
        {
            case 0:
                FragmentKeySenderSetup.ContentAdapter.onTextItemClick((FragmentKeySenderSetup.ContentAdapter) adapter, (FragmentKeySenderSetup.ContentAdapter.TextItem) item, v);
                return;
            case 1:
                FragmentKeySenderSetup.ContentAdapter.onButtonItemClick((FragmentKeySenderSetup.ContentAdapter) adapter, (FragmentKeySenderSetup.ContentAdapter.ButtonItem) item, v);
                return;
            case 2:
                FragmentOfCredits.AdapterOfCredits.onItemClick((FragmentOfCredits.AdapterOfCredits) adapter, (FragmentOfCredits.AdapterOfCredits.Item) item, v);
                return;
            default:
                FragmentOfVerifying.AdapterOfVerifications.onItemMenuClick((FragmentOfVerifying.AdapterOfVerifications) adapter, (Verification) item, v);
        }
    }
}
