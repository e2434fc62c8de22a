package app.providers

import android.os.Looper
import d.belmenia.BillingRepository
import d.nairud.Nairud
import d.old_apk_signer_api.OLD_APK_SIGNER_URI
import d.old_apk_signer_api.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The caller API as its manifest entry registers it. Its key is the hidden resource /app/key, read through
 * garbage.nfs.Patches; the build has no such resource, so every caller is refused before any handshake.
 */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun drop_repository() {
        scope.cancel()
        // make() keeps one instance per process; each test gets its own.
        BillingRepository::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
    }

    /** A caller opening the API's URI (the one the old APK signer's client names) is refused with a SecurityException. */
    @Test
    fun caller_is_refused() {
        val context = RuntimeEnvironment.getApplication()
        val e = assertThrows(SecurityException::class.java) {
            context.contentResolver.openFileDescriptor(OLD_APK_SIGNER_URI, "rw")
        }
        // Patches.load_raw finds no /app/key resource
        val cause = e.cause!!
        assertTrue(cause.toString(), cause is NullPointerException)
        assertTrue(cause.stackTrace.any { it.className == "garbage.nfs.Patches\$Companion" && it.methodName == "load_raw" })
    }

    /** GET_PURCHASE_RECORD with no Play Store: billing is unavailable, so the answer is OK with no record. */
    @Test
    fun purchase_record_is_none_when_billing_is_unavailable() {
        val deferred = scope.async { Api.query_purchase_record(RuntimeEnvironment.getApplication()) }
        val deadline = System.currentTimeMillis() + 20_000
        while (!deferred.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        @Suppress("OPT_IN_USAGE")
        val response = deferred.getCompleted()
        assertEquals(Response.Code.OK, response.code)
        assertEquals("BillingRepository.event: null", response.message)
        assertTrue(response.data.is_none)
    }
}
