package d.fad7.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import d.fad7.ActivityWithFragments;
import d.fad7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** InputDialog's regex rule: OK stays off while the trimmed input does not match the whole pattern. */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {
    @Test
    public void regex_validator_refuses_wrong_input_and_accepts_the_code() {
        Intent intent = new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication()).build();
        ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();

        InputDialog dialog = new InputDialog()
                .setInfoText("Enter 434567 to hide this warning")
                .setMaxLines(1)
                .setRegexValidator("\\d{6}");
        dialog.setTaskId("TASK_CODE");
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = (AlertDialog) dialog.getDialog();
        EditText edit = alert.findViewById(R.id.fad7_f5f48ccd__edit);
        assertFalse(alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        edit.setText("43456x");
        assertFalse(alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        edit.setText(" 434567 ");
        assertTrue(alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("434567", dialog.getCharSequenceValue(InputDialog.ID_VALUE_TEXT).toString());
    }
}
