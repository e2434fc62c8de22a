package d.belmenia

import android.app.Activity
import android.content.Context
import android.os.Looper
import app.belmenia.DefaultPurchaseServer
import app.utils.Sku
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/**
 * BillingRepository with the real Play Billing client: no Play Store here, so the client answers
 * BILLING_UNAVAILABLE, which is unpaid. The client calls back on the main looper, which the test
 * idles while the repository's coroutines run on Dispatchers.IO.
 */
@RunWith(RobolectricTestRunner::class)
class BillingRepositoryTest {
    private val grants: MutableList<VerifyOutcome.Accepted> = Collections.synchronizedList(mutableListOf())
    private val events: MutableList<BillingRepository.Event> = Collections.synchronizedList(mutableListOf())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var repository: BillingRepository

    @Before
    fun make_repository() {
        repository = BillingRepository.make(
            RuntimeEnvironment.getApplication(),
            DefaultPurchaseServer,
            setOf(ProductId.Consumable(Sku.NO_ADS_1.id)),
            object : Entitlements {
                override suspend fun grant(context: Context, accepted: VerifyOutcome.Accepted) {
                    grants.add(accepted)
                }
            })
        scope.launch(start = CoroutineStart.UNDISPATCHED) { repository.events.collect { events.add(it) } }
    }

    @After
    fun drop_repository() {
        scope.cancel()
        repository.shutdown()
        // make() keeps one instance per process; each test gets its own.
        BillingRepository::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
    }

    private fun <T> await_idling_main_looper(deferred: Deferred<T>): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (!deferred.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", deferred.isCompleted)
        @Suppress("OPT_IN_USAGE")
        return deferred.getCompleted()
    }

    @Test
    fun unavailable_billing_reports_no_purchase() {
        await_idling_main_looper(scope.async { repository.reconcile() })
        assertEquals(BillingRepository.ConnectionState.UNAVAILABLE, repository.connection_state.value)
        assertEquals(emptyList<BillingRepository.Event>(), events.toList())
        assertTrue(grants.isEmpty())
    }

    @Test
    fun purchase_fails_when_billing_cannot_list_the_product() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val launched = await_idling_main_looper(
            scope.async { repository.purchase(activity, ProductId.Consumable(Sku.NO_ADS_1.id)) })
        assertFalse(launched)
        // the event reaches the collector on another thread
        val deadline = System.currentTimeMillis() + 5_000
        while (events.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val failure = events.single() as BillingRepository.Event.Failure
        assertEquals("purchase", failure.where)
        assertEquals("Unknown product: no_ads_1", failure.message)
        assertTrue(grants.isEmpty())
    }
}
