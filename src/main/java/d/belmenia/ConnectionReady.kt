/*
 * Treats READY and UNAVAILABLE as settled connection states. Every other state gives false.
 */
package d.belmenia

internal fun BillingRepository.ConnectionState.isReadyOrUnavailable(): Boolean =
    this == BillingRepository.ConnectionState.READY || this == BillingRepository.ConnectionState.UNAVAILABLE
