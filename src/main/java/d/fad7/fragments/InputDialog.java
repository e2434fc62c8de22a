/*
 * Runs a dialog fragment that asks for one line or block of text, with an optional info line,
 * checkbox and caller-supplied view. Every setting lives in the arguments Bundle: each setter
 * stores its value there and then calls the matching update method, which applies it to the views
 * only if they have been inflated. onViewCreated replays every update method, so settings made
 * before the view exists still take effect. The arguments Bundle must exist before any setter is
 * called, because each one writes to getArguments() without a null check. An optional regex keeps
 * the positive button disabled until the trimmed text fully matches it.
 */
package d.fad7.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import d.fad7.Fad7;
import d.fad7.R;
import d.res.Views;

import unnamed.StringHelpers;

public class InputDialog extends Fad7 {
    public static final int ID_VALUE_TEXT = 0;
    private static final String CLASSNAME = InputDialog.class.getName();
    /**
     * Each key is prefixed with the class name, so these extras cannot clash with keys the base
     * class or callers put into the same Bundle.
     */
    public static final String EXTRA_CHECKBOX_CHECKED = StringHelpers.concatStrings(CLASSNAME, ".CHECKBOX_CHECKED");
    public static final String EXTRA_CHECKBOX_TITLE = StringHelpers.concatStrings(CLASSNAME, ".CHECKBOX_TITLE");
    public static final String EXTRA_EDIT_TEXT_AVAILABILITY = StringHelpers.concatStrings(CLASSNAME, ".EDIT_TEXT_AVAILABILITY");
    public static final String EXTRA_IME_OPTIONS = StringHelpers.concatStrings(CLASSNAME, ".IME_OPTIONS");
    public static final String EXTRA_INPUT_TYPE = StringHelpers.concatStrings(CLASSNAME, ".INPUT_TYPE");
    public static final String EXTRA_HINT = StringHelpers.concatStrings(CLASSNAME, ".HINT");
    public static final String EXTRA_INFO_TEXT = StringHelpers.concatStrings(CLASSNAME, ".INFO_TEXT");
    public static final String EXTRA_MAX_LINES = StringHelpers.concatStrings(CLASSNAME, ".MAX_LINES");
    public static final String EXTRA_REGEX_VALIDATOR = StringHelpers.concatStrings(CLASSNAME, ".REGEX_VALIDATOR");
    public static final String EXTRA_TEXT = StringHelpers.concatStrings(CLASSNAME, ".TEXT");

