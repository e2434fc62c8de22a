package app.fragments;

import static app.fragments.SigningFilesFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogActivity;
import app.providers.JobsProvider;

import d.fad7.fragments.RecyclerViewFragment;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The failed jobs, opened as the main screen's banner opens them; one marked done, then all. */
@RunWith(RobolectricTestRunner.class)
public class FailedJobsFragmentTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** A job row as ZsService (signing) or JarVerifierService (verifying) stores a failure. */
	void insertJob(String type, int status, int errorCode, String name) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("status", status);
		values.put("error_code", errorCode);
		values.put("name", name);
		values.put("resource", "file:///sdcard/" + name);
		app.getContentResolver().insert(SimpleContract.getContentUri(app, JobsProvider.class, JobsProvider.Jobs.class), values);
		try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); } // distinct _date_modified
	}

	int jobs() {
		try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, JobsProvider.class, JobsProvider.Jobs.class), null, null, null, null)) {
			return c.getCount();
		}
	}

	void runStartedBatchOperations() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (CPOExecutor.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildIntentService(CPOExecutor.class, intent).create().handleIntent();
			}
		}
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void failed_jobs_are_listed_with_their_messages_and_marked_done() throws Exception {
		insertJob("e03f95da-ee88-47fe-9f1d-29e2e4225b65", -2, 3, "app.apk");
		insertJob("5bfb95cc-91b6-4516-880c-9393c39639d6", -2, 1, "lib.jar");
		insertJob("e03f95da-ee88-47fe-9f1d-29e2e4225b65", -1, 0, "running.apk");

		Bundle args = new Bundle();
		args.putBoolean(RecyclerViewFragment.EXTRA_USE_WRAP_CONTENT_HEIGHT, true);
		Intent intent = DialogActivity.newIntentBuilder(app)
				.setUseToolbarAsActionBar()
				.setUseFixedDialogSizeForLargeScreens()
				.setUseWrapContentHeight()
				.setFragment(FailedJobsFragment.class, args)
				.setTitle(R.string.text__failed_jobs)
				.setTheme(R.style.AppTheme_Dark_Dialog)
				.build();
		FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		RecyclerView rv = activity.findViewById(d.fad7.R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);

		// Only status -2 rows, newest first; the text depends on the job type and its error code.
		// The list ends with one footer cell (the pager's placeholder).
		waitFor(() -> rv.getAdapter().getItemCount() == 3 && rv.getChildCount() >= 2);
		View verifying = rv.getChildAt(0), signing = rv.getChildAt(1);
		assertEquals("lib.jar", text(verifying, R.id.text__display_name));
		assertEquals(app.getString(R.string.verifying), text(verifying, R.id.text__type));
		assertEquals(app.getString(R.string.text__invalid_input), text(verifying, R.id.text__error_msg));
		assertEquals("app.apk", text(signing, R.id.text__display_name));
		assertEquals(app.getString(R.string.signing), text(signing, R.id.text__type));
		assertEquals(app.getString(R.string.text__failed_loading_keystore), text(signing, R.id.text__error_msg));

		signing.findViewById(R.id.image__done).performClick();
		runStartedBatchOperations();
		waitFor(() -> rv.getAdapter().getItemCount() == 2);
		assertEquals(2, jobs());

		// Mark all done asks first, then deletes the failed job rows; the running job stays.
		shadowOf(activity).clickMenuItem(R.id.action__mark_all_done);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg__mark_all_jobs_done), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedBatchOperations();
		assertEquals(1, jobs());
	}
}
