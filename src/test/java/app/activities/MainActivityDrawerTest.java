package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.R;
import app.fragments.SigningFilesFragmentTest;
import app.services.ZsService;
import app.utils.AppSettings;
import app.utils.Sku;

import com.google.android.material.navigation.NavigationView;
import d.fad7.Fad7;
import d.fad7.fragments.InputDialog;
import d.res.Ru;
import iab.IabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The drawer's items, its header and the toolbar menu of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {
	private MainActivity activity;

	@Before
	public void launch() {
		Context context = RuntimeEnvironment.getApplication();
		AppSettings.store_show_fg_services_warning(context, false);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ZsService.class),
				Robolectric.buildService(ZsService.class).create().get().onBind(null));
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void drawer_item(int id) {
		Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
		assertTrue(drawer.performIdentifierAction(id, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Fad7 dialog on screen whose message is the given HTML string. */
	private AlertDialog dialog_with_message(int html) {
		String message = Ru.fromHtml(activity, html).toString();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof Fad7 && ((Fad7) f).getDialog() != null && ((Fad7) f).getDialog().isShowing()) {
				TextView text = ((Fad7) f).getDialog().findViewById(android.R.id.message);
				if (text != null && message.equals(text.getText().toString()))
					return (AlertDialog) ((Fad7) f).getDialog();
			}
		}
		throw new AssertionError("no dialog showing " + message);
	}

	private AlertDialog removing_ads_dialog() {
		AlertDialog dialog = dialog_with_message(R.string.html__msg__removing_ads_details);
		assertEquals(activity.getString(R.string.text__i_agree),
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.text__enter_coupon_code),
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}

	@Test
	public void themes_for_a_non_pro_user_end_at_the_removing_ads_offer() {
		assertFalse(AppSettings.isProAccount(activity));
		drawer_item(R.id.action__themes);
		removing_ads_dialog();
	}

	@Test
	public void remove_ads_buy_starts_iab_and_unavailable_billing_leaves_the_user_non_pro() {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.action__remove_ads).isVisible());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action__remove_ads)));
		shadowOf(Looper.getMainLooper()).idle();

		removing_ads_dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the old purchase is consumed first; IabActivity answers RESULT_ERROR when billing is unavailable
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(IabActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(IabActivity.ACTION_CONSUME_PURCHASE, started.intent.getAction());
		assertEquals(Sku.NO_ADS_1, started.intent.getSerializableExtra(IabActivity.EXTRA_SKU));
		shadowOf(activity).receiveResult(started.intent, IabActivity.RESULT_ERROR, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(AppSettings.isProAccount(activity));
		assertEquals(activity.getString(R.string.fmt__contact_developer_with_error_code,
				started.requestCode + " -> " + IabActivity.RESULT_ERROR), ShadowToast.getTextOfLatestToast());
		assertTrue(menu.findItem(R.id.action__remove_ads).isVisible());
	}

	@Test
	public void install_apk_asks_for_unknown_sources_then_opens_the_document_picker() {
		// the manifest asks REQUEST_INSTALL_PACKAGES, but the user has not allowed this app to install yet
		drawer_item(R.id.action__install_apk);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
		assertEquals(-1, settings.requestCode);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		drawer_item(R.id.action__install_apk);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("*/*", pick.getType());
	}

	@Test
	public void version_info_in_the_drawer_header_leads_to_the_play_store_page() {
		// the build's raw amateur_apk is empty, so this is the amateur version
		TextView version = ((NavigationView) activity.findViewById(R.id.navigation)).getHeaderView(0)
				.findViewById(R.id.text__version_info);
		assertEquals(activity.getString(R.string.text__amateur_version), version.getText().toString());
		version.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String amateur = activity.getString(R.string.text__amateur_version);
		String play = activity.getString(R.string.text__play_store_version);
		AlertDialog dialog = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof Fad7 && ((Fad7) f).getDialog() != null && ((Fad7) f).getDialog().isShowing())
				dialog = (AlertDialog) ((Fad7) f).getDialog();
		assertNotNull(dialog);
		assertEquals(Ru.fromHtml(activity, R.string.fmt__html__about_amateur_and_play_store_versions,
				amateur, play, amateur).toString(),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(activity.getString(R.string.text__open_play_store_version),
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent play_page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play_page.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.bratania.apksigner",
				play_page.getDataString());
	}

	@Test
	public void an_empty_coupon_code_is_refused_before_anything_is_sent() throws Exception {
		drawer_item(R.id.action__themes);
		removing_ads_dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		InputDialog input = (InputDialog) activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof InputDialog).findFirst().get();
		// nothing typed
		((AlertDialog) input.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SigningFilesFragmentTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// the code's own check, before the server would be asked (none runs here)
		assertEquals("Promo code must not be empty", ShadowToast.getTextOfLatestToast());
	}
}
