/*
 * Shows an announcement for another app. Two seconds after the entry point runs, an indefinite
 * Snackbar appears, and its action opens a scrollable dialog of HTML text. The dialog has buttons
 * for the Play Store page and a website. showUpdateSnackbarAndDialog is the entry point and needs
 * the activity's layout to already contain the coordinator view. The other public functions are
 * wired as its Snackbar and dialog callbacks, and each link button launches an ACTION_VIEW intent
 * for a fixed web address.
 */
package app.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.R
import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.JvmStatic

object V2026 {
	@JvmStatic
	fun openWebsite(activity: MainActivity, dialog: DialogInterface, which: Int) {
		activity.startActivity (
			Intent (Intent.ACTION_VIEW, Uri.parse ("https://developer.example/index/book/apk-signer.html")),
		)
	}
	
	@JvmStatic
	fun openPlayStore(activity: MainActivity, dialog: DialogInterface, which: Int) {
		activity.startActivity (
			Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=apk.signer")),
		)
	}

	@JvmStatic
	fun showDetailsDialog(activity: MainActivity, view: View) {
		val scrollView = ScrollView (activity)
		val textView = TextView (activity)
		// Converts 16 dp to pixels; at density 2.0 this is 32 px of padding on each side.
		val padding = (16 * textView.resources.displayMetrics.density).toInt ()
		textView.setPadding (padding, padding, padding, padding)
		// LinkMovementMethod makes the links inside the HTML message clickable.
		textView.movementMethod = LinkMovementMethod.getInstance ()
		val message = activity.getString(R.string.self__html__apk_signer_material_3___message)
		textView.text = Html.fromHtml (message, Html.FROM_HTML_MODE_LEGACY)
		scrollView.addView (textView)
		AlertDialog.Builder (activity)
			.setTitle (R.string.self__apk_signer_material_3_now_available)
			.setView (scrollView)
			.setPositiveButton (R.string.self__text__open_play_store) { dialog, which -> openPlayStore (activity, dialog, which) }
			.setNeutralButton (R.string.self__text__my_website) { dialog, which -> openWebsite (activity, dialog, which) }
			.setNegativeButton (android.R.string.cancel, null)
			.show ()
	}

	@JvmStatic
	fun showUpdateSnackbarAndDialog(activity: MainActivity) {
		// The !! throws if this id is not in the current layout, so this must run after the
		// content view is set.
		val coordinatorLayout = activity.findViewById<View>(R.id.self__coordinator_layout)!!
		val snackbar = Snackbar.make(
			coordinatorLayout,
			R.string.self__apk_signer_material_3_now_available,
			Snackbar.LENGTH_INDEFINITE,
		).setAction (R.string.self__details) { view -> showDetailsDialog (activity, view) };
		// The Snackbar is built now but shown 2000 ms later via the layout's message queue;
		// LENGTH_INDEFINITE keeps it visible until it is dismissed or replaced.
		coordinatorLayout.postDelayed({ showSnackbar (snackbar) }, 2000)
	}

	private fun showSnackbar(snackbar: Snackbar) {
		snackbar.show ()
	}
}
