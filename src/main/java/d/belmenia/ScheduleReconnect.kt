/*
 * Waits delayMs and then calls connect. Cancelling the caller during the delay skips the
 * reconnect.
 */
package d.belmenia

import kotlinx.coroutines.delay

internal suspend fun scheduleReconnect(repository: BillingRepository, delayMs: Long) {
    delay(delayMs)
    repository.connect()
}
