/*
 * Passes each consent form dismissal and its FormError to the AdConsent companion handler, keeping
 * no state.
 */
package unnamed;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

import d.ads.AdConsent;

public final class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener
{
    @Override
    public final void onConsentFormDismissed(final FormError formError) {
        AdConsent.Companion.onConsentFormDismissed2(formError);
    }
}
