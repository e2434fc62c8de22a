package d.belmenia

import android.content.Context

/**
 * Куда писать выданные права. Библиотека ничего не знает о хранилище.
 */
interface Entitlements {
    /** Вызывается с принятым результатом проверки. */
    suspend fun grant(context: Context, accepted: VerifyOutcome.Accepted)
}
