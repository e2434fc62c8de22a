/*
 * Background thread that, about once a second, posts the dialog's message with a percentage from
 * the indicator, such as "Loading (42%)". It keeps going until interrupted or until the dialog
 * stops showing. An interrupt during sleep ends the loop through the catch.
 */
package app.fragments

import android.util.Log
import androidx.appcompat.app.AlertDialog
import app.fragments.FragmentOfVerifying.Companion.LOG_TAG
import app.fragments.FragmentOfVerifying.ProgressIndicator

internal class ProgressMonitorThread(
    private val fragment: FragmentOfVerifying,
    private val dialog: AlertDialog,
    private val str: String,
    private val progressIndicator: ProgressIndicator
) : Thread() {

    override fun run() {
        try {
            // Both exit conditions are needed: callers interrupt it after their parsing step, and
            // the dialog may already be dismissed.
            while (!isInterrupted && dialog.isShowing) {
                val fragment = fragment
                val activity = fragment.activity
                activity!!.runOnUiThread {
                    val context = dialog.context
                    dialog.setMessage(String.format("%s (%,.0f%%)", str, progressIndicator.progress_indicator()))
                }
                sleep(1000L)
            }
        } catch (th: Throwable) {
            Log.e(LOG_TAG, th.message, th)
        }
        Log.i(LOG_TAG, "FragmentOfVerifying -> monitor thread finishing...")
    }
}
