package unnamed;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

import iab.IabActivity;

/**
 * Reports the result of acknowledging a purchase to IabActivity, which logs it.
 */
public final class AcknowledgeResponseListener implements AcknowledgePurchaseResponseListener {
    public AcknowledgeResponseListener() {}

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult br) {
        IabActivity.acknowledgeResult(br);
    }
}
