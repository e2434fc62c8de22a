/*
 * Answers every verification request with Accepted, using the record's own purchase time as both
 * the accepted time and the server time, with no network call or signature check.
 */
package app.belmenia

import android.content.Context
import d.belmenia.PurchaseRecord
import d.belmenia.PurchaseServer
import d.belmenia.VerifyOutcome

/**
 * 默认 [PurchaseServer] 实现。
 *
 * **不做验签**：直接把传入记录视为已验证，以其购买时间返回 [VerifyOutcome.Accepted]。
 */
object DefaultPurchaseServer : PurchaseServer {
	override suspend fun verify_and_save (context: Context, record: PurchaseRecord): VerifyOutcome {
		return VerifyOutcome.Accepted (
			record.purchase_time_millis,
			VerifyOutcome.ServerTime (record.purchase_time_millis),
		)
	}
}
