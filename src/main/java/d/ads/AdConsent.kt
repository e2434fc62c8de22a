/*
 * Requests fresh consent information from the User Messaging Platform when an instance is built,
 * and shows the consent form if the platform requires it. When that form is dismissed, two flags
 * are copied into a persisted config: whether ads may be requested, and whether a privacy options
 * form is required. The companion reads these flags back synchronously through runBlocking, so
 * callers can check them without waiting on the consent request. Only a change to either stored
 * flag triggers slots.updated().
 */
package d.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import app.cfg.Cfg
import app.cfg.ShitCfg
import d.nairud.Bytes
import d.nairud.Nairud
import kotlinx.coroutines.runBlocking

class AdConsent
private constructor (private val activity: Activity, private val slots: Slots?)
{
	companion object {
		/**
		 * Each call builds a new handle over the same fixed name, so all reads and writes go to
		 * one store.
		 */
		internal fun cfg (context: Context): Cfg = ShitCfg(context, "ad-consent.f762f179-d10c24a7-c76159f9-a886986a")
		
		private fun store_enabled (context: Context, enabled: Boolean) { runBlocking { cfg(context).set(KEY_ENABLED, Nairud.from(enabled)) } }
		private fun store_form_is_required (context: Context, required: Boolean) { runBlocking { cfg(context).set(KEY_FORM_IS_REQUIRED, Nairud.from(required)) } }
		
		/**
		 * Returns false when nothing, or a non-boolean value, is stored under the key, for example
		 * before the first form dismissal.
		 */
		fun form_is_required (context: Context): Boolean =
			when (val got = runBlocking { cfg(context).get(KEY_FORM_IS_REQUIRED) }) {
				is Nairud.Bool -> got.value
				else -> false
			}
		
		/**
		 * Defaults to true when unset, so ads count as enabled until a dismissal stores false.
		 */
		fun is_enabled (context: Context): Boolean =
			when (val got = runBlocking { cfg(context).get(KEY_ENABLED) }) {
				is Nairud.Bool -> got.value
				else -> true
			}
		
		fun on_create (activity: Activity, slots: Slots?) = AdConsent (activity, slots)
		/**
		 * Opens the privacy options form on demand; its callback only logs the outcome.
		 */
		fun show_form (activity: Activity) = UserMessagingPlatform.showPrivacyOptionsForm(activity) { e ->
			if (e != null)
				Log.e("d:ads", "::onConsentFormDismissed() -> err=${e.getErrorCode()}: ${e.getMessage()}")
			else
				Log.e("d:ads", "::onConsentFormDismissed() -> err=$e")
		}
		
		/**
		 * JvmStatic lets Java code call this without going through Companion; it logs the error
		 * code and message, or the null error.
		 */
		@JvmStatic
		fun hooksOnConsentInfoUpdateFailure (e: FormError?) {
			if (e != null)
				Log.e("d:ads", "::onConsentInfoUpdateFailure() -> err=${e.getErrorCode()}: ${e.getMessage()}")
			else
				Log.e("d:ads", "::onConsentInfoUpdateFailure() -> err=$e")
		}
		
		private val KEY_ENABLED = Bytes("enabled")
		private val KEY_FORM_IS_REQUIRED = Bytes("form-is-required")
	}
	
	/**
	 * When `AdConsent.on_create(activity, slots)` is called, this class triggers `slots.updated()`, if `slots != null`, in case
	 * any consent related stuff changed once the consent form is dismissed.
	**/
	interface Slots {
		fun updated()
	}
	
	// The update request starts at construction. Success leads to the form step, and failure goes
	// to hooksOnConsentInfoUpdateFailure.
	init {
		val params = ConsentRequestParameters
			.Builder()
			.build()
		
		val information = UserMessagingPlatform.getConsentInformation(activity)
		information.requestConsentInfoUpdate(
			activity,
			params,
			{
				Log.i("d:ads", "::onConsentInfoUpdateSuccess()")
				UserMessagingPlatform
					.loadAndShowConsentFormIfRequired(activity) { e ->
						if (e != null)
							Log.e("d:ads", "::onConsentFormDismissed() -> err=${e.getErrorCode()}: ${e.getMessage()}")
						else
							Log.e("d:ads", "::onConsentFormDismissed() -> err=$e")
						
						// Stored values are read first so that writes happen only on change.
						// Example: stored enabled is true and canRequestAds() is false, so false
						// is stored and up becomes true.
						val is_enabled1 = is_enabled(activity)
						val form_is_required1 = form_is_required(activity)
						var up = false
						
						// can request ads?
						if (information.canRequestAds()) {
							if (!is_enabled1) {
								store_enabled(activity, true)
								up = true
							}
						}
						else if (is_enabled1) {
							store_enabled(activity, false)
							up = true
						}
						
						// ask for consent?
						if (information.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
							if (!form_is_required1) {
								store_form_is_required(activity, true)
								up = true
							}
						}
						else if (form_is_required1) {
							store_form_is_required(activity, false)
							up = true
						}
						
						// Notifies only when a stored flag changed, so a dismissal that changes
						// nothing calls no slot.
						if (up) {
							slots?.updated()
						}
					}
			},
			{ e: FormError? -> hooksOnConsentInfoUpdateFailure(e) },
		)
	}
}
