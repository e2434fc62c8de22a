/*
 * Shows a bottom-sheet dialog with switches for zip alignment and for the v1 to v4 signing
 * schemes, plus a help command. onCreateDialog reads each switch's state from AppSettings and then
 * attaches a shared listener that writes every toggle straight back to AppSettings, chosen by view
 * id. The help command opens a Fad7 dialog with HTML text. Both listeners are built in the
 * instance initializer, so they exist before onCreateDialog attaches them.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import app.R;
import app.utils.AppSettings;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import d.fad7.Fad7;
import d.res.Ru;
import d.res.Views;

public final
class FragmentOfSigningSettings extends BottomSheetDialogFragment
{


//region [CONST]
// =========================================================================
// [CONST]
// =========================================================================

private static final String
ID = "b443a7b2-dc283384-cd4af01d-8558da4c";
//endregion


//region [FIELDS]
// =========================================================================
// [FIELDS]
// =========================================================================

private final android.view.View.OnClickListener on_click_listener_for_cmd_views;

/**
 * Shared by all five switches; the view id picks which setting is written.
 */
private final CompoundButton.OnCheckedChangeListener on_checked_change_listener_for_switches;
//endregion


//region handleHelpClick ()
// =========================================================================
// handleHelpClick ()
// =========================================================================

private
void handleHelpClick(final View view)
{
	final Context context       = this.getContext();

	// Only the aligning help command is handled; clicks from other ids do nothing.
	if (view.getId() == R.id.cmd__help_about_aligning) {
		new Fad7().setTitle(R.string.aligning).setMessage(
			Ru.fromHtml(context, R.string.html__help_about_aligning)
		).setPositiveButton(android.R.string.ok)
		 .show(this.getFragmentManager());
	}
}
//endregion

//region on_checked_change_listener_for_*
// =========================================================================
// on_checked_change_listener_for_*
// =========================================================================

{
	// Runs at construction, so both final listener fields are set before any lifecycle method can
	// use them.
	this.on_click_listener_for_cmd_views = view -> {
		this.handleHelpClick(view);
	};

	this.on_checked_change_listener_for_switches = (view, checked) -> {
		final Context context = this.getContext();

		// Views with ids not listed here are ignored, so adding a switch needs a branch both here
		// and in onCreateDialog.
		final int id = view.getId();
		if (id == R.id.switch__aligning) {
			app.utils.AppSettings.setZipAlignEnabled(context, checked);
		} else if (id == R.id.switch__v1_signing) {
			app.utils.AppSettings.set_signing_v1_enabled(context, checked);
		} else if (id == R.id.switch__v2_signing) {
			app.utils.AppSettings.set_signing_v2_enabled(context, checked);
		} else if (id == R.id.switch__v3_signing) {
			app.utils.AppSettings.set_signing_v3_enabled(context, checked);
		} else if (id == R.id.switch__v4_signing) {
			app.utils.AppSettings.set_signing_v4_enabled(context, checked);
		}
	};
}
//endregion

//region API
// =========================================================================
// API
// =========================================================================

public static
void show(final androidx.fragment.app.FragmentManager fm)
{
	// ID serves as the fragment tag for this sheet.
	new FragmentOfSigningSettings().show(fm, ID);
}

@SuppressLint("RestrictedApi")
@NonNull
@Override
public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState)
{
	final Context context = this.getContext();

	// requireContext throws if the fragment is not attached, while getContext above may return
	// null in that case.
	final BottomSheetDialog dialog = new BottomSheetDialog(this.requireContext(), R.style.bottom_sheet_dialog);
	dialog.setContentView(R.layout.fragment__of_signing_settings);

	for (final int id : new int[]{
		R.id.cmd__help_about_aligning
	}) {
		// findViewById works here only because setContentView has already inflated the layout into
		// the dialog.
		dialog.findViewById(id).setOnClickListener(this.on_click_listener_for_cmd_views);
	}

	for (final int id : new int[]{
		R.id.switch__aligning
		, R.id.switch__v1_signing
		, R.id.switch__v2_signing
		, R.id.switch__v3_signing
		, R.id.switch__v4_signing
	}) {
		final CompoundButton switch_ = Views.findById(dialog, id);

		// The saved state is applied before the listener is attached, so the initial setChecked
		// doesn't write the same value back to AppSettings.
		if (id == R.id.switch__aligning) {
			switch_.setChecked(app.utils.AppSettings.isZipAlignEnabled(context));
		} else if (id == R.id.switch__v1_signing) {
			switch_.setChecked(app.utils.AppSettings.is_signing_v1_enabled(context));
		} else if (id == R.id.switch__v2_signing) {
			switch_.setChecked(app.utils.AppSettings.is_signing_v2_enabled(context));
		} else if (id == R.id.switch__v3_signing) {
			switch_.setChecked(app.utils.AppSettings.is_signing_v3_enabled(context));
		} else if (id == R.id.switch__v4_signing) {
			switch_.setChecked(app.utils.AppSettings.is_signing_v4_enabled(context));
		}

		// From here on every user toggle is saved at once; the dialog has no separate save step.
		switch_.setOnCheckedChangeListener(this.on_checked_change_listener_for_switches);
	}

	return dialog;
}
//endregion

}