    /**
     * clearText checks the view id, so this shared listener only empties the field for the clear
     * command view.
     */
    private final View.OnClickListener commandViewsOnClickListener = this::clearText;
    private final CompoundButton.OnCheckedChangeListener checkboxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Mirrors user toggles into the arguments, so isCheckboxChecked reflects the current
            // state and the value survives with the fragment's arguments.
            getArguments().putBoolean(EXTRA_CHECKBOX_CHECKED, isChecked);
        }
    };
    private TextView textInfo;
    private View editContainer;
    private EditText edit;
    private CompoundButton checkbox;
    private ViewGroup externalViewContainer;
    private View externalView;
    /**
     * Non-null only while a non-empty regex is set and the EditText existed when
     * updateRegexValidator ran; it is added and removed as one listener instance.
     */
    private EditValidator editValidator;

    public InputDialog() {

    }

    /**
     * The call is posted with a 50 ms delay, and any Throwable is logged rather than rethrown, so
     * onStop and onDestroy still reach their super calls.
     */
    private void hideTheFuckingKeyboard() {
        try {
            Context c = getContext();
            if (c != null && edit != null) {
                edit.postDelayed(() -> hideSoftInput(c), 50L);
            }
        } catch (Throwable err) {
            Log.e("FAD7::0.22.1+d", err.getMessage(), err);
        }
    }

    private void hideSoftInput(Context c) {
        try {
            Views.hideSoftInput(c, edit);
        } catch (Throwable err) {
            Log.e("FAD7::0.22.1+d", err.getMessage(), err);
        }
    }

    /**
     * Empties the field with a null text; if a regex is set, the attached EditValidator then
     * re-evaluates the positive button.
     */
    private void clearText(View cmdView) {
        if (cmdView.getId() == R.id.fad7_f5f48ccd__cmd_view__clear) {
            edit.setText(null);
        }
    }

    /**
     * The soft input is only shown when the focus request succeeds.
     */
    private void showSoftInputOnFocus() {
        if (edit.requestFocus()) {
            Views.showSoftInput(getContext(), edit);
        }
    }

    @Override
    public CharSequence getCharSequenceValue(int id) {
        switch (id) {
            case InputDialog.ID_VALUE_TEXT:
                CharSequence res = (edit != null) ? edit.getText() : null;
                if (res != null) res = res.toString().trim();
                if (TextUtils.isEmpty(res)) res = null;
                return res;
            default:
                return super.getCharSequenceValue(id);
        }
    }

    public boolean isCheckboxChecked() {
        // Defaults to false when the key was never stored.
        return getArguments().getBoolean(InputDialog.EXTRA_CHECKBOX_CHECKED, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The OK title is only applied when the arguments do not already hold this key, so a title
        // set earlier by the caller is kept.
        if (!getArguments().containsKey("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.POSITIVE_BUTTON_TITLE")) {
            setPositiveButton(android.R.string.ok);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown as a dialog, no view is returned unless Fad7.isUsedForAlertDialog accepts
        // this inflater; the view fields then stay null and each update method skips its view.
        if (getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater)) return null;
        View root = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__input_dialog, container, false);
        textInfo = Views.findById(root, R.id.fad7_f5f48ccd__text__info);
        editContainer = root.findViewById(R.id.fad7_f5f48ccd__edit_container);
        edit = Views.findById(root, R.id.fad7_f5f48ccd__edit);
        checkbox = Views.findById(root, R.id.fad7_f5f48ccd__checkbox);
        externalViewContainer = ((ViewGroup) root.findViewById(R.id.fad7_f5f48ccd__container));
        return root;
    }

    @Override
    public void onDestroy() {
        // Emptying the external container detaches externalView, so the same view can be added to
        // another parent later.
        hideTheFuckingKeyboard();
        try {
            if (externalViewContainer != null) externalViewContainer.removeAllViews();
        } catch (Throwable err) {
            Log.e("FAD7::0.22.1+d", err.getMessage(), err);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The validator runs again here so the positive button's enabled state matches the current
        // text once the dialog has started. Focus is then requested on a later pass of the
        // EditText's message queue when the edit container is visible or the availability flag is
        // true (default true).
        updateRegexValidator();
        if ((editContainer != null && editContainer.getVisibility() == View.VISIBLE)
                || InputDialog.this.getArguments().getBoolean(InputDialog.EXTRA_EDIT_TEXT_AVAILABILITY, true)
        ) {
            edit.post(this::showSoftInputOnFocus);
        }
    }

    @Override
    public void onStop() {
        hideTheFuckingKeyboard();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies all stored settings to the fresh views in order. The chain ends with
        // updateEditTextAvailability, which calls updateRegexValidator, so the watcher is attached
        // after the initial text is set and the button state is computed once from that text.
        updateInfoText();
        updateText()
                .updateHint()
                .updateInputType()
                .updateImeOptions()
                .updateMaxLines()
                .updateEditTextAvailability();
        updateCheckboxTitle()
                .updateCheckboxChecked();
        updateExternalView();
        // IME_NULL returns false so the default key handling runs; any other editor action clicks
        // the positive button if one exists and consumes the event.
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_NULL) return false;
            View btn = getButton(AlertDialog.BUTTON_POSITIVE);
            if (btn != null) btn.performClick();
            return true;
        });
        view.findViewById(R.id.fad7_f5f48ccd__cmd_view__clear).setOnClickListener(commandViewsOnClickListener);
    }

    /**
     * Every setter returns this through an unchecked cast to T, so a chain such as
     * setHint(...).setText(...) can keep a subclass type.
     */
    public <T extends InputDialog> T setCheckboxChecked(boolean checked) {
        getArguments().putBoolean(InputDialog.EXTRA_CHECKBOX_CHECKED, checked);
        return updateCheckboxChecked();
    }

    /**
     * A resource id of 0 removes the key instead of storing it, which hides the checkbox unless a
     * checked state is stored.
     */
    public <T extends InputDialog> T setCheckboxTitle(int title) {
        if (title != 0) {
            getArguments().putInt(InputDialog.EXTRA_CHECKBOX_TITLE, title);
        } else {
            getArguments().remove(InputDialog.EXTRA_CHECKBOX_TITLE);
        }
        return updateCheckboxTitle();
    }

    public <T extends InputDialog> T setCheckboxTitle(CharSequence title) {
        if (title != null) {
            getArguments().putCharSequence(InputDialog.EXTRA_CHECKBOX_TITLE, title);
        } else {
            getArguments().remove(InputDialog.EXTRA_CHECKBOX_TITLE);
        }
        return updateCheckboxTitle();
    }

    public <T extends InputDialog> T setEditTextAvailability(boolean availability) {
        getArguments().putBoolean(EXTRA_EDIT_TEXT_AVAILABILITY, availability);
        return updateEditTextAvailability();
    }

    /**
     * The view is held only in this field, not in the arguments, so it is not restored if the
     * fragment is recreated from its arguments alone.
     */
    public <T extends InputDialog> T setExternalView(View view) {
        this.externalView = view;
        return updateExternalView();
    }

    public <T extends InputDialog> T setHint(int hint) {
        if (hint != 0) {
            getArguments().putInt(InputDialog.EXTRA_HINT, hint);
        } else {
            getArguments().remove(InputDialog.EXTRA_HINT);
        }
        return updateHint();
    }

    public <T extends InputDialog> T setHint(CharSequence hint) {
        if (hint != null) {
            getArguments().putCharSequence(InputDialog.EXTRA_HINT, hint);
        } else {
            getArguments().remove(InputDialog.EXTRA_HINT);
        }
        return updateHint();
    }

    public <T extends InputDialog> T setImeOptions(int options) {
        getArguments().putInt(InputDialog.EXTRA_IME_OPTIONS, options);
        return updateImeOptions();
    }

    public <T extends InputDialog> T setInfoText(int infoText) {
        if (infoText != 0) {
            getArguments().putInt(InputDialog.EXTRA_INFO_TEXT, infoText);
        } else {
            getArguments().remove(InputDialog.EXTRA_INFO_TEXT);
        }
        return updateInfoText();
    }

    public <T extends InputDialog> T setInfoText(CharSequence infoText) {
        if (infoText != null) {
            getArguments().putCharSequence(InputDialog.EXTRA_INFO_TEXT, infoText);
        } else {
            getArguments().remove(InputDialog.EXTRA_INFO_TEXT);
        }
        return updateInfoText();
    }

    public <T extends InputDialog> T setInputType(int type) {
        getArguments().putInt(InputDialog.EXTRA_INPUT_TYPE, type);
        return updateInputType();
    }

    public <T extends InputDialog> T setMaxLines(int maxLines) {
        getArguments().putInt(InputDialog.EXTRA_MAX_LINES, maxLines);
        return updateMaxLines();
    }

    /**
     * A null regex removes the key; an empty string is stored but is treated by
     * updateRegexValidator the same as no regex.
     */
    public <T extends InputDialog> T setRegexValidator(String regex) {
        if (regex != null) {
            getArguments().putString(EXTRA_REGEX_VALIDATOR, regex);
        } else {
            getArguments().remove(EXTRA_REGEX_VALIDATOR);
        }
        return updateRegexValidator();
    }

    /**
     * A resource id of 0 removes the key, and updateText then clears the field.
     */
    public <T extends InputDialog> T setText(int text) {
        if (text != 0) {
            getArguments().putInt(InputDialog.EXTRA_TEXT, text);
        } else {
            getArguments().remove(InputDialog.EXTRA_TEXT);
        }
        return updateText();
    }

    public <T extends InputDialog> T setText(CharSequence text) {
        if (text != null) {
            getArguments().putCharSequence(InputDialog.EXTRA_TEXT, text);
        } else {
            getArguments().remove(InputDialog.EXTRA_TEXT);
        }
        return updateText();
    }

    /**
     * The checkbox is shown when either a title or a checked state is stored. The listener is
     * attached after setChecked, so the first apply does not write back; later calls write the
     * same value back through the listener.
     */
    public <T extends InputDialog> T updateCheckboxChecked() {
        if (checkbox == null) return (T) this;
        boolean b = getArguments().containsKey(InputDialog.EXTRA_CHECKBOX_TITLE);
        b |= getArguments().containsKey(InputDialog.EXTRA_CHECKBOX_CHECKED);
        checkbox.setVisibility((b) ? View.VISIBLE : View.GONE);
        if (getArguments().containsKey(InputDialog.EXTRA_CHECKBOX_CHECKED)) {
            checkbox.setChecked(getArguments().getBoolean(InputDialog.EXTRA_CHECKBOX_CHECKED));
        }
        checkbox.setOnCheckedChangeListener(checkboxOnCheckedChangeListener);
        return (T) this;
    }

    /**
     * The title may be stored as an Integer resource id or as a CharSequence. Without a stored
     * title, the checkbox text is left as it is.
     */
    public <T extends InputDialog> T updateCheckboxTitle() {
        if (checkbox == null) return (T) this;
        if (getArguments().containsKey(InputDialog.EXTRA_CHECKBOX_TITLE)) {
            Object o = getArguments().get(InputDialog.EXTRA_CHECKBOX_TITLE);
            if (o instanceof Integer) {
                checkbox.setText((int) o);
            } else {
                checkbox.setText((CharSequence) o);
            }
        }
        boolean b = getArguments().containsKey(InputDialog.EXTRA_CHECKBOX_TITLE);
        b |= getArguments().containsKey(InputDialog.EXTRA_CHECKBOX_CHECKED);
        checkbox.setVisibility((b) ? View.VISIBLE : View.GONE);
        return (T) this;
    }

    public <T extends InputDialog> T updateEditTextAvailability() {
        // Even without an edit container, the validator is still re-run, because the availability
        // flag decides whether the regex gates the button.
        if (editContainer == null) return updateRegexValidator();
        editContainer.setVisibility(
                getArguments().getBoolean(InputDialog.EXTRA_EDIT_TEXT_AVAILABILITY, true)
                        ? View.VISIBLE
                        : View.GONE);
        return updateRegexValidator();
    }

    /**
     * Any previous child of the container is removed first, so calling this repeatedly leaves at
     * most one external view, filling the width and wrapping its height.
     */
    public <T extends InputDialog> T updateExternalView() {
        if (externalViewContainer != null) {
            externalViewContainer.removeAllViews();
            if (externalView != null) {
                ViewParent p = externalView.getParent();
                // Only this view is removed from its old parent, so that it can be added here
                // without already having a parent.
                if (p instanceof ViewGroup) ((ViewGroup) p).removeView(externalView);
                externalViewContainer.addView(externalView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        return (T) this;
    }

    public <T extends InputDialog> T updateHint() {
        if (edit == null) return (T) this;
        // An absent key yields null, and the cast null clears the hint, so removing the setting
        // also removes the shown hint.
        Object o = getArguments().get(InputDialog.EXTRA_HINT);
        if (o instanceof Integer) {
            edit.setHint((Integer) o);
        } else edit.setHint((CharSequence) o);
        return (T) this;
    }

    public <T extends InputDialog> T updateImeOptions() {
        // When the key is absent, the EditText keeps whatever IME options it already has.
        if (edit == null || !getArguments().containsKey(InputDialog.EXTRA_IME_OPTIONS)) return (T) this;
        edit.setImeOptions(getArguments().getInt(InputDialog.EXTRA_IME_OPTIONS));
        return (T) this;
    }

    public <T extends InputDialog> T updateInfoText() {
        if (textInfo == null) return (T) this;
        if (getArguments().containsKey(InputDialog.EXTRA_INFO_TEXT)) {
            Object o = getArguments().get(InputDialog.EXTRA_INFO_TEXT);
            if (o instanceof Integer) {
                textInfo.setText((int) o);
            } else {
                textInfo.setText((CharSequence) o);
            }
            textInfo.setVisibility(View.VISIBLE);
        } else {
            textInfo.setVisibility(View.GONE);
        }
        return (T) this;
    }

    public <T extends InputDialog> T updateInputType() {
        // When the key is absent, the EditText keeps its current input type.
        if (edit == null || !getArguments().containsKey(InputDialog.EXTRA_INPUT_TYPE)) return (T) this;
        edit.setInputType(getArguments().getInt(InputDialog.EXTRA_INPUT_TYPE));
        return (T) this;
    }

    public <T extends InputDialog> T updateMaxLines() {
        // A count of 1 or less switches the EditText to single-line mode: 1 gives a single line, 3
        // allows multiple lines.
        if (edit != null && getArguments().containsKey(InputDialog.EXTRA_MAX_LINES)) {
            int count = getArguments().getInt(InputDialog.EXTRA_MAX_LINES);
            edit.setMaxLines(count);
            edit.setSingleLine(count <= 1);
        }
        return (T) this;
    }

    public <T extends InputDialog> T updateRegexValidator() {
        // The watcher is added only when a non-empty regex is set and none is attached yet, and
        // removed when the regex is gone, so text changes never stack duplicate listeners.
        String regexValidator = getArguments().getString(EXTRA_REGEX_VALIDATOR);
        if (edit != null) if (TextUtils.isEmpty(regexValidator)) {
            if (editValidator != null) {
                edit.removeTextChangedListener(editValidator);
                editValidator = null;
            }
        } else if (editValidator == null) {
            edit.addTextChangedListener(editValidator = new EditValidator());
        }
        // With a regex, the button is enabled when the edit area is hidden or the whole trimmed
        // text matches. With "\\d+", " 42 " gives "42" and enables it; an empty field gives "" and
        // disables it. Without a regex, the button's state is not touched here.
        if (!TextUtils.isEmpty(regexValidator)) {
            View btn = getButton(AlertDialog.BUTTON_POSITIVE);
            if (btn != null) {
                boolean isEditVisible = (editContainer != null) ? editContainer.getVisibility() == View.VISIBLE
                        : getArguments().getBoolean(InputDialog.EXTRA_EDIT_TEXT_AVAILABILITY, true);
                CharSequence input = getCharSequenceValue(ID_VALUE_TEXT);
                btn.setEnabled(!isEditVisible || (input == null ? "" : input).toString().matches(regexValidator));
            }
        }
        return ((T) this);
    }

    public <T extends InputDialog> T updateText() {
        if (edit == null) return (T) this;
        // Like the hint, an absent key yields null, which clears the field; an Integer is taken as
        // a string resource id.
        Object o = getArguments().get(InputDialog.EXTRA_TEXT);
        if (o instanceof Integer) {
            edit.setText((int) o);
        } else {
            edit.setText((CharSequence) o);
        }
        return (T) this;
    }

    /**
     * Re-checks the regex after every edit, so the positive button's enabled state follows the
     * typed text. The other two callbacks do nothing.
     */
    public class EditValidator implements TextWatcher {

        /**
         * The private constructor means instances come only from updateRegexValidator inside this
         * class.
         */
        private EditValidator() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateRegexValidator();
        }
    }
}
