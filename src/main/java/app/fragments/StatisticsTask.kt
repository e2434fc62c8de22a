/*
 * Timer job that reads cached statistics from the database and posts the request and verified-app
 * counts into the two counter views. It skips the run until both views exist, and it only logs
 * failures.
 */
package app.fragments

import android.util.Log
import app.fragments.FragmentOfVerifying.Companion.LOG_TAG
import app.server.Statistics
import java.util.TimerTask

internal class StatisticsTask(private val fragment: FragmentOfVerifying) : TimerTask() {
    override fun run() {
        try {
            val context = fragment.context
            val rv1 = fragment.dgtvRequests
            val rv2 = fragment.dgtvVerifiedApps
            if (rv1 == null || rv2 == null) return
            val statistics = Statistics.load_from_db(context)
            rv1.post {
                rv1.text = statistics.verification_requests.toString();
                rv2.text = statistics.verified_apps.toString();
            }
        } catch (th: Throwable) {
            Log.e(LOG_TAG, th.message, th)
        }
    }
}
