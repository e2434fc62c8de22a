package d.fad7;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.CheckResult;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import d.fad7.utils.Themes;
import d.gi3.Gi3;
import d.res.Ru;
import d.res.Views;
import d.res.intents.ActivityBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ThrowHelper;

import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_AUTO_TIME;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;

public class ActivityWithFragments extends AppCompatActivity implements Fad7Handler {
	private final static String ID = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments";
	private final static int REQ_REQUEST_PERMISSIONS = 98;
	/**
	 * This is one above the internal permission request code, so request codes counted from here
	 * do not collide with it.
	 */
	public final static int FIRST_REQUEST_CODE = 99;

	/**
	 * @see ActivityWithFragments#assignIntentBuilder()
	 */
	public static class IntentBuilder extends ActivityBuilder {
		public IntentBuilder(final Context context) {
			this(context, (Class<? extends ActivityWithFragments>) null);
		}

		public IntentBuilder(final Context context, final Class<? extends ActivityWithFragments> activity) {
			// A null activity class falls back to ActivityWithFragments itself.
			this(context, new Intent(context, activity != null ? activity : ActivityWithFragments.class));
		}

		public IntentBuilder(final Context context, final Intent intent) {
			super(context, intent);
		}

		/**
		 * add fragments
		 * @param fragments fragment info objects that represent to the fragments to add
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T addFragments(final @NonNull Collection<FragmentInfo> fragments) {
			// The new fragments are appended to any list already in the intent; nothing is
			// replaced.
			List<FragmentInfo> ls = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST);
			if (ls == null) { ls = new ArrayList<>(); }
			ls.addAll(fragments);
			return setFragments(ls);
		}

		/**
		 * add fragments
		 * @param fragments fragment info objects that represent to the fragments to add
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T addFragments(final @NonNull FragmentInfo... fragments) {
			final List<FragmentInfo> ls = new ArrayList<>();
			Collections.addAll(ls, fragments);
			return addFragments(ls);
		}

		/**
		 * add fragment
		 * @param cls fragment class
		 * @param id resource id for the {@link ViewGroup} in which the fragment shall be placed.
		 * @param args fragment arguments.
		 * @return this {@link IntentBuilder} object
		 *
		 * @see FragmentInfo#FragmentInfo(Class, int, Bundle) 
		 */
		@CheckResult
		public <T extends IntentBuilder> T addFragment(final @NonNull Class<? extends Fragment> cls, @IdRes final int id,
		                                               final @Nullable Bundle args) {
			return addFragments(new FragmentInfo(cls, id, args));
		}

		/**
		 * add fragment
		 * @param cls fragment class
		 * @param id resource id for the {@link ViewGroup} in which the fragment shall be placed.
		 * @return this {@link IntentBuilder} object
		 * @see #addFragment(Class, int, Bundle)
		 */
		@CheckResult
		public <T extends IntentBuilder> T addFragment(final @NonNull Class<? extends Fragment> cls, @IdRes final int id) {
			return addFragment(cls, id, null);
		}

		/**
		 * set fragments
		 * @param fragments fragment info objects that represent to the fragments to add
		 * @return this {@link IntentBuilder} instance
		 */
		@CheckResult
		public <T extends IntentBuilder> T setFragments(final @Nullable Collection<FragmentInfo> fragments) {
			final ArrayList<FragmentInfo> ls;
			// An ArrayList argument is stored in the intent as given, without being copied.
			if (fragments instanceof ArrayList) {
				ls = (ArrayList<FragmentInfo>) fragments;
			} else if (fragments != null) {
				ls = new ArrayList<>();
				ls.addAll(fragments);
			} else {
				ls = null;
			}
			// Both null and empty remove the extra, so loadFragments then adds no listed
			// fragments.
			if (ls == null || ls.isEmpty()) {
				getIntent().removeExtra(EXTRA_FRAGMENT_INFO_LIST);
			} else {
				getIntent().putParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST, ls);
			}
			return (T) this;
		}

		/**
		 * set fragments
		 * @param fragments fragment info objects that represent to the fragments to add
		 * @return this {@link IntentBuilder} instance. Note that - if the specified fragment info list is empty - then
		 * any previously set list will be discarded from the built intent
		 */
		@CheckResult
		public <T extends IntentBuilder> T setFragments(final @Nullable FragmentInfo... fragments) {
			final ArrayList<FragmentInfo> ls = new ArrayList<>();
			Collections.addAll(ls, fragments);
			return setFragments(ls);
		}

		/**
		 * set fragment
		 * @param cls fragment class
		 * @param id resource id for the {@link ViewGroup} in which the fragment shall be placed.
		 * @param args fragment arguments.
		 * @return this {@link IntentBuilder} object
		 *
		 * @see FragmentInfo#FragmentInfo(Class, int, Bundle)
		 */
		@CheckResult
		public <T extends IntentBuilder> T setFragment(final @NonNull Class<? extends Fragment> cls,
		                                               @IdRes final int id, final @Nullable Bundle args) {
			return setFragments(new FragmentInfo(cls, id, args));
		}

		/**
		 * set fragment
		 * @param cls fragment class
		 * @param id resource id for the {@link ViewGroup} in which the fragment shall be placed.
		 * @return this {@link IntentBuilder} object
		 * @see #setFragment(Class, int, Bundle)
		 */
		@CheckResult
		public <T extends IntentBuilder> T setFragment(final @NonNull Class<? extends Fragment> cls,
		                                               @IdRes final int id) {
			return setFragment(cls, id, null);
		}

		/**
		 * set fragment
		 * @param cls fragment class
		 * @param args fragment arguments.
		 * @return this {@link IntentBuilder} object
		 *
		 * @see FragmentInfo#FragmentInfo(Class, int, Bundle)
		 * @see #setFragment(Class, int, Bundle)
		 */
		@CheckResult
		public <T extends IntentBuilder> T setFragment(final @NonNull Class<? extends Fragment> cls,
		                                               final @Nullable Bundle args) {
			return setFragment(cls, R.id.fad7_f5f48ccd__fragment, args);
		}

