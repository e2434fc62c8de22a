package d.ass

import android.content.Context
import app.fragments.FragmentOfVerifyingTest.PORT
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.AppServer
import java.io.File

/** d.ass.Ass against the app-server stand-in, which the setting app.server.address/port points at. */
@RunWith(RobolectricTestRunner::class)
class AssTest {
	private val context: Context = RuntimeEnvironment.getApplication()
	private lateinit var server: AppServer

	@Before
	fun start() {
		server = AppServer.load(File("stubs/data"), PORT).start()
	}

	@After
	fun stop() = server.close()

	/** The 30-second sync stores the server's other-apps list, in rank order, for the About tab. */
	@Test
	fun sync_stores_the_servers_apps() = runBlocking {
		App.Database.sync(context)

		val apps = App.Database.load_from_db(context).apps
		assertEquals(listOf("Example Notes", "Example Files"), apps.map { it.name.value() })
		assertEquals("https://example.org/files", apps[1].website_uri)
	}

	/** The licence server grants no coupon: a code is answered "not valid". */
	@Test
	fun coupon_is_refused() = runBlocking {
		val response = Ass.spend_promo_code(Ass.parse_promo_code_str("ab-cd-ef"))

		assertEquals(Response.Code.OK, response.code)
		assertFalse(response.data.as_bool)
	}
}
