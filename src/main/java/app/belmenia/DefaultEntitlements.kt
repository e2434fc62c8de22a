/*
 * Grants the pro entitlement by setting the stored pro-account flag to true, without reading the
 * accepted outcome.
 */
package app.belmenia

import android.content.Context
import app.utils.AppSettings
import d.belmenia.Entitlements
import d.belmenia.VerifyOutcome

/**
 * 默认 Entitlements 实现。
 *
 * 直接通过 [AppSettings.setProAccount] 标记为已订阅，不向任何服务器要凭据，也不调任何远端 API。
 */
object DefaultEntitlements : Entitlements {
	override suspend fun grant (context: Context, accepted: VerifyOutcome.Accepted) {
		AppSettings.setProAccount (context, true)
	}
}
