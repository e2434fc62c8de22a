package app.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.verification.Verification;

public final class AdapterClickListener implements View.OnClickListener {
    public final int kind;

    public final RecyclerView.Adapter adapter;
    public final Object item;

    public AdapterClickListener(RecyclerView.Adapter adapter, Object item, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default:
                FragmentOfVerifying.AdapterOfVerifications.on_item_clicked(
                        (FragmentOfVerifying.AdapterOfVerifications)adapter,
                        (Verification)item, view);
                return;

            case 2:
                FragmentOfCredits.AdapterOfCredits.dispatchItemClick(
                        (FragmentOfCredits.AdapterOfCredits)adapter,
                        (FragmentOfCredits.AdapterOfCredits.Item)item, view);
                return;

            case 1:
                FragmentKeySenderSetup
                        .ContentAdapter
                        .dispatchButtonItemClick(
                                (FragmentKeySenderSetup.ContentAdapter)adapter,
                                (FragmentKeySenderSetup
                                        .ContentAdapter
                                        .ButtonItem)item,
                                view);
                return;

            case 0:
                FragmentKeySenderSetup
                        .ContentAdapter
                        .dispatchTextItemClick(
                                (FragmentKeySenderSetup.ContentAdapter)adapter,
                                (FragmentKeySenderSetup
                                        .ContentAdapter
                                        .TextItem)item,
                                view);
                return;
        }
    }
}
