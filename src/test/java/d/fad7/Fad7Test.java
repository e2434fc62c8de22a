package d.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The messages of a Fad7 dialog reach its handlers, also after the activity was created anew. */
@RunWith(RobolectricTestRunner.class)
public class Fad7Test {
    static final List<String> received = new ArrayList<>();
    static final List<Fragment> receivers = new ArrayList<>();

    /** A page that handles the dialog's messages, as the app's fragments do. */
    public static class HandlerFragment extends Fragment implements Fad7Handler {
        @Override public String fad7HandlerId() { return "Fad7Test.HandlerFragment"; }

        @Override public void handleFad7Msg(Fad7 fad7, String taskId, Message msg) {
            received.add(taskId + " " + msg.what);
            receivers.add(this);
        }
    }

    @Before
    public void clear() {
        received.clear();
        receivers.clear();
    }

    static ActivityController<ActivityWithFragments> startActivity() {
        Intent intent = new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication()).build();
        return Robolectric.buildActivity(ActivityWithFragments.class, intent).setup();
    }

    static AlertDialog dialogOf(ActivityWithFragments activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((Fad7) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void button_of_a_recreated_dialog_reaches_the_recreated_handler_with_what_and_task_id_and_closes_it() {
        ActivityController<ActivityWithFragments> controller = startActivity();
        HandlerFragment handler = new HandlerFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(handler, "handler").commitNow();

        new Fad7()
                .setTaskId("TASK_DELETE")
                .addFad7Handlers(handler)
                .setMessage("Delete?")
                .setPositiveButton(android.R.string.ok)
                .setNeutralButton("Later")
                .setNegativeButton(android.R.string.cancel)
                .show(controller.get().getSupportFragmentManager());
        dialogOf(controller.get(), "TASK_DELETE");

        controller.recreate();
        dialogOf(controller.get(), "TASK_DELETE").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("TASK_DELETE -2"), received);
        assertNotSame(handler, receivers.get(0));
        assertEquals(controller.get().getSupportFragmentManager().findFragmentByTag("handler"), receivers.get(0));
        assertEquals(null, controller.get().getSupportFragmentManager().findFragmentByTag("TASK_DELETE"));
    }

    @Test
    public void single_choice_keeps_the_checked_item_in_the_arguments_for_the_handler() {
        ActivityController<ActivityWithFragments> controller = startActivity();
        HandlerFragment handler = new HandlerFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(handler, "handler").commitNow();

        Fad7 fad7 = new Fad7()
                .setTaskId("TASK_SET_THEME")
                .addFad7Handlers(handler)
                .setSingleChoiceItems(new String[] {"Dark", "Light", "Auto"}, 0, null)
                .setPositiveButton(android.R.string.ok);
        fad7.show(controller.get().getSupportFragmentManager());
        AlertDialog dialog = dialogOf(controller.get(), "TASK_SET_THEME");
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("TASK_SET_THEME -3"), received);
        Bundle args = fad7.getArguments();
        assertEquals(2, args.getInt("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.SINGLE_CHOICE_ITEMS_CHECKED_ITEM"));
    }
}
