/*
 * Periodic timer job that fetches statistics from the server, blocking its own timer thread until
 * the call returns, then saves them to the database through the fragment's context; any failure is
 * only logged, and the next scheduled run tries again.
 */
package app.fragments

import android.util.Log
import app.fragments.FragmentOfVerifying.Companion.LOG_TAG
import app.server.Server
import app.server.Statistics
import java.util.TimerTask
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking

internal class DownloadStatisticsTask(private val fragment: FragmentOfVerifying) : TimerTask() {
    override fun run() {
        try {
            val response = runBlocking(EmptyCoroutineContext) { Server.get_statistics() }
            Log.i(LOG_TAG, "Downloading statistics from server: ${response.code}")
            Statistics.store_to_db(fragment.context, Statistics.try_from_nairud(response.data))
        } catch (th: Throwable) {
            Log.e(LOG_TAG, th.message, th)
        }
    }
}