		/**
		 * set fragment
		 * @param cls fragment class
		 * @return this {@link IntentBuilder} object
		 * @see #setFragment(Class, Bundle)
		 */
		@CheckResult
		public <T extends IntentBuilder> T setFragment(final @NonNull Class<? extends Fragment> cls) {
			return setFragment(cls, (Bundle) null);
		}

		/**
		 * set dialog fragment
		 * @param cls fragment class
		 * @param args fragment arguments
		 * @param tag the tag to assign to the dialog fragment
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T setDialogFragment(final @Nullable Class<? extends Fragment> cls,
		                                                     final @Nullable Bundle args, final @Nullable String tag) {
			if (cls != null) {
				// The dialog fragment uses container id 0, because it is added by tag without a
				// view container.
				getIntent().putExtra(EXTRA_DIALOG_FRAGMENT, new FragmentInfo(cls, 0, args, tag));
			} else { getIntent().removeExtra(EXTRA_DIALOG_FRAGMENT); }
			return (T) this;
		}

		/**
		 * set the layout of the toolbar. The specified layout should have a {@link Toolbar} defined with ID sets to
		 * {@link R.id#fad7_f5f48ccd__toolbar}. Ignored when {@linkplain #setUseToolbarAsActionBar(boolean) not using}
		 * the toolbar as action bar
		 * @param layout layout resource. Specify
		 * <li>{@code 0} to remove any previously set layout and reset to the default</li>
		 * <li>the ID of a layout to specify a layout for the toolbar</li>
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T setToolbarLayout(@LayoutRes final int layout) {
			if (layout != 0) { getIntent().putExtra(EXTRA_TOOLBAR_LAYOUT, layout); }
			else { getIntent().removeExtra(EXTRA_TOOLBAR_LAYOUT); }
			return (T) this;
		}

		/**
		 * forces {@link ActivityWithFragments} to use the the toolbar as a support action bar
		 * @param forceToolbarAsActionBar if {@code true} force using the toolbar as support action bar, {@code false}
		 * otherwise
		 * @return this {@link IntentBuilder} object
		 *
		 * @see AppCompatActivity#setSupportActionBar(Toolbar)
		 * @see #setToolbarLayout(int)
		 */
		@CheckResult
		public <T extends IntentBuilder> T setUseToolbarAsActionBar(final boolean forceToolbarAsActionBar) {
			this.getIntent().putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, forceToolbarAsActionBar);
			// Turning the toolbar on also forces the action bar style to true. Turning it off
			// leaves the style extra untouched.
			return forceToolbarAsActionBar? setUseActionBarStyleForToolbar() : (T) this;
		}

		/**
		 * forces {@link ActivityWithFragments} to use the the toolbar as a support action bar
		 * @return this {@link IntentBuilder} object
		 *
		 * @see #setUseToolbarAsActionBar(boolean)
		 */
		@CheckResult
		public <T extends IntentBuilder> T setUseToolbarAsActionBar() {
			return setUseToolbarAsActionBar(true);
		}

		/**
		 * Specifies whether the action bar style is used when inflating the toolbar. The default is {@code true}.
		 * @param useActionBarStyleForToolbar {@code true} to use the action bar style for the toolbar, {@code false}
		 * otherwise
		 * @return this {@link IntentBuilder} object
		 *
		 * @see #setUseToolbarAsActionBar(boolean)
		 * @see #setUseToolbarAsActionBar()
		 * @see #setToolbarLayout(int)
		 */
		@CheckResult
		public <T extends IntentBuilder> T setUseActionBarStyleForToolbar(boolean useActionBarStyleForToolbar) {
			getIntent().putExtra(EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR, useActionBarStyleForToolbar);
			return (T) this;
		}

		/**
		 * This is the same as calling {@link #setUseActionBarStyleForToolbar(boolean)} with {@code true}.
		 * @return this {@link IntentBuilder} object
		 *
		 * @see #setUseActionBarStyleForToolbar(boolean)
		 */
		@CheckResult
		public <T extends IntentBuilder> T setUseActionBarStyleForToolbar() {
			return setUseActionBarStyleForToolbar(true);
		}

		/**
		 * Sets the layout resource of the contents to be set to the {@link ActivityWithFragments}.
		 * @param layoutId the layout resource to set, or {@code 0} to remove any previously set layout
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T setLayoutId(@LayoutRes final int layoutId) {
			if (layoutId != 0) { getIntent().putExtra(EXTRA_LAYOUT_ID, layoutId); }
			else { getIntent().removeExtra(EXTRA_LAYOUT_ID); }
			return (T) this;
		}

		/**
		 * Specifies if the window size should get adjusted for large screens.
		 * @param enable if {@code true} the window size would get adjusted for large screens, {@code false} otherwise
		 * @return this {@link IntentBuilder} object
		 *
		 * @see Fad7#adjustDialogSizeForLargeScreens(Window)
		 * @see #setUseFixedDialogSizeForLargeScreens()
		 */
		@CheckResult
		public <T extends IntentBuilder> T setUseFixedDialogSizeForLargeScreens(final boolean enable) {
			getIntent().putExtra(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, enable);
			return (T) this;
		}

		/**
		 * see {@link #setUseFixedDialogSizeForLargeScreens(boolean)}
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T setUseFixedDialogSizeForLargeScreens() {
			return setUseFixedDialogSizeForLargeScreens(true);
		}

		/**
		 * When creating the activity, the {@link ActionBar} will be
		 * {@link ActionBar#setDisplayHomeAsUpEnabled(boolean) set to show the home as up}.
		 * @param setHomeAsUp if {@code true} activate the home as up feature in the
		 * {@link AppCompatActivity#getSupportActionBar() support action bar} and {@code false} otherwise
		 * @return this {@link IntentBuilder} object
		 *
		 * @see #setHomeAsUp()
		 * @see #setHomeAsUpIcon(int)
		 */
		@CheckResult
		public <T extends IntentBuilder> T setHomeAsUp(final boolean setHomeAsUp) {
			getIntent().putExtra(EXTRA_SET_HOME_AS_UP, setHomeAsUp);
			return (T) this;
		}

		/**
		 * see {@link #setHomeAsUp(boolean)}
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T setHomeAsUp() { return setHomeAsUp(true); }

		/**
		 * Sets the icon of the home as up indicator. Only used when {@linkplain #setHomeAsUp(boolean) home as up} is set.
		 * @param icon drawable resource, or {@code 0} to remove any previously set icon
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T setHomeAsUpIcon(final int icon) {
			if (icon != 0) { getIntent().putExtra(EXTRA_HOME_AS_UP_ICON, icon); }
			else { getIntent().removeExtra(EXTRA_HOME_AS_UP_ICON); }
			return (T) this;
		}

		/**
		 * Specifies if the window will measure itself with the same height as its content.
		 * @param enable if {@code true} the window will measure itself with the same height as its content,
		 * {@code false} otherwise
		 * @return this {@link IntentBuilder} object
		 *
		 * @see #setUseWrapContentHeight()
		 */
		@CheckResult
		public <T extends IntentBuilder> T setUseWrapContentHeight(final boolean enable) {
			getIntent().putExtra(EXTRA_USE_WRAP_CONTENT_HEIGHT, enable);
			return (T) this;
		}

		/**
		 * see {@link #setUseWrapContentHeight(boolean)}
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T setUseWrapContentHeight() { return setUseWrapContentHeight(true); }

		/**
		 * Sets the local night mode to be used for the activity.
		 * @param mode the local night mode. Must be one of
		 * <li>{@link androidx.appcompat.app.AppCompatDelegate#MODE_NIGHT_NO}/1 - use light theme</li>
		 * <li>{@link androidx.appcompat.app.AppCompatDelegate#MODE_NIGHT_YES}/2 - use dark theme</li>
		 * <li>{@link androidx.appcompat.app.AppCompatDelegate#MODE_NIGHT_FOLLOW_SYSTEM}/-1 - use the system's night mode</li>
		 * <li>{@link androidx.appcompat.app.AppCompatDelegate#MODE_NIGHT_AUTO_BATTERY}/3 - auto-switch between
		 * light/dark themes based on battery state</li>
		 * <li>{@link androidx.appcompat.app.AppCompatDelegate#MODE_NIGHT_AUTO_TIME}/0 - auto-switch between
		 * light/dark themes based on the time</li>
		 * <li>{@link androidx.appcompat.app.AppCompatDelegate#MODE_NIGHT_UNSPECIFIED}/-100 - Night mode will not be
		 * specified. The UI mode will be determined by the default configuration and affected by
		 * configuration changes.</li>
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T setLocalNightMode(final int mode) {
			// An invalid mode is only logged, and any mode stored earlier stays in the intent.
			if (LOCAL_NIGHT_MODES.contains(mode)) {
				getIntent().putExtra(EXTRA_LOCAL_NIGHT_MODE, mode);
			} else {
				Log.e("FAD7::0.22.1+d", ID + " -> invalid local night mode: " + mode);
			}

			return (T) this;
		}

		/**
		 * Sets the padding to be applied to the content view of the activity.
		 * @param padding the padding to apply to the content view of the activity. Specify {@code null} to remove any
		 * previously set padding
		 * @return this {@link IntentBuilder} object
		 */
		@CheckResult
		public <T extends IntentBuilder> T setPadding(final @Nullable Padding padding) {
			if (padding != null) {
				getIntent().putExtra(EXTRA_PADDING, (Serializable) padding);
			} else {
				getIntent().removeExtra(EXTRA_PADDING);
			}

			return (T) this;
		}

		public void startForResult(final @NonNull Fragment fragment, final int requestCode) {
			fragment.startActivityForResult(build(), requestCode);
		}

		@Override
		public PendingIntent buildPendingIntent(final int requestCode, final int flags) {
			return buildPendingIntent(requestCode, flags, null);
		}

		@Override
		public PendingIntent buildPendingIntent(final int requestCode, final int flags, final @Nullable Bundle options) {
			return buildActivityPendingIntent(requestCode, flags, options);
		}
	}

	public interface PermissionsHandler {
		/**
		 * @return the permissions to request.
		 */
		@NonNull String[] getPermissions();

		/**
		 * @return a message indicating the permissions details. Returning {@code null} or an empty string will remove
		 * the explaining dialog. Note that this message will only be displayed if {@linkplain
		 * ActivityWithFragments#shouldShowRequestPermissionRationale(String) a rationale should be shown} for one of
		 * the permissions.
		 */
		@Nullable CharSequence getPermissionsDetailsMessage();

		/**
		 * @return a message to be displayed when the permissions have been denied by the user. Make this message
		 * {@code null} or an empty string to skip the message (see
		 * {@link #shouldFinishWhenRequestingPermissionsNotApproved()}), or make it a non-empty string to show a message
		 * explaining why the permissions are required and so on. When the activity is finished because the permissions
		 * are denied, the result code returned to the caller is {@link Activity#RESULT_CANCELED}.
		 */
		@Nullable CharSequence getUserDenialExplainingMessage();

		/**
		 * @return {@code true} if the activity should be finished when the user denied the required permissions, and
		 * {@code false} otherwise. Also see {@link #getUserDenialExplainingMessage()}.
		 */
		boolean shouldFinishWhenRequestingPermissionsNotApproved();

		/**
		 * Will get executed when the permissions are {@linkplain ActivityWithFragments#checkSelfPermission(String)
		 * approved}.
		 */
		void onPermissionsApproved();
	}

	private final static String EXTRA_CHECKED_PERMISSIONS_HANDLER = ID + ".checked_permissions_handler";

	private final static String TASK_REQUEST_PERMISSIONS = ID + ".request_permissions";
	private final static String TASK_SHOW_PERMISSIONS_USER_DENIAL_EXPLAINING_MESSAGE = ID + ".show_permissions_user_denial_explaining_message";

	/**
	 * This is an unmodifiable set of the six AppCompat night modes. Both the builder and
	 * fk_set_night_mode use it to validate input.
	 */
	private final static Set<Integer> LOCAL_NIGHT_MODES;
	static {
		final Set<Integer> s = new HashSet<>();
		final int[] values = {  MODE_NIGHT_NO, MODE_NIGHT_YES,
								MODE_NIGHT_FOLLOW_SYSTEM, MODE_NIGHT_UNSPECIFIED, MODE_NIGHT_AUTO_BATTERY, MODE_NIGHT_AUTO_TIME };
		for (int i = 0; i < values.length; ++i) {
			final int x = values[i];
			s.add(x);
		}
		LOCAL_NIGHT_MODES = Collections.unmodifiableSet(s);
	}

	private @Nullable BroadcastReceiver gi3Receiver;

	private @Nullable PermissionsHandler permissionsHandler;

	private @Nullable List<Runnable> fragmentTasks;

	private @Nullable ActionMode actionMode;

	/**
	 * whether the user's denial explaining message should be shown when {@link #onResume()} is called.
	 */
	private boolean showPermissionsUserDenialExplainingMessageFlag = false;

	/**the screen orientation of the display (portrait/landscape)*/
	private int screenOrientation;

	private @Nullable RelativeLayout rootView;

	/**used to indicate that the {@link #rootView} is being built*/
	private boolean buildingRootView = false;

	private @Nullable ViewGroup toolbarContainer;

	/**
	 * @return a new intent builder based on the intent of this activity
	 */
	@CheckResult @NonNull
	public <T extends IntentBuilder> T assignIntentBuilder() {
		// The builder wraps this activity's own intent, not a new one.
		return (T) new IntentBuilder(this, getIntent());
	}

	@CheckResult @NonNull
	public static <T extends IntentBuilder> T assignIntentBuilder(final Context context, final Intent intent) {
		return (T) new IntentBuilder(context, intent);
	}

	@Override
	public String fad7HandlerId() { return ID; }

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy, while the activity is still a valid
		// context.
		checkToUnregisterGi3Receiver();

		super.onDestroy();
	}

	public final void fk_set_night_mode(final int nightMode) {
		// Values outside the six AppCompat modes are logged and ignored. The mode is set both as
		// the app-wide default and locally on this activity's delegate.
		if (LOCAL_NIGHT_MODES.contains(nightMode)) {
			AppCompatDelegate.setDefaultNightMode(nightMode);
			getDelegate().setLocalNightMode(nightMode);
		} else {
			Log.e("FAD7::0.22.1+d", ID + " -> invalid local night mode: " + nightMode);
		}
	}

	/**
	 * loads fragments added to the launching intent using {@link IntentBuilder#addFragment(Class, int, Bundle)}/
	 * {@link IntentBuilder#setFragment(Class, int, Bundle)}, {@link IntentBuilder#addFragment(Class, int)}/
	 * {@link IntentBuilder#setFragment(Class, int)}, {@link IntentBuilder#setFragment(Class, Bundle)},
	 * {@link IntentBuilder#setFragment(Class)} and {@link IntentBuilder#setDialogFragment(Class, Bundle, String)}.
	 * <p>To handle message from the loaded fragment, implement {@link #handleFad7Msg(Fad7, String, Message)}
	 */
	@UiThread
	public void loadFragments() {
		final List<FragmentInfo> frgls = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST);
		final FragmentInfo dialogFragment = getIntent().getParcelableExtra(EXTRA_DIALOG_FRAGMENT);
		final FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		if (frgls != null) {
			for (FragmentInfo frg: frgls) {
				tr.add(frg.id, frg.newFragment());
			}
		}
		if (D.DEBUG) {
			Log.d("FAD7::0.22.1+d", ID + " -> has dialog fragment: " + (dialogFragment != null) + " | tag: " + (dialogFragment != null ? dialogFragment.tag : null));
		}
		// The dialog fragment goes into the same transaction as the listed fragments, after them.
		if (dialogFragment != null) { tr.add(dialogFragment.newFragment(), dialogFragment.tag); }
		// An empty transaction is not committed.
		if (!tr.isEmpty()) { tr.commit(); }
	}

	/**
	 * Builds and registers a gi3 receiver if {@link #shouldUseGi3()} returned value is not {@code null}. If
	 * {@linkplain #shouldUseGi3() not using gi3} (if null is returned) then no receiver will be created.
	 */
	public void checkToRegisterGi3Receiver() {
		final IntentFilter intentFilter = shouldUseGi3();
		if (intentFilter == null) { return; }
		// Any previous receiver is unregistered first, so at most one gi3 receiver is held at a
		// time. A failure to register is only logged, and the field keeps the new receiver.
		checkToUnregisterGi3Receiver();
		gi3Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onReceiveGi3Broadcast(this, intent, intent.getAction(), intent.getData());
			}
		};

		try {
			Gi3.registerReceiver(this, gi3Receiver, intentFilter);
		} catch (final Throwable e) { Log.e("FAD7::0.22.1+d", e.getMessage(), e); }
	}

	public void checkToUnregisterGi3Receiver() {
		final BroadcastReceiver receiver = this.gi3Receiver;
		// The field is cleared before unregistering. A failed unregister is logged and is not
		// retried on a later call.
		this.gi3Receiver = null;
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (final Throwable e) { Log.e("FAD7::0.22.1+d", e.getMessage(), e); }

		}
	}

	/**
	 * Called when the gi3 receiver receives a broadcast. Does nothing by default.
	 */
	public void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data) {}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		final Intent i = getIntent();
		// Night mode, theme and styles must all be applied before super.onCreate and
		// setContentView, so the inflated views pick them up.
		if (i.hasExtra(EXTRA_LOCAL_NIGHT_MODE)) {
			final int localNightMode = i.getIntExtra(EXTRA_LOCAL_NIGHT_MODE, MODE_NIGHT_UNSPECIFIED);
			fk_set_night_mode(localNightMode);
		}

		if (i.hasExtra(ActivityBuilder.EXTRA_THEME)) {
			final int theme = i.getIntExtra(ActivityBuilder.EXTRA_THEME, 0);
			setTheme(theme);
		} else {
			// The meta-data theme is only consulted when the intent carries no explicit theme. A
			// missing component is logged, and the manifest theme stays in effect.
			try {
				final ActivityInfo info = getPackageManager().getActivityInfo(
						getComponentName(), PackageManager.GET_META_DATA);
				if (info.metaData != null) {
					if (info.metaData.containsKey(METADATA_DEFAULT_THEME)) {
						final int theme = info.metaData.getInt(METADATA_DEFAULT_THEME);
						setTheme(theme);
					}
				}
            } catch (final PackageManager.NameNotFoundException e) {
	            Log.e("FAD7::0.22.1+d", e.getMessage(), e);
            }
        }
		if (i.hasExtra(ActivityBuilder.EXTRA_STYLES)) {
			final ArrayList<Integer> styles = i.getIntegerArrayListExtra(ActivityBuilder.EXTRA_STYLES);
			final Resources.Theme theme = getTheme();
			// Styles are applied in list order with force set to true, so later styles override
			// attributes set by earlier ones.
			for (final Integer s: styles) { theme.applyStyle(s, true); }
		}
		if (i.hasExtra(ActivityBuilder.EXTRA_ATTR_STYLES)) {
			final ArrayList<Integer> attrStyles = i.getIntegerArrayListExtra(ActivityBuilder.EXTRA_ATTR_STYLES);
			final Resources.Theme theme = getTheme();
			// Each entry is a theme attribute, not a style. It is first resolved against the
			// current theme to get the style resource it points to.
			for (final Integer attr: attrStyles) { theme.applyStyle(Ru.resolveResourceId(this, attr), true); }
		}
		super.onCreate(savedInstanceState);

		// The default layout id is what sends setContentView(int) into the single-fragment and
		// root-view handling.
		setContentView(this.getIntent().getIntExtra(EXTRA_LAYOUT_ID, R.layout.fad7_f5f48ccd__activity__with_fragments));

		// After recreation the fragment manager restores the fragments itself. Loading them again
		// would add duplicates.
		if (savedInstanceState == null) { loadFragments(); }

		if (i.hasExtra(ActivityBuilder.EXTRA_TITLE)) {
			// An Integer title is treated as a string resource id. Any other type of title value
			// is ignored.
			final Object text = getIntent().getExtras().get(ActivityBuilder.EXTRA_TITLE);
			if (text instanceof Integer) {
				setTitle(((Integer) text));
			} else if (text instanceof CharSequence) {
				setTitle((CharSequence) text);
			}
		}

		// This runs after setContentView, because the support action bar may only exist once
		// buildRootView has installed the toolbar. When there is no action bar, the home-as-up
		// settings are ignored.
		if (i.getBooleanExtra(EXTRA_SET_HOME_AS_UP, false)) {
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				if (i.hasExtra(EXTRA_HOME_AS_UP_ICON)) {
					actionBar.setHomeAsUpIndicator(i.getIntExtra(EXTRA_HOME_AS_UP_ICON, 0));
				}
			}
		}

		checkToRegisterGi3Receiver();
		// The orientation is remembered so onConfigurationChanged only readjusts the window when
		// it actually changes.
		screenOrientation = getResources().getConfiguration().orientation;
		if (i.getBooleanExtra(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false)) {
			final Window window = getWindow();
			Fad7.adjustDialogSizeForLargeScreens(window);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home acts as back only when home-as-up was requested. Otherwise the default
				// handling runs.
				if (getIntent().getBooleanExtra(EXTRA_SET_HOME_AS_UP, false)) {
					onBackPressed();
					return true;
				}   // else continue to the default method, only if the home as up is desired
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the message is shown, so it is shown once per denial.
		if (showPermissionsUserDenialExplainingMessageFlag) {
			showPermissionsUserDenialExplainingMessageFlag = false;
			showPermissionsUserDenialExplainingMessage();
		}
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();

		// Queued tasks run once, after the fragments have resumed, and are then dropped. Tasks
		// added later go into a new list.
		if (fragmentTasks != null) {
			final List<Runnable> tasks = fragmentTasks;
			fragmentTasks = null;
			for (final Runnable task: tasks) { task.run(); }
		}
	}

	/**
	 * @return an {@link IntentFilter} object whose filter will be used to receive broadcasts when a broadcast is sent
	 * from an intent based on one of the filters of the returned {@link IntentFilter}. The default value is
	 * {@code null}. When a receiver is not {@code null}, it will be created, registered and unregistered automatically.
	 */
	public @Nullable IntentFilter shouldUseGi3() {
		return null;
	}

	public @Nullable PermissionsHandler getPermissionsHandler() {
		return permissionsHandler;
	}

	/**
	 * Same as {@link #handlePermissionsHandler(PermissionsHandler)}, but used internally. The check is only done once
	 * per intent, unless {@code assertPermissionGranted} is {@code true}.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void handlePermissionsHandler(final boolean assertPermissionGranted) {
		// The checked marker is stored in this activity's intent. Repeated onStart calls therefore
		// check only once, unless assertPermissionGranted forces a new check.
		final boolean checked = getIntent().getBooleanExtra(EXTRA_CHECKED_PERMISSIONS_HANDLER, false);
		if (checked && !assertPermissionGranted) { return; }
		getIntent().putExtra(EXTRA_CHECKED_PERMISSIONS_HANDLER, true);
		final PermissionsHandler permissionsHandler = getPermissionsHandler();
		if (permissionsHandler != null) {
			final String[] permissions = permissionsHandler.getPermissions();
			if (permissions != null && permissions.length != 0) {
				for (final String permission: permissions) {
					// The first permission not yet granted triggers the flow. The request always
					// covers the whole array, including permissions that are already granted.
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						final CharSequence permissionsDetailsMessage = permissionsHandler.getPermissionsDetailsMessage();
						// The details dialog appears only when the message is non-empty and at
						// least one permission asks for a rationale. Otherwise the permissions are
						// requested directly.
						if (!TextUtils.isEmpty(permissionsDetailsMessage)) {
							for (final String p: permissions) {
								if (shouldShowRequestPermissionRationale(p)) {
									new Fad7()
											.setTaskId(TASK_REQUEST_PERMISSIONS)
											.addFad7Handlers(this)
											.setTitle(R.string.fad7_f5f48ccd__text__permissions_details)
											.setMessage(permissionsDetailsMessage)
											.setPositiveButton(android.R.string.ok)
											.setNegativeButton(android.R.string.cancel)
											.setCancellable(false)
											.show(getSupportFragmentManager());
									return;
								}
							}
						}
						requestPermissions(permissions, REQ_REQUEST_PERMISSIONS);
						return;
					}
				}
				// This is reached only when every listed permission is already granted. A null or
				// empty permission array skips the callback entirely.
				permissionsHandler.onPermissionsApproved();
			}
		}
	}

	/**
	 * @see PermissionsHandler
	 */
	@UiThread
	public void showPermissionsUserDenialExplainingMessage() {
		final PermissionsHandler permissionsHandler = getPermissionsHandler();
		if (permissionsHandler == null) { return; }
		final CharSequence userDenialExplainingMessage = permissionsHandler.getUserDenialExplainingMessage();
		if (!TextUtils.isEmpty(userDenialExplainingMessage)) {
			new Fad7()
					.setTaskId(TASK_SHOW_PERMISSIONS_USER_DENIAL_EXPLAINING_MESSAGE)
					.addFad7Handlers(this)
					.setMessage(userDenialExplainingMessage)
					.setNegativeButton(android.R.string.cancel)
					.setCancellable(false)
					.show(getSupportFragmentManager());
		} else if (permissionsHandler.shouldFinishWhenRequestingPermissionsNotApproved()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void handleFad7Msg(@Nullable Fad7 dialog, @Nullable String taskId, Message msg) {
		if (TASK_REQUEST_PERMISSIONS.equals(taskId)) {
			// Only the -3 result of the details dialog goes on to the permission request. Every
			// other result is handled as a refusal.
			if (msg.what != -3) {
				showPermissionsUserDenialExplainingMessage();
            } else {
				requestPermissions(getPermissionsHandler().getPermissions(), REQ_REQUEST_PERMISSIONS);
			}
		} else if (TASK_SHOW_PERMISSIONS_USER_DENIAL_EXPLAINING_MESSAGE.equals(taskId)) {
			final PermissionsHandler permissionsHandler = getPermissionsHandler();
			if (permissionsHandler != null && permissionsHandler.shouldFinishWhenRequestingPermissionsNotApproved()) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions,
	                                       final @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQ_REQUEST_PERMISSIONS) {
			boolean denied = grantResults.length == 0;
			for (final int result: grantResults) {
				// grant result for the permission was not granted
				if (result != PackageManager.PERMISSION_GRANTED) {
					denied = true;
					break;
				}
			}
			// if user didn't deny any permission, then permissions are approved
			if (!denied) {
				final PermissionsHandler permissionsHandler = getPermissionsHandler();
				if (permissionsHandler != null) { permissionsHandler.onPermissionsApproved(); }
				// else ignore
			} else { // denied (or approved partially), keep flag and show the explaining message when #onResume() is called
				// This method runs before onResume. The explaining message is deferred to onResume
				// through this flag, so the dialog is shown on a resumed activity.
				showPermissionsUserDenialExplainingMessageFlag = true;
			}
		}
	}

	/**
	 * this sets the permissions handler to be used to determine, when the activity starts, if the permissions are
	 * approved, and if not, and if there's a {@linkplain PermissionsHandler#getPermissionsDetailsMessage() permission
	 * description}, then the description may get shown to the user before the permissions get requested.
	 *
	 * @param permissionsHandler a handler for permissions
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void setPermissionsHandler(final @Nullable PermissionsHandler permissionsHandler) {
		this.permissionsHandler = permissionsHandler;
	}

	/**
	 * set a permission handler
	 * @param permissionsHandler permissions handler to be used to handle permissions
	 * @return whether at least one permission of the ones returned by {@link PermissionsHandler#getPermissions()} is
	 * not granted yet, in which case requesting the permissions starts automatically
	 *
	 * @see #setPermissionsHandler(PermissionsHandler)
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean handlePermissionsHandler(final @NonNull PermissionsHandler permissionsHandler) {
		final String[] permissions = permissionsHandler.getPermissions();
		for (String permission: permissions) {
			// This check uses checkCallingOrSelfPermission, while the handler flow uses
			// checkSelfPermission. When everything is already granted, the handler is not stored
			// and onPermissionsApproved is not called.
			if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				setPermissionsHandler(permissionsHandler);
				// Passing true bypasses the once-per-intent marker, so the request starts even if
				// onStart already ran the check.
				handlePermissionsHandler(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the root view of the activity, built on first use. This is the view that represents the
	 * <code>R.id.fad7_f5f48ccd__root</code> object defined in the resource file
	 * <code>R.layout.fad7_f5f48ccd__activity__with_fragments</code>.
	 */
	public RelativeLayout getRootView() {
		// The root view is built on first access if setContentView has not built it yet.
		if (rootView == null) { buildRootView(); }
		return this.rootView;
	}

	/**
	 * Calling this method will build the root-view of the activity. This is the view that represents the
	 * {@code R.id.fad7_f5f48ccd__root} object defined in the resource file
	 * <code>R.layout.fad7_f5f48ccd__activity__with_fragments</code>.
	 * @implNote The build -for the views- will be done using {@link #getLayoutInflater()}
	 * @see #setContentView(View, LayoutParams)
	 */
	public final void buildRootView() {
		// Once built, the root view is never rebuilt; later calls return immediately.
		if (rootView != null) { return; }
		synchronized (ActivityWithFragments.this.getClass()) {
			buildingRootView = true;

			// create the views
			if (getIntent().getBooleanExtra(EXTRA_USE_WRAP_CONTENT_HEIGHT, false)) {
				setContentView(getLayoutInflater().inflate(R.layout.fad7_f5f48ccd__activity__with_fragments, null),
				               new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				                                          ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				setContentView(R.layout.fad7_f5f48ccd__activity__with_fragments);
			}

			rootView = Views.findById(this, R.id.fad7_f5f48ccd__root);

			if (getIntent().getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, false)) {
				toolbarContainer = new FrameLayout(this);
				// The container gets a fixed id so content added later can be placed below it with
				// a RelativeLayout rule.
				toolbarContainer.setId(R.id.fad7_f5f48ccd__toolbar_container);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rootView.addView(toolbarContainer, lp);

				final int toolbarLayout = getIntent().getIntExtra(EXTRA_TOOLBAR_LAYOUT, R.layout.fad7_f5f48ccd__toolbar);
				// The action bar style defaults to true when the builder never set it.
				final boolean useActionBarStyleForToolbar = getIntent().getBooleanExtra(
						EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR, true);
				View[] inflatedToolbarPair = Themes.inflateToolbar(this, toolbarLayout,
						R.id.fad7_f5f48ccd__toolbar, useActionBarStyleForToolbar);

				ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// inflateToolbar returns a pair. Index 0 is the view to add to the container, and
				// index 1 is the Toolbar widget inside it.
				final View view = inflatedToolbarPair[0];
				final Toolbar toolbarWidget = (Toolbar) inflatedToolbarPair[1];

				toolbarContainer.addView(view, flp);
				this.setSupportActionBar(toolbarWidget);
			} else {
				// Without a toolbar the container is null, so setContentView clears the whole root
				// view instead of keeping a toolbar.
				toolbarContainer = null;
			}

			buildingRootView = false;
		}
	}

	public Context getContext() {
		return this;
	}

	public void addFragmentTasks(Runnable... tasks) {
		// The list is created lazily and cleared after the tasks run in onResumeFragments.
		if (fragmentTasks == null) { fragmentTasks = new ArrayList<>(); }
		for (final Runnable task: tasks) { fragmentTasks.add(task); }
	}

	@Override
	protected void onStart() {
		super.onStart();
		handlePermissionsHandler(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getIntent().getBooleanExtra(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false)) {
			// Only an orientation change readjusts the window, and only when fixed dialog sizing
			// was requested.
			if (newConfig.orientation != screenOrientation) {
				screenOrientation = newConfig.orientation;
				final Window window = getWindow();
				Fad7.adjustDialogSizeForLargeScreens(window);
			}
		}
	}

	@Override
	public void onSupportActionModeFinished(@NonNull ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		actionMode = null;
	}

	@Override
	@CallSuper
	public void onSupportActionModeStarted(@NonNull ActionMode mode) {
		super.onSupportActionModeStarted(mode);
		// The action mode is tracked through these callbacks, so getSupportActionMode is null
		// outside a started mode.
		actionMode = mode;
	}

	/**
	 * @return the current support action mode. See {@link #onSupportActionModeStarted(ActionMode)}
	 */
	@Nullable
	public ActionMode getSupportActionMode() { return actionMode; }

	/**
	 * finishes the current {@linkplain #getSupportActionMode() support action mode}, if one exists
	 */
	public void finishSupportActionMode() {
		final ActionMode actionMode = getSupportActionMode();
		if (actionMode != null) { actionMode.finish(); }
	}

	/**
	 * Inflates the layout into {@link #getRootView()}. When the layout is the default activity layout and a single
	 * fragment is placed in {@code R.id.fad7_f5f48ccd__fragment}, a plain {@link FrameLayout} is used instead.
	 * <p><b>NOTE</b>
	 * <br>{@inheritDoc}
	 *
	 * @see #buildRootView()
	 */
	@Override
	@SuppressWarnings("RestrictedApi")
	public void setContentView(final @LayoutRes int layoutResID) {
		// buildRootView calls setContentView itself. Without this flag, setContentView with the
		// default layout would call buildRootView again while rootView is still null and recurse.
		// The flag sends those calls straight to the platform.
		if (buildingRootView) {
			super.setContentView(layoutResID);
			return;
		}

		View v = null;
		// With the default layout and exactly one fragment aimed at the default container, a bare
		// FrameLayout with that id is enough to host it. It still ends up inside the root view,
		// because setContentView(View) builds the root view on demand.
		if (layoutResID == R.layout.fad7_f5f48ccd__activity__with_fragments) {
			// check if we shall set R.layout.fad7_f5f48ccd__activity__with_fragments, which is an initialization value of EXTRA_LAYOUT_ID
			final ArrayList<FragmentInfo> fragmentInfos = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST);
			if (fragmentInfos != null &&
			    fragmentInfos.size() == 1 &&
			    fragmentInfos.get(0).id == R.id.fad7_f5f48ccd__fragment) {
				v = new FrameLayout(this);
				v.setId(R.id.fad7_f5f48ccd__fragment);
			} else {
				// In every other case the default layout is used as is. v stays null here, so
				// nothing extra is added to the root view.
				buildRootView();
			}
		} else {
			final LayoutInflater layoutInflater = getLayoutInflater();
			// The layout is inflated with the root view as parent only so its layout params are
			// generated. It is attached later by setContentView(View, LayoutParams), which also
			// places it below the toolbar.
			v = layoutInflater.inflate(layoutResID, getRootView(), false);
		}
		if (v != null) { setContentView(v); }
	}

	/**
	 * This method adds {@code view} to {@link #getRootView()} that was built using {@link #buildRootView()}.
	 * @implNote All the views of {@link #getRootView()}, except the toolbar container if one exists, are removed before
	 * adding {@code view}, which is placed below the toolbar container. Then the padding is set to the view according
	 * to {@link #EXTRA_PADDING} attribute.
	 * @param view view to be set to the underlying root view
	 * @param layoutParams layout parameters to be used for the parent layout when adding {@code view} to the parent layout
	 */
	@Override
	@SuppressWarnings("RestrictedApi")
	public void setContentView(final @NonNull View view, final @NonNull LayoutParams layoutParams) {
		if (buildingRootView) {
			super.setContentView(view, layoutParams);
			return;
		}

		final ViewGroup actionBar = getRootView();

		// The caller's params are converted to RelativeLayout params, so the BELOW rule can be
		// added.
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutParams);

		final View barContainer = this.toolbarContainer;
		if (barContainer != null) {
			lp.addRule(RelativeLayout.BELOW, barContainer.getId());

			// Removes every child except the toolbar container. The index only moves forward when
			// it skips the container, because removeViewAt shifts the later children down. For
			// example, [container, A, B] goes: skip the container (i=1), remove A leaving
			// [container, B], remove B, and the loop stops with one child left.
			for (int i = 0;;) {
				if (actionBar.getChildCount() == 1) { break; }
				else if (actionBar.getChildAt(i) == this.toolbarContainer) { ++i; }
				else { actionBar.removeViewAt(i); }
				if (i >= actionBar.getChildCount()) { break; }
			}
		} else {
			actionBar.removeAllViews();
		}
		actionBar.addView(view, lp);

		// Padding is applied after the view is added and comes from the activity margin
		// dimensions. NONE leaves the view's own padding as it is.
		if (getIntent().hasExtra(EXTRA_PADDING)) {
			final Padding padding = (Padding) getIntent().getSerializableExtra(EXTRA_PADDING);
			final int sidesPadding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__activity_horizontal_margin);
			final int topBottomPadding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__activity_vertical_margin);
			switch (padding) {
				case NONE: return;
				case ALL:
					view.setPadding(sidesPadding, topBottomPadding, sidesPadding, topBottomPadding);
					return;
				case VERTICAL:
					view.setPadding(0, topBottomPadding, 0, topBottomPadding);
					return;
				case HORIZONTAL:
					view.setPadding(sidesPadding, 0, sidesPadding, 0);
					return;
			}
		} // else don't apply any padding
	}

	/**
	 * This method uses {@link #setContentView(View, LayoutParams)} with {@link ViewGroup.LayoutParams#MATCH_PARENT} as
	 * a width and, depending on {@link #EXTRA_USE_WRAP_CONTENT_HEIGHT}, {@link ViewGroup.LayoutParams#WRAP_CONTENT} or
	 * {@link ViewGroup.LayoutParams#MATCH_PARENT} as a height. {@inheritDoc}
	 * @param view {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("RestrictedApi")
	public void setContentView(View view) {
		if (buildingRootView) {
			super.setContentView(view);
			return;
		}

		// The width is always MATCH_PARENT. The height follows the wrap-content extra, matching
		// the inflated root view.
		setContentView(view,
		               new LayoutParams(LayoutParams.MATCH_PARENT,
		                                getIntent().getBooleanExtra(ActivityWithFragments.EXTRA_USE_WRAP_CONTENT_HEIGHT, false) ?
		                                LayoutParams.WRAP_CONTENT :
		                                LayoutParams.MATCH_PARENT));
	}

	/**
	 * This is a parcelable description of a fragment to create. It holds the class, the container
	 * id (0 for a dialog), the arguments and an optional tag.
	 */
	public static final class FragmentInfo<T extends Fragment> implements Parcelable {

		public final Class<? extends T> cls;
		public final int id;
		public final Bundle args;
		public final String tag;

		/**
		 * Fields must be read in the same order writeToParcel writes them: class, id, bundle, tag.
		 */
		public FragmentInfo(final Parcel in) {
			cls = (Class<? extends T>) in.readSerializable();
			id = in.readInt();
			args = in.readBundle();
			tag = in.readString();
		}

		public FragmentInfo(final Class<? extends T> cls, final int id) { this(cls, id, null); }

		/**
		 * Without an id the fragment has no container, which suits a dialog fragment.
		 */
		public FragmentInfo(final Class<? extends T> cls) { this(cls, 0); }

		public FragmentInfo(final Class<? extends T> cls, final Bundle args) { this(cls, 0, args); }

		public FragmentInfo(final Class<? extends T> cls, final int id, final Bundle args) {
			this(cls, id, args, null);
		}

		public FragmentInfo(final Class<? extends T> cls, final int id, final Bundle args, final String tag) {
			this.cls = cls;
			this.id = id;
			this.args = args;
			this.tag = tag;
		}

		@Override
		public int describeContents() { return 0; }

		/**
		 * The fragment class needs an accessible no-argument constructor. Instantiation errors go
		 * through ThrowHelper.throwWrapped.
		 */
		public T newFragment() {
			final T frg;
			try {
				frg = this.cls.newInstance(); // can throw "InstantiationException" or "IllegalAccessException"
			} catch (final InstantiationException | IllegalAccessException e) {
				ThrowHelper.throwWrapped(e);
				return null;
			}

			if (args != null) {
				final Bundle frgArgs = frg.getArguments();
				// If the constructor already set arguments, the given args are merged into them,
				// and keys that exist in both take the values from args.
				if (frgArgs == null) {
					frg.setArguments(args);
				} else {
					// The app's class loader is set so parcelled values in the existing arguments
					// can be read during the merge.
					frgArgs.setClassLoader(ActivityWithFragments.class.getClassLoader());
					frgArgs.putAll(args);
				}
			}
			return frg;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeSerializable(cls);
			dest.writeInt(id);
			dest.writeBundle(args);
			dest.writeString(tag);
		}

		public static final Creator<FragmentInfo> CREATOR = new Creator<FragmentInfo>() {
			@Override
			public FragmentInfo createFromParcel(final Parcel in) { return new FragmentInfo(in); }

			@Override
			public FragmentInfo[] newArray(final int size) { return new FragmentInfo[size]; }
		};


	}

	/**
	 * Every extra key is prefixed with ID, so it cannot clash with other extras in the same
	 * intent.
	 */
	public static final String EXTRA_DIALOG_FRAGMENT = ID + ".dialog_fragment";
	public static final String EXTRA_FRAGMENT_INFO_LIST = ID + ".fragment_info_list";
	public static final String EXTRA_USE_WRAP_CONTENT_HEIGHT = ID + ".use_wrap_content_height";
	public static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = ID + ".use_toolbar_as_action_bar";
	public static final String EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR = ID + ".use_action_bar_style_for_toolbar";
	public static final String EXTRA_LAYOUT_ID = ID + ".layout_id";
	public static final String EXTRA_SET_HOME_AS_UP = ID + ".set_home_as_up";
	public static final String EXTRA_HOME_AS_UP_ICON = ID + ".home_as_up_icon";
	public static final String EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS = ID + ".use_fixed_dialog_size_for_large_screens";
	public static final String EXTRA_LOCAL_NIGHT_MODE = ID + ".local_night_mode";

	public static final String EXTRA_TOOLBAR_LAYOUT = ID + ".toolbar_layout";
	public static final String EXTRA_PADDING = ID + ".padding";

	/**
	 * This is the key of an activity meta-data entry holding the theme resource, used when the
	 * intent sets no theme.
	 */
	public static final String METADATA_DEFAULT_THEME = "defaultTheme";

	public enum Padding { ALL, VERTICAL, HORIZONTAL, NONE }
}
