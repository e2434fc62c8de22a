package iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.utils.Sku;

/**
 * IabActivity with the real Play Billing client: there is no Play Store here, so billing is
 * unavailable. The time check asks a server on this machine instead of the default one.
 */
@RunWith(RobolectricTestRunner.class)
public class IabActivityTest {
	private ServerSocket server;
	private volatile long server_time;
	/** The time server answers only once onCreate() is done, as a server far away would. */
	private final CountDownLatch created = new CountDownLatch(1);

	@Before
	public void start_time_server() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {}
					created.await(20, TimeUnit.SECONDS);
					SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					f.setTimeZone(TimeZone.getTimeZone("GMT"));
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nDate: " + f.format(new Date(server_time))
							+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stop_time_server() throws Exception {
		server.close();
	}

	private IabActivity run_to_finish(String action) throws InterruptedException {
		return run_to_finish(action, server.getLocalPort());
	}

	private IabActivity run_to_finish(String action, int time_server_port) throws InterruptedException {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), IabActivity.class)
				.putExtra(IabActivity.EXTRA_SKU, Sku.NO_ADS_1)
				.putExtra(IabActivity.EXTRA_TIME_VERIFICATION_SERVER,
						"http://127.0.0.1:" + time_server_port + "/");
		ActivityController<IabActivity> controller = Robolectric.buildActivity(IabActivity.class, intent).setup();
		IabActivity activity = controller.get();
		created.countDown();
		// The time check runs on its own thread and posts the billing connection to the main looper.
		long deadline = System.currentTimeMillis() + 20000;
		while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("IabActivity did not finish", activity.isFinishing());
		return activity;
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg != null && item.msg.contains(text)) return true;
		}
		return false;
	}

	@Test
	public void purchase_ends_with_billing_unavailable_and_no_purchase() throws Exception {
		server_time = System.currentTimeMillis();
		IabActivity activity = run_to_finish(IabActivity.ACTION_PURCHASE_ITEM);
		assertTrue(logged("onBillingSetupFinished() -> response_code=3"));
		assertEquals(IabActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
	}

	@Test
	public void clock_more_than_a_day_off_the_server_fails_the_time_check() throws Exception {
		server_time = System.currentTimeMillis() - 2 * 86400000L;
		IabActivity activity = run_to_finish(IabActivity.ACTION_CONSUME_PURCHASE);
		assertEquals(IabActivity.RESULT_TIME_VERIFICATION_FAILED, shadowOf(activity).getResultCode());
	}

	@Test
	public void a_time_check_that_fails_at_once_keeps_its_result() throws Exception {
		int closed_port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed_port = closed.getLocalPort();
		}
		// no network: the check fails before onCreate() is done, and its result stays
		IabActivity activity = run_to_finish(IabActivity.ACTION_PURCHASE_ITEM, closed_port);
		assertEquals(IabActivity.RESULT_TIME_VERIFICATION_FAILED, shadowOf(activity).getResultCode());
	}
}
