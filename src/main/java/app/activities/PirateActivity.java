/*
 * Shows a non-cancellable dialog with the app name and an HTML info message. The activity finishes
 * when that dialog sends a message back to handleFad7Msg under its task id.
 */
package app.activities;

import android.os.Bundle;
import android.os.Message;

import androidx.annotation.CallSuper;

import app.R;

import d.fad7.Fad7;
import d.res.Ru;

public class PirateActivity extends BaseActivity {
	private static final String ID = "6d6e1e3f-9c19416d-5c98a608-99747077.PirateActivity";
	private static final String TASK_DIALOG = ID + ".dialog";

	@CallSuper
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		assignIntentBuilder().setUseToolbarAsActionBar(false);

		super.onCreate(savedInstanceState);

		// Shown only on first creation, so a recreated activity does not stack a second dialog.
		if (savedInstanceState == null) {
			new Fad7().setTaskId(TASK_DIALOG).addFad7Handlers(this)
					.setUseToolbarAsActionBar()
					.setTitle(R.string.app_name)
					.setMessage(Ru.fromHtml(this, R.string.html__msg_pirate_info))
					.setPositiveButton(R.string.close)
					.setCancellable(false)
					.show(getSupportFragmentManager());
		}
	}

	@CallSuper
	@Override
	public void handleFad7Msg(Fad7 currentFad7, String taskId, Message msg) {
		super.handleFad7Msg(currentFad7, taskId, msg);

		// Messages without a task id are ignored. Any message from the dialog task closes the
		// activity, whatever it contains.
		if (taskId == null)
			return;

		switch (taskId) {
			case TASK_DIALOG:
				finish();
				break;
		}
	}
}
