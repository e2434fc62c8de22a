package d.fad7;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.ArrayRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import d.fad7.utils.Themes;
import d.gi3.Gi3;
import d.res.Menus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The dialog fragment that the app's dialogs and pages extend. Its settings live in the arguments
 * (set by the chained setters before it is shown), so they survive re-creation.
 * <p>Shown as a dialog, it builds an {@link AlertDialog} from its settings: title (or a toolbar with a
 * menu), message, single or multi choice items, buttons, and the view that
 * {@link #onCreateView(LayoutInflater, android.view.ViewGroup, Bundle)} gives for an inflater that
 * {@link #isUsedForAlertDialog(LayoutInflater) is used for the alert dialog}. Embedded in a layout it
 * is a plain fragment with its own view.
 * <p>Clicks go to its {@link Fad7Handler}s with its task id: {@code what} -3 for the positive button,
 * -2 for the neutral one, -1 for the negative one, -4 for a toolbar menu item ({@code arg1} its id).
 */
public class Fad7 extends AppCompatDialogFragment {
    private static final String ID = "959133b1-5dc1aca4-b9dabd6c-9ac9a1d3";

    public static final int MSG_POSITIVE_BUTTON = -3;
    public static final int MSG_NEUTRAL_BUTTON = -2;
    public static final int MSG_NEGATIVE_BUTTON = -1;
    public static final int MSG_TOOLBAR_MENU_ITEM = -4;

    public static final String EXTRA_TASK_ID = ID + ".TASK_ID";
    public static final String EXTRA_FAD7_HANDLER_IDS = ID + ".FAD7_HANDLER_IDS";
    public static final String EXTRA_TITLE = ID + ".TITLE";
    public static final String EXTRA_MESSAGE = ID + ".MESSAGE";
    public static final String EXTRA_POSITIVE_BUTTON_TITLE = ID + ".POSITIVE_BUTTON_TITLE";
    public static final String EXTRA_NEUTRAL_BUTTON_TITLE = ID + ".NEUTRAL_BUTTON_TITLE";
    public static final String EXTRA_NEGATIVE_BUTTON_TITLE = ID + ".NEGATIVE_BUTTON_TITLE";
    public static final String EXTRA_CANCELLABLE = ID + ".CANCELLABLE";
    public static final String EXTRA_SINGLE_CHOICE_ITEMS = ID + ".SINGLE_CHOICE_ITEMS";
    public static final String EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM = ID + ".SINGLE_CHOICE_ITEMS_CHECKED_ITEM";
    public static final String EXTRA_MULTI_CHOICE_ITEMS = ID + ".MULTI_CHOICE_ITEMS";
    public static final String EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS = ID + ".MULTI_CHOICE_ITEMS_CHECKED_ITEMS";
    public static final String EXTRA_USE_TOOLBAR_FOR_TITLE = ID + ".USE_TOOLBAR_FOR_TITLE";
    public static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = ID + ".USE_TOOLBAR_AS_ACTION_BAR";
    public static final String EXTRA_TOOLBAR_MENU = ID + ".TOOLBAR_MENU";
    private static final String EXTRA_SETTINGS = ID + ".SETTINGS.";

    /** The inflaters that {@link #onCreateDialog(Bundle)} made for the alert dialog's view. */
    private static final Set<LayoutInflater> ALERT_DIALOG_INFLATERS =
            Collections.newSetFromMap(new WeakHashMap<LayoutInflater, Boolean>());

    /** The handlers given to this instance; after re-creation they are found by their ids. */
    private final List<Fad7Handler> fad7Handlers = new ArrayList<>();
    private @Nullable DialogInterface.OnClickListener singleChoiceItemsListener;
    private @Nullable DialogInterface.OnMultiChoiceClickListener multiChoiceItemsListener;
    private @Nullable BroadcastReceiver gi3Receiver;
    private @Nullable Context gi3Context;
    private @Nullable Toolbar toolbar;

    public Fad7() {
        setArguments(new Bundle());
    }

    // ----- static helpers

    /**
     * @return whether {@code inflater} is the one that inflates the view of the alert dialog, as
     * opposed to the one the fragment manager passes to a fragment shown as a dialog
     */
    public static boolean isUsedForAlertDialog(final @Nullable LayoutInflater inflater) {
        synchronized (ALERT_DIALOG_INFLATERS) {
            return inflater != null && ALERT_DIALOG_INFLATERS.contains(inflater);
        }
    }

    /**
     * On a large screen the window gets a width of nine tenths of the screen's width in portrait
     * and six tenths in landscape; on other screens it is left as it is.
     */
    public static void adjustDialogSizeForLargeScreens(final @Nullable Window window) {
        if (window == null) return;
        final Context context = window.getContext();
        if (!ScreenSize.isLargeScreen(context)) return;
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int width = Math.round(metrics.widthPixels * (landscape ? 0.6f : 0.9f));
        window.setLayout(width, window.getAttributes().height);
    }

    /**
     * @return the settings of the given id that the activity's intent holds, or {@code null}
     * @see #getSettings()
     */
    public static @Nullable Bundle getSettingsFromActivity(final @NonNull Activity activity, final @NonNull Object settingsId) {
        final Intent intent = activity.getIntent();
        return intent != null ? intent.getBundleExtra(EXTRA_SETTINGS + settingsId) : null;
    }

    /**
     * Puts {@code settings} into {@code intent} under the given id, so that the fragment with that
     * {@link #getSettingsId() settings id} in the activity started with the intent finds them.
     */
    public static void putSettingsToIntent(final @NonNull Intent intent, final @Nullable Bundle settings,
                                           final @NonNull Object settingsId) {
        intent.putExtra(EXTRA_SETTINGS + settingsId, settings);
    }

    public static final class ScreenSize {
        private ScreenSize() {}

        /**
         * @return whether the screen is of the large or extra large size class
         */
        public static boolean isLargeScreen(final @NonNull Context context) {
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }

    // ----- settings of the dialog (builder style)

    public <T extends Fad7> T setTaskId(final @Nullable String taskId) {
        getArguments().putString(EXTRA_TASK_ID, taskId);
        return (T) this;
    }

    public @Nullable String getTaskId() {
        return getArguments().getString(EXTRA_TASK_ID);
    }

    public <T extends Fad7> T addFad7Handlers(final Fad7Handler... handlers) {
        ArrayList<String> ids = getArguments().getStringArrayList(EXTRA_FAD7_HANDLER_IDS);
        if (ids == null) ids = new ArrayList<>();
        for (final Fad7Handler handler : handlers) {
            if (handler == null) continue;
            if (!fad7Handlers.contains(handler)) fad7Handlers.add(handler);
            final String id = handler.fad7HandlerId();
            if (!ids.contains(id)) ids.add(id);
        }
        getArguments().putStringArrayList(EXTRA_FAD7_HANDLER_IDS, ids);
        return (T) this;
    }

    public <T extends Fad7> T setTitle(final @StringRes int title) {
        return putText(EXTRA_TITLE, title);
    }

    public <T extends Fad7> T setTitle(final @Nullable CharSequence title) {
        return putText(EXTRA_TITLE, title);
    }

    public <T extends Fad7> T setMessage(final @StringRes int message) {
        return putText(EXTRA_MESSAGE, message);
    }

    public <T extends Fad7> T setMessage(final @Nullable CharSequence message) {
        return putText(EXTRA_MESSAGE, message);
    }

    public <T extends Fad7> T setPositiveButton(final @StringRes int title) {
        return putText(EXTRA_POSITIVE_BUTTON_TITLE, title);
    }

    public <T extends Fad7> T setPositiveButton(final @Nullable CharSequence title) {
        return putText(EXTRA_POSITIVE_BUTTON_TITLE, title);
    }

    public <T extends Fad7> T setNeutralButton(final @StringRes int title) {
        return putText(EXTRA_NEUTRAL_BUTTON_TITLE, title);
    }

    public <T extends Fad7> T setNeutralButton(final @Nullable CharSequence title) {
        return putText(EXTRA_NEUTRAL_BUTTON_TITLE, title);
    }

    public <T extends Fad7> T setNegativeButton(final @StringRes int title) {
        return putText(EXTRA_NEGATIVE_BUTTON_TITLE, title);
    }

    public <T extends Fad7> T setNegativeButton(final @Nullable CharSequence title) {
        return putText(EXTRA_NEGATIVE_BUTTON_TITLE, title);
    }

    public <T extends Fad7> T setCancellable(final boolean cancellable) {
        getArguments().putBoolean(EXTRA_CANCELLABLE, cancellable);
        setCancelable(cancellable);
        return (T) this;
    }

    /**
     * The checked item is kept in the arguments ({@link #EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM}) as the
     * user changes it; {@code listener}, if any, is told too.
     */
    public <T extends Fad7> T setSingleChoiceItems(final @NonNull CharSequence[] items, final int checkedItem,
                                                   final @Nullable DialogInterface.OnClickListener listener) {
        getArguments().putCharSequenceArray(EXTRA_SINGLE_CHOICE_ITEMS, items);
        getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, checkedItem);
        singleChoiceItemsListener = listener;
        return (T) this;
    }

    /**
     * The checked items are kept in the arguments ({@link #EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS}, a
     * {@code boolean[]}) as the user changes them; {@code listener}, if any, is told too.
     */
    public <T extends Fad7> T setMultiChoiceItems(final @ArrayRes int items, final @Nullable boolean[] checkedItems,
                                                  final @Nullable DialogInterface.OnMultiChoiceClickListener listener) {
        getArguments().putInt(EXTRA_MULTI_CHOICE_ITEMS, items);
        if (checkedItems != null) {
            getArguments().putSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems.clone());
        } else {
            getArguments().remove(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS);
        }
        multiChoiceItemsListener = listener;
        return (T) this;
    }

    /**
     * Shown as a dialog, the title goes into a toolbar (which can hold a {@link #setToolbarMenu(int) menu}).
     */
    public <T extends Fad7> T setUseToolbarForTitle(final boolean useToolbarForTitle) {
        getArguments().putBoolean(EXTRA_USE_TOOLBAR_FOR_TITLE, useToolbarForTitle);
        return (T) this;
    }

    public <T extends Fad7> T setUseToolbarForTitle() {
        return setUseToolbarForTitle(true);
    }

    /**
     * Like {@link #setUseToolbarForTitle(boolean)}, with the toolbar styled as the theme's action bar.
     */
    public <T extends Fad7> T setUseToolbarAsActionBar() {
        getArguments().putBoolean(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, true);
        return (T) this;
    }

    /**
     * @param menu menu resource of the toolbar, or {@code 0} for none. A click on an item is sent to
     * the handlers with {@code what} -4 and {@code arg1} the item's id.
     */
    public <T extends Fad7> T setToolbarMenu(final @MenuRes int menu) {
        if (menu != 0) {
            getArguments().putInt(EXTRA_TOOLBAR_MENU, menu);
        } else {
            getArguments().remove(EXTRA_TOOLBAR_MENU);
        }
        return (T) this;
    }

    private <T extends Fad7> T putText(final String key, final int resId) {
        if (resId != 0) {
            getArguments().putInt(key, resId);
        } else {
            getArguments().remove(key);
        }
        return (T) this;
    }

    private <T extends Fad7> T putText(final String key, final @Nullable CharSequence text) {
        if (text != null) {
            getArguments().putCharSequence(key, text);
        } else {
            getArguments().remove(key);
        }
        return (T) this;
    }

    private @Nullable CharSequence getText(final Context context, final String key) {
        final Object value = getArguments().get(key);
        if (value instanceof Integer) return context.getText((Integer) value);
        return (CharSequence) value;
    }

    // ----- showing

    public void show(final @NonNull FragmentManager manager) {
        show(manager, getTaskId());
    }

    /**
     * Shows the dialog even after the host's state was saved (the dialog may then be lost).
     */
    public void showAllowingStateLoss(final @NonNull FragmentManager manager) {
        manager.beginTransaction().add(this, getTaskId()).commitAllowingStateLoss();
    }

    // ----- messages

    /**
     * @return the handlers to send messages to: those given to this instance, or, after
     * re-creation, the host activity and the fragments in it whose ids were given
     */
    public @NonNull List<Fad7Handler> getFad7Handlers() {
        final List<Fad7Handler> handlers = new ArrayList<>();
        final ArrayList<String> ids = getArguments().getStringArrayList(EXTRA_FAD7_HANDLER_IDS);
        if (ids == null || ids.isEmpty()) return handlers;
        if (!fad7Handlers.isEmpty()) {
            handlers.addAll(fad7Handlers);
            return handlers;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) return handlers;
        findFad7Handlers(activity, ids, handlers);
        findFad7Handlers(activity.getSupportFragmentManager(), ids, handlers);
        return handlers;
    }

    private static void findFad7Handlers(final FragmentManager manager, final List<String> ids, final List<Fad7Handler> found) {
        for (final Fragment fragment : manager.getFragments()) {
            findFad7Handlers(fragment, ids, found);
            if (fragment.isAdded()) findFad7Handlers(fragment.getChildFragmentManager(), ids, found);
        }
    }

    private static void findFad7Handlers(final Object candidate, final List<String> ids, final List<Fad7Handler> found) {
        if (candidate instanceof Fad7Handler && !found.contains(candidate)
                && ids.contains(((Fad7Handler) candidate).fad7HandlerId())) {
            found.add((Fad7Handler) candidate);
        }
    }

    public void sendMsg(final int what) {
        sendMsg(what, 0, 0);
    }

    public void sendMsg(final int what, final int arg1, final int arg2) {
        sendMsg(Message.obtain(null, what, arg1, arg2));
    }

    /**
     * Hands {@code msg} to each {@linkplain #getFad7Handlers() handler}, with this fragment's task id.
     */
    public void sendMsg(final @NonNull Message msg) {
        final String taskId = getTaskId();
        for (final Fad7Handler handler : getFad7Handlers()) {
            handler.handleFad7Msg(this, taskId, msg);
        }
    }

    /**
     * @return a value that the fragment holds for {@code id} (e.g. what the user entered); none here
     */
    public @Nullable CharSequence getCharSequenceValue(final int id) {
        return null;
    }

    /**
     * @param which {@link DialogInterface#BUTTON_POSITIVE}, {@link DialogInterface#BUTTON_NEUTRAL} or
     * {@link DialogInterface#BUTTON_NEGATIVE}
     * @return that button of the alert dialog, or {@code null} if there is none (yet)
     */
    public @Nullable View getButton(final int which) {
        final Dialog dialog = getDialog();
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
    }

    /**
     * The host activity as an {@link ActivityWithFragments}, or {@code null} when it is not one.
     */
    public @Nullable ActivityWithFragments getAwf() {
        final Activity activity = getActivity();
        return activity instanceof ActivityWithFragments ? (ActivityWithFragments) activity : null;
    }

    public void finishActivity(final int resultCode) {
        finishActivity(resultCode, null);
    }

    /**
     * Finishes the host activity with the given result.
     */
    public void finishActivity(final int resultCode, final @Nullable Intent data) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    // ----- settings kept by the activity

    /**
     * @return the id under which the activity's intent keeps this fragment's settings
     */
    protected Object getSettingsId() {
        return getClass().getName();
    }

    /**
     * @return the settings that this fragment keeps in its activity's intent, made if there were none
     */
    public @NonNull Bundle getSettings() {
        final Activity activity = requireActivity();
        final Object settingsId = getSettingsId();
        Bundle settings = getSettingsFromActivity(activity, settingsId);
        if (settings == null) {
            settings = new Bundle();
            putSettingsToIntent(activity.getIntent(), settings, settingsId);
        }
        return settings;
    }

    // ----- gi3

    /**
     * @return a filter for the gi3 broadcasts to receive while the fragment exists, or {@code null}
     * (the default) for none
     */
    protected @Nullable IntentFilter shouldUseGi3() {
        return null;
    }

    /**
     * Called with each gi3 broadcast that {@link #shouldUseGi3()}'s filter lets in. Does nothing by default.
     */
    protected void onReceiveGi3Broadcast(final BroadcastReceiver receiver, final Intent intent, final String action,
                                         final Uri data) {}

    // ----- life cycle

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(getArguments().getBoolean(EXTRA_CANCELLABLE, true));

        final IntentFilter filter = shouldUseGi3();
        if (filter != null) {
            gi3Context = requireContext();
            gi3Receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    onReceiveGi3Broadcast(this, intent, intent.getAction(), intent.getData());
                }
            };
            try {
                Gi3.registerReceiver(gi3Context, gi3Receiver, filter);
            } catch (final Throwable e) {
                Log.e(D.TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onDestroy() {
        final BroadcastReceiver receiver = gi3Receiver;
        gi3Receiver = null;
        if (receiver != null) {
            try {
                gi3Context.unregisterReceiver(receiver);
            } catch (final Throwable e) {
                Log.e(D.TAG, e.getMessage(), e);
            }
        }
        super.onDestroy();
    }

    /**
     * Builds the alert dialog from the settings. Its view is what {@link #onCreateView} returns for
     * an inflater {@linkplain #isUsedForAlertDialog(LayoutInflater) used for the alert dialog};
     * {@link #onViewCreated} is then called with it.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(final @Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), getTheme());
        final Context context = builder.getContext();

        final CharSequence title = getText(context, EXTRA_TITLE);
        if (args.getBoolean(EXTRA_USE_TOOLBAR_FOR_TITLE, false) || args.getBoolean(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, false)) {
            builder.setCustomTitle(newToolbar(context, title));
        } else if (title != null) {
            builder.setTitle(title);
        }

        final CharSequence message = getText(context, EXTRA_MESSAGE);
        if (message != null) builder.setMessage(message);

        final CharSequence[] singleChoiceItems = args.getCharSequenceArray(EXTRA_SINGLE_CHOICE_ITEMS);
        if (singleChoiceItems != null) {
            builder.setSingleChoiceItems(singleChoiceItems, args.getInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, -1),
                    (dialog, which) -> {
                        args.putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, which);
                        if (singleChoiceItemsListener != null) singleChoiceItemsListener.onClick(dialog, which);
                    });
        }

        final int multiChoiceItems = args.getInt(EXTRA_MULTI_CHOICE_ITEMS, 0);
        if (multiChoiceItems != 0) {
            final CharSequence[] items = context.getResources().getTextArray(multiChoiceItems);
            boolean[] checkedItems = (boolean[]) args.getSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS);
            if (checkedItems == null || checkedItems.length != items.length) {
                checkedItems = new boolean[items.length];
                args.putSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems);
            }
            final boolean[] checked = checkedItems;
            builder.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> {
                checked[which] = isChecked;
                args.putSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checked);
                if (multiChoiceItemsListener != null) multiChoiceItemsListener.onClick(dialog, which, isChecked);
            });
        }

        final DialogInterface.OnClickListener buttonListener = (dialog, which) -> sendMsg(toMsgWhat(which));
        final CharSequence positive = getText(context, EXTRA_POSITIVE_BUTTON_TITLE);
        if (positive != null) builder.setPositiveButton(positive, buttonListener);
        final CharSequence neutral = getText(context, EXTRA_NEUTRAL_BUTTON_TITLE);
        if (neutral != null) builder.setNeutralButton(neutral, buttonListener);
        final CharSequence negative = getText(context, EXTRA_NEGATIVE_BUTTON_TITLE);
        if (negative != null) builder.setNegativeButton(negative, buttonListener);

        final LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        synchronized (ALERT_DIALOG_INFLATERS) {
            ALERT_DIALOG_INFLATERS.add(inflater);
        }
        final View view = onCreateView(inflater, null, savedInstanceState);
        if (view != null) builder.setView(view);

        final AlertDialog dialog = builder.create();
        if (view != null) onViewCreated(view, savedInstanceState);
        return dialog;
    }

    private static int toMsgWhat(final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: return MSG_POSITIVE_BUTTON;
            case DialogInterface.BUTTON_NEUTRAL: return MSG_NEUTRAL_BUTTON;
            case DialogInterface.BUTTON_NEGATIVE: return MSG_NEGATIVE_BUTTON;
            default: return which;
        }
    }

    /** @return the toolbar that holds the title when shown as a dialog, or {@code null} */
    public @Nullable Toolbar getToolbar() {
        return toolbar;
    }

    private View newToolbar(final Context context, final @Nullable CharSequence title) {
        final View[] views = Themes.inflateToolbar(context, R.layout.fad7_f5f48ccd__toolbar, R.id.fad7_f5f48ccd__toolbar,
                getArguments().getBoolean(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, false));
        final Toolbar toolbar = this.toolbar = (Toolbar) views[1];
        toolbar.setTitle(title);
        final int menu = getArguments().getInt(EXTRA_TOOLBAR_MENU, 0);
        if (menu != 0) {
            toolbar.inflateMenu(menu);
            Menus.setup(toolbar.getMenu());
            toolbar.setOnMenuItemClickListener(item -> {
                sendMsg(MSG_TOOLBAR_MENU_ITEM, item.getItemId(), 0);
                return true;
            });
        }
        return views[0];
    }
}
