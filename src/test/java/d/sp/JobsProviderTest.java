package d.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import app.providers.JobsProvider;

import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs table through the content resolver, as the services and the failed-jobs list use it. */
@RunWith(RobolectricTestRunner.class)
public class JobsProviderTest {
	private static final String AUTHORITY = "com.bratania.apksigner.jobs";

	private Context context;
	private ContentResolver resolver;
	private Uri jobsUri;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ProviderInfo info = new ProviderInfo();
		info.name = JobsProvider.class.getName();
		info.packageName = context.getPackageName();
		info.authority = AUTHORITY;
		shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
		Robolectric.setupContentProvider(JobsProvider.class, AUTHORITY);
		resolver = context.getContentResolver();
		jobsUri = SimpleContract.getContentUri(context, JobsProvider.class, JobsProvider.Jobs.class);
	}

	/** A failed job stored as ZsService stores it is counted by the failed-jobs query, then removed by its item URI. */
	@Test
	public void failed_job_is_listed_then_deleted_by_its_item_uri() {
		ContentValues values = new ContentValues();
		values.put("type", "e03f95da-ee88-47fe-9f1d-29e2e4225b65");
		values.put("status", -2);
		values.put("name", "app.apk");
		Uri item = resolver.insert(jobsUri, values);
		assertNotNull(item);

		try (Cursor c = resolver.query(jobsUri, null, Strings.join("status", '=', -2), null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getCount());
			// the column default and the timing columns are filled in
			assertEquals(JobsProvider.Jobs.ERROR_NONE, c.getInt(c.getColumnIndexOrThrow("error_code")));
			assertTrue(c.getLong(c.getColumnIndexOrThrow("_date_created")) > 0);
		}

		assertEquals(1, resolver.delete(item, null, null));
		try (Cursor c = resolver.query(jobsUri, new String[] {"COUNT(*)"}, null, null, null)) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
		}
	}

	/** A batch with a failing operation leaves no change behind. */
	@Test
	public void failed_batch_is_rolled_back() throws Exception {
		ContentValues ok = new ContentValues();
		ok.put("type", "t");
		ok.put("status", -2);
		ContentValues noType = new ContentValues();
		noType.put("status", -2);
		ArrayList<ContentProviderOperation> ops = CPOBuilder.newOperations(
				CPOBuilder.newInsert(jobsUri, ok).build(),
				CPOBuilder.newInsert(jobsUri, noType).build());
		try {
			resolver.applyBatch(AUTHORITY, ops);
			fail();
		} catch (OperationApplicationException expected) {
		}
		try (Cursor c = resolver.query(jobsUri, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknown_uri_is_refused() {
		resolver.query(Uri.withAppendedPath(Uri.parse("content://" + AUTHORITY), "no_such_table"), null, null, null, null);
	}
}
