package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.fragments.MainFragment;
import app.services.ZsService;
import app.utils.AppSettings;

import com.google.android.material.navigation.NavigationView;
import d.fad7.fragments.InputDialog;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The program's start: App, then the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static MainActivity launch() {
		return start().get();
	}

	private static ActivityController<MainActivity> start() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric starts no service on bindService: the Signing tab binds ZsService at start
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ZsService.class),
				Robolectric.buildService(ZsService.class).create().get().onBind(null));
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void main_screen_shows_drawer_toolbar_bottom_commands_and_ads() {
		AppSettings.store_show_fg_services_warning(RuntimeEnvironment.getApplication(), false);
		MainActivity activity = launch();

		Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
		for (int id : new int[]{R.id.action__themes, R.id.cmd__recent_updates, R.id.action__install_apk,
				R.id.action__install_split_apks, R.id.action__export_apk_signer_file, R.id.action__privacy_policies})
			assertNotNull(drawer.findItem(id));
		assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
		assertNotNull(activity.getSupportActionBar());

		// BottomNavigationView holds five commands at most; the pager's sixth page (credits) is reached by paging
		MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
		Menu bottom = MainFragment.getContainerBottomCmds(main).getMenu();
		assertEquals(5, bottom.size());
		assertEquals("Signing", bottom.findItem(R.id.cmd__signing).getTitle().toString());
		ViewPager pager = activity.findViewById(R.id.fragment__main__pager);
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals("Credits", pager.getAdapter().getPageTitle(5).toString());
		bottom.performIdentifierAction(R.id.cmd__verifying, 0);
		assertEquals(2, pager.getCurrentItem());

		// a non-pro user gets the ad container filled by AdFragment
		assertFalse(AppSettings.isProAccount(activity));
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment__ad));
	}

	@Test
	public void fg_services_warning_refuses_a_wrong_code_then_turns_off_after_the_right_one() {
		Context context = RuntimeEnvironment.getApplication();
		MainActivity activity = launch();
		assertTrue(AppSettings.should_show_fg_services_warning(context));

		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		InputDialog input = (InputDialog) activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof InputDialog).findFirst().get();
		AlertDialog dialog = (AlertDialog) input.getDialog();
		Matcher code = Pattern.compile("(\\d{6})").matcher(
				((TextView) dialog.findViewById(d.fad7.R.id.fad7_f5f48ccd__text__info)).getText());
		assertTrue(code.find());
		EditText edit = dialog.findViewById(d.fad7.R.id.fad7_f5f48ccd__edit);

		edit.setText("000000".equals(code.group(1)) ? "111111" : "000000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.msg__invalid_code), ShadowToast.getTextOfLatestToast());
		assertTrue(AppSettings.should_show_fg_services_warning(context));

		input.show(activity.getSupportFragmentManager());
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) input.getDialog();
		((EditText) dialog.findViewById(d.fad7.R.id.fad7_f5f48ccd__edit)).setText(code.group(1));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppSettings.should_show_fg_services_warning(context));
	}

	@Test
	public void change_ad_consent_shows_the_privacy_options_form_and_returns() {
		AppSettings.store_show_fg_services_warning(RuntimeEnvironment.getApplication(), false);
		MainActivity activity = launch();

		// the consent form that the start shows, closed by the user
		Dialog consent = ShadowDialog.getLatestDialog();
		((android.app.AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();

		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.action__change_ad_consent).isVisible());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action__change_ad_consent)));
		shadowOf(Looper.getMainLooper()).idle();

		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form != consent && form.isShowing());
		((android.app.AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(form.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void back_from_the_background_a_non_pro_user_gets_the_app_open_ad() {
		Context context = RuntimeEnvironment.getApplication();
		AppSettings.store_show_fg_services_warning(context, false);
		// a device creates the manifest's providers at start, Robolectric only when one is asked for
		context.getContentResolver().acquireContentProviderClient(context.getPackageName() + ".androidx-startup").close();
		ActivityController<MainActivity> controller = start();
		assertFalse(AppSettings.isProAccount(controller.get()));

		// home, then back: the process's lifecycle sends its stop after a short delay
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "DkAppOpen -> onAdShowedFullScreenContent()".equals(l.msg)));
	}

	/** A non-pro user watches a rewarded video to make a keystore, and another one for the next keystore. */
	@Test
	public void each_rewarded_video_watched_opens_the_keystore_maker() {
		AppSettings.store_show_fg_services_warning(RuntimeEnvironment.getApplication(), false);
		MainActivity activity = launch();
		while (shadowOf(activity).getNextStartedActivity() != null) ;
		for (int video = 0; video < 2; video++) {
			assertTrue(activity.show_rewarded_ad_for_creating_new_keystore());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(DialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
