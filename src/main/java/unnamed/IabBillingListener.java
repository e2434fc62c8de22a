package unnamed;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.List;

import iab.IabActivity;

/**
 * Hands each billing client callback to the IabActivity that made it.
 */
public final class IabBillingListener implements PurchasesUpdatedListener,
        ConsumeResponseListener, ProductDetailsResponseListener,
        PurchasesResponseListener {
    public final IabActivity activity;

    public IabBillingListener(IabActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPurchasesUpdated(BillingResult br, List<Purchase> purchases) {
        IabActivity.purchasesUpdated(this.activity, br, purchases);
    }

    @Override
    public final void onConsumeResponse(BillingResult br, String token) {
        IabActivity.consumeResult(this.activity, br, token);
    }

    @Override
    public final void onProductDetailsResponse(BillingResult br,
            QueryProductDetailsResult qpds) {
        IabActivity.productDetailsResult(this.activity, br, qpds);
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult br, List<Purchase> purchases) {
        IabActivity.queryPurchasesResult(this.activity, br, purchases);
    }
}
