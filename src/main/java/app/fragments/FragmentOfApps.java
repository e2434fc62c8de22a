package app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.ads.CacheOfNativeAds;
import app.ads.NativeAdViewHolder;
import app.apps.AdapterOfAppStates;
import app.apps.AppState;
import app.kit.Apps;
import app.kit.DickPermissions;
import app.kit.Job;
import app.kit.UserAddedApps;
import app.services.CopyApks;
import d.res.Menus;

import d.apps.AppIconProvider;
import d.apps.AppInfo;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.fragments.RecyclerViewFragment;
import d.gi3.Gi3;
import d.res.DickToast;
import d.res.Ru;
import d.res.UiTimer;
import d.res.Views;
import d.res.intents.Intents;
import d.sp.HellFileProvider;
import d.sp.simplesettings.SimpleSettingsProvider;
import d.sp.utils.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.intrinsics.OnceScope;

public final class FragmentOfApps
		extends RecyclerViewFragment
		implements Fad7Handler {
	@Override
	public String fad7HandlerId() {
		return ID;
	}
	
	@Override
	public void handleFad7Msg(Fad7 sender, String recipient, Message msg) {}
	
	public static final String EXTRA_APP = FragmentOfApps.ID + '.' + "app";
	
	private final AtomicReference<FragmentOfApps.Query> query = new AtomicReference<>(null);
	private final AtomicReference<UiTimer> copy_state_updater = new AtomicReference<>(null);
	/**
	 * Holds the app rows currently bound. bindAppViewHolder adds entries, onViewRecycled removes
	 * them, and CopyStateUpdater reads them to refresh copy progress.
	 */
	private final Map<AppViewHolder, AppInfo> active_app_info_views = Collections.synchronizedMap(new HashMap<>(32));
	
	private static final String ID = "0c06c9e0-adc5332d-6e29444c-3ecc585a.FragmentOfApps";
	
	private static final String LOG_TAG = "APKS#121/7.3.11";
	
	public static final int MSG_USER_PICKED_APP = 1;
	//
	// ----- SETTINGS -----
	/** <p><b>Type</b>: boolean.</p>
	 *  <p>Default: {@link #EXTRA_USE_AS_PICKER_DEFAULT}.</p> */
	private static final String EXTRA_USE_AS_PICKER = ID + '.' + "use_as_picker";
	private static final boolean EXTRA_USE_AS_PICKER_DEFAULT = false;
	//
	/** <p><b>Type</b>: {@link ArrayList ArrayList&lt;AppInfo&gt;}.</p> */
	private static final String EXTRA_APP_LIST = ID + '.' + "app_list";
	//
	/** <p><b>Type</b>: int.</p> */
	private static final String EXTRA_LAST_IDX = ID + '.' + "last_idx";
	//
	/** <p><b>Type</b>: boolean.</p> */
	private static final String EXTRA_SHOW_SYSTEM_APPS = ID + '.' + "show_system_apps";
	//
	/** <p><b>Type</b>: {@link String}.</p> */
	private static final String EXTRA_SEARCH_QUERY = ID + '.' + "search_query";
	//
	/** <p><b>Type</b>: {@link AppInfo}.</p> */
	private static final String EXTRA_APP_INFO = ID + '.' + "EXTRA_APP_INFO";
	//
	// ----- END SETTINGS -----
	
	private static final String ACTION_CLEAR_CACHE_OF_APP_LIST = ID + '.' + "clear_cache_of_app_list";
	
	/** <p><b>Type</b>: boolean.</p>
	 *  <p>Default: {@link #DB_KEY_SHOW_SYSTEM_APPS_DEFAULT}.</p> */
	private static final String DB_KEY_SHOW_SYSTEM_APPS = ID + '.' + "show_system_apps";
	private static final boolean DB_KEY_SHOW_SYSTEM_APPS_DEFAULT = true;
	
	private static final String ID_OF_SETTINGS = ID + '.' + "id_of_settings";
	
	public static void clearCacheOfAppList(@NonNull Context context) {
		Gi3.sendBroadcast(context, new Intent().setAction(ACTION_CLEAR_CACHE_OF_APP_LIST));
	}
	
	@NonNull
	public static Intent makePickerIntent(@NonNull Activity context, @StringRes int title_res) {
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_USE_AS_PICKER, true);
		Intent out = DialogWhenLargeActivity.newIntentBuilder(context)
		                                    .setFragment(FragmentOfApps.class, args)
		                                    .setHomeAsUp()
		                                    .setTitle(title_res)
		                                    .build();
		Bundle settings = Fad7.getSettingsFromActivity(context, ID_OF_SETTINGS);
		//noinspection unchecked
		ArrayList<AppInfo> apps = (ArrayList<AppInfo>) (settings != null ? settings.getSerializable(EXTRA_APP_LIST) : null);
		//
		// pre-fill app-list (if any) to skip querying in picker
		if (apps != null && !apps.isEmpty()) {
			Bundle extras = new Bundle();
			//noinspection SynchronizeOnNonFinalField
			synchronized (apps) {
				extras.putSerializable(EXTRA_APP_LIST, new ArrayList<>(apps));
			}
			Fad7.putSettingsToIntent(out, extras, ID_OF_SETTINGS);
		}
		return out;
	}
	
	private static void extractApks(@NonNull Context context, @NonNull AppInfo app) throws PackageManager.NameNotFoundException {
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(app.package_name, PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
		Uri uri = new HellFileProvider.UriBuilder(context, new File(appInfo.sourceDir))
			          .setType("application/vnd.android.package-archive")
			          .build();
		// Sized for the base APK plus one entry per split.
		ArrayList<Uri> uris = new ArrayList<>(1 + (appInfo.splitSourceDirs != null ? appInfo.splitSourceDirs.length : 0));
		uris.add(uri);
		//
		// adding summary for apps with many apks
		ClipData clipData = new ClipData(app.label, new String[] { "application/vnd.android.package-archive" }, new ClipData.Item(uri));
		//
		// adding apks for multi-apk apps
		if (appInfo.splitSourceDirs != null && appInfo.splitSourceDirs.length > 0) {
			for (String apk : appInfo.splitSourceDirs) {
				uri = new HellFileProvider.UriBuilder(context, new File(apk))
					      .setType("application/vnd.android.package-archive")
					      .build();
				clipData.addItem(new ClipData.Item(uri));
				uris.add(uri);
			}
		}
		Intent intent = new Intent().setAction(Intent.ACTION_SEND_MULTIPLE)
		                            .setType("application/vnd.android.package-archive")
		                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		                            .putExtra(Intent.EXTRA_SUBJECT, String.format("%s [%s] (%s - #%,d)", app.label, app.package_name, app.version_name, app.version_code))
		                            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.setClipData(clipData);
		context.startActivity(intent);
	}
	
	private static boolean shouldShowSystemApps(@NonNull Context context) {
		return SimpleSettingsProvider.SimpleSettings.getBoolean(context, DB_KEY_SHOW_SYSTEM_APPS, DB_KEY_SHOW_SYSTEM_APPS_DEFAULT);
	}
	
	private static void setShowSystemApps(@NonNull Context context, boolean show) {
		SimpleSettingsProvider.SimpleSettings.setValue(context, DB_KEY_SHOW_SYSTEM_APPS, show);
	}
	
	// ----- END UTILS -----
	
	@SuppressWarnings("FieldCanBeLocal")
	@Nullable
	private SearchView searchView;
	
	private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(@Nullable String query) {
			handleNewSearchQuery(query);
			return true;
		}
		
		@Override
		public boolean onQueryTextChange(@Nullable String newText) {
			handleNewSearchQuery(newText);
			return true;
		}
		
		private void handleNewSearchQuery(@Nullable String query) {
			// A change is applied only when the text differs from the stored query, ignoring case.
			// Clearing happens only if something was stored.
			query = Strings.toString(query, true);
			String query_from_settings = getSearchQueryFromSettings();
			if (TextUtils.isEmpty(query)) {
				if (!TextUtils.isEmpty(query_from_settings)) {
					FragmentOfApps.this.updateSearchQuery(null);
				}
			} else if (!query.equalsIgnoreCase(query_from_settings)){
				FragmentOfApps.this.updateSearchQuery(query);
			}
		}
	};
	
	private final SearchView.OnCloseListener searchViewOnCloseListener = () -> {
		View view;
		if (((view = this.getView()) != null)) {
			Views.hideSoftInput(getContext(), view);
		}
		if (this.searchView != null) {
			// Submits an empty query, so the listener clears the stored search.
			this.searchView.setQuery(null, true);
		}
		// Returning false lets SearchView perform its own collapse.
		return false;
	};
	
	private enum RequestCode {
		NONE,
		PICK_OUTPUT_URI_FOR_COPYING_APKS,
		PICK_A_MISSING_APP;
		
		@NonNull
		private static RequestCode try_from(int code) {
			for (RequestCode rc : RequestCode.values()) {
				if (rc.code() == code) {return rc;}
			}
			// Unknown request codes map to NONE, which onActivityResult ignores.
			return NONE;
		}
		
		/**
		 * Codes start at 99: NONE = 99, PICK_OUTPUT_URI_FOR_COPYING_APKS = 100, PICK_A_MISSING_APP
		 * = 101.
		 */
		private int code() {return 99 + this.ordinal();}
	}
	
	@NonNull
	@Override
	protected Object getSettingsId() {
		return ID_OF_SETTINGS;
	}
	
	@LayoutRes
	@Override
	protected int getLayoutResourceId() {
		OnceScope.Companion_3.impl(requireContext(),
		                           new byte[] { 81, 52, -54, 117, -35, -7, -43, 35, 2, -46, -75, -79, 22, -42, 80, -82, 40, 18, 31, 91, 30,
		                                        -106, -30, -90, 56, 81, 52, -54, 117, -35, -6, -82, 83 });
		return R.layout.fragment__of_apps;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		final Context context = this.getContext();
		final Bundle args = this.getArguments();
		//noinspection ConstantConditions
		if (!args.containsKey(EXTRA_SHOW_SYSTEM_APPS)) {
			args.putBoolean(EXTRA_SHOW_SYSTEM_APPS, shouldShowSystemApps(context));
		}
		// Swaps in a new update loop and cancels any previous one, so repeated onCreate calls
		// never leave two loops running.
		UiTimer timer = copy_state_updater.getAndSet(UiTimer.loop(new CopyStateUpdater(context, this.active_app_info_views)));
		if (timer != null) {
			timer.cancel();
		}
	}
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Context context = this.getContext();
		this.setEmptyText(R.string.text__loading);
		this.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
				if (lm instanceof LinearLayoutManager) {
					int lastIdx = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
					if (lastIdx != RecyclerView.NO_POSITION) {
						// Stores the first visible row under EXTRA_LAST_IDX. onPostExecute scrolls
						// back to it after a reload.
						FragmentOfApps.this.getSettings().putInt(EXTRA_LAST_IDX, lastIdx);
					}
				}
			}
			
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					SearchView sv;
					// collapse the search view if its query is empty, otherwise just clear its focus
					if (((sv = FragmentOfApps.this.searchView) != null)) {
						// An empty search is collapsed on drag. A non-empty one only loses focus,
						// so the filter stays visible.
						if (TextUtils.isEmpty(Strings.toString(sv.getQuery(), true))) {
							sv.setIconified(true);
						} else {
							Views.clearFocus(sv);
						}
					}
				}
			}
		});
		Toolbar toolbar = this.getToolbar();
		MenuItem mi;
		if (toolbar != null &&
		    (toolbar.getMenu() != null &&
		     ((mi = toolbar.getMenu().findItem(R.id.cmd__search)) != null)
		    )) {
			setupSearchView((SearchView) MenuItemCompat.getActionView(mi));
		}
		View container = view.findViewById(R.id.container__bottom_cmds);
		// When the app cannot see all installed packages, the user can pick a launcher activity to
		// add its app by hand.
		if (DickPermissions.can_query_apps(context)) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
			view.findViewById(R.id.button__add_missing_app)
			    .setOnClickListener(v -> startActivityForResult(
				    new Intent().setAction(Intent.ACTION_PICK_ACTIVITY)
				                .putExtra(Intent.EXTRA_INTENT, new Intent()
					                                               .setAction(Intent.ACTION_MAIN)
					                                               .addCategory(Intent.CATEGORY_LAUNCHER)
				                ),
				    RequestCode.PICK_A_MISSING_APP.code()
			    ));
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(Menus.setup(menu), inflater);
		inflater.inflate(R.menu.fragment__of_apps, menu);
		setupSearchView((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.cmd__search)));
		menu.findItem(R.id.cmd__system_apps).setChecked(shouldShowSystemApps(this.getContext()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.cmd__system_apps) {
			Context context = this.getContext();
			//
			final boolean have_to_show;
			// The setting and the arguments are both updated, so onResume's comparison sees them
			// equal. The broadcast then drops the cache and forces a reload.
			item.setChecked(have_to_show = !item.isChecked());
			setShowSystemApps(context, have_to_show);
			this.getArguments().putBoolean(EXTRA_SHOW_SYSTEM_APPS, have_to_show);
			//
			clearCacheOfAppList(context);
			//
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final Context context = this.getContext();
		final AppInfo app;
		switch (RequestCode.try_from(requestCode)) {
			case PICK_OUTPUT_URI_FOR_COPYING_APKS:
				// The app was stashed in the arguments before the document picker started. It is
				// removed whatever the result, so a later pick never reuses it.
				app = (AppInfo) this.getArguments().getSerializable(EXTRA_APP_INFO);
				this.getArguments().remove(EXTRA_APP_INFO);
				if (resultCode == Activity.RESULT_OK) {
					// Permissions are taken before the copy starts, so the chosen URI stays
					// writable for CopyApks.
					Intents.takeAllPersistableUriPermissions(context, data);
					CopyApks.copy(context, app, data.getData());
				}
				break;
			case PICK_A_MISSING_APP:
				if (resultCode == Activity.RESULT_OK) try {
					final String package_name = data.getComponent().getPackageName();
					Log.i(LOG_TAG, ID + "::onActivityResult() -> user picked: " + package_name);
					if (UserAddedApps.add_package_and_store(context, package_name)) {
						// Dropping the cache makes the next query rebuild the list, including the
						// newly added package.
						getSettings().remove(EXTRA_APP_LIST);
						// This parses as (false != a) != b, which is a XOR. The query is forced
						// only when the value in the arguments differs from the stored setting,
						// e.g. args true and setting false.
						startNewQuery(false != this.getArguments().getBoolean(EXTRA_SHOW_SYSTEM_APPS) != shouldShowSystemApps(context));
					}
				} catch (Throwable error) {
					final String msg = error.getMessage();
					Log.e(LOG_TAG, msg, error);
					DickToast.toast_with(context, R.string.msg__unknown_error_try_again);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Bundle args = this.getArguments();
		assert args != null;
		// Forces a reload only if the system-apps flag in the arguments no longer matches the
		// stored setting (see the XOR note above). Otherwise a running query is left alone.
		startNewQuery(false != args.getBoolean(EXTRA_SHOW_SYSTEM_APPS) != shouldShowSystemApps(this.getContext()));
	}
	
	@Override
	public void onPause() {
		// Drops focus and the keyboard before the fragment leaves the foreground.
		if (this.searchView != null) {
			Views.clearFocus(searchView);
			Views.hideSoftInput(getContext(), searchView);
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Cancels a running query so its onPostExecute does not touch a destroyed fragment.
		Query q = this.query.get();
		if (q != null) {
			q.cancel(true);
		}
		UiTimer timer = copy_state_updater.getAndSet(null);
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	// ----- Gi3 impl.
	
	@Override
	protected IntentFilter shouldUseGi3() {
		return Gi3.newIntentFilter(null, ACTION_CLEAR_CACHE_OF_APP_LIST);
	}
	
	@Override
	protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri uri) {
		super.onReceiveGi3Broadcast(receiver, intent, action, uri);
		if (ACTION_CLEAR_CACHE_OF_APP_LIST.equals(action)) {
			Activity a = getActivity(); Bundle bu;
			// The activity-level copy is cleared too, because makePickerIntent() pre-fills pickers
			// from it.
			if (a != null && ((bu = Fad7.getSettingsFromActivity(a, ID_OF_SETTINGS)) != null)) {
				if (bu.containsKey(EXTRA_APP_LIST)) {
					bu.remove(EXTRA_APP_LIST);
				}
			}
			// Reloads only while the fragment is attached and not being removed.
			if (this.isAdded() && !this.isDetached() && !this.isRemoving()) {
				startNewQuery(true);
			}
		}
	}
	
	private static final class CopyStateUpdater implements Runnable {
		private static final String ID = FragmentOfApps.ID + "::CopyStateUpdater";
		private final Context context;
		private final Map<AppViewHolder, AppInfo> active_app_info_views;
		
		private CopyStateUpdater(@NonNull Context context, @NonNull Map<AppViewHolder, AppInfo> active_app_info_views) {
			this.context = context;
			this.active_app_info_views = active_app_info_views;
		}
		
		@Override
		public void run() {
			// Iterating a Collections.synchronizedMap requires holding the map's own lock.
			// Otherwise concurrent bind/recycle calls could modify it mid-iteration.
			synchronized (active_app_info_views) {
				for (final Map.Entry<AppViewHolder, AppInfo> entry : this.active_app_info_views.entrySet()) {
					final AppViewHolder holder = entry.getKey();
					final Job job = CopyApks.get_job(this.context, entry.getValue());
					if (job == null) {
						holder.container__copy.setVisibility(View.GONE);
					} else {
						switch (job.state) {
							case PENDING:
								holder.text__copying.setText(R.string.text__pending_copy);
								break;
							case RUNNING:
								// Progress is a fraction, e.g. 0.5 shows "50.00%". NaN or infinite
								// progress falls back to the plain copying text.
								String text_copying = (Float.isNaN(job.progress) || Float.isInfinite(job.progress)) ? (this.context.getString(R.string.text__copying)) : (this.context.getString(R.string.fmt__copying_x, String.format("%.02f%%", job.progress * 100)));
								holder.text__copying.setText(text_copying);
								break;
							default:
								break;
						}
						holder.container__copy.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	private static final class AppViewHolder
		extends RecyclerView.ViewHolder {
		private static final AtomicInteger ID_SET = new AtomicInteger(0);
		private final int id_2 = AppViewHolder.ID_SET.getAndIncrement();
		//
		private final ImageView imageIcon;
		private final TextView textIndexes;
		private final TextView textTitle;
		private final TextView textPackageName;
		private final TextView textVersionInfo;
		private final View cmdOpenSystemSettings;
		private final View cmdMoreMenu;
		private final RecyclerView recyclerViewStates;
		//
		// copy container
		private final View container__copy;
		private final TextView text__copying;
		private final View cmd__cancel_copy;
		
		private AppViewHolder(View view) {
			super(view);
			this.imageIcon = Views.findById(view, R.id.image__icon);
			this.textIndexes = Views.findById(view, R.id.text__indexes);
			this.textTitle = Views.findById(view, R.id.text__title);
			this.textPackageName = Views.findById(view, R.id.text__package_name);
			this.textVersionInfo = Views.findById(view, R.id.text__version_info);
			this.cmdOpenSystemSettings = Views.findById(view, R.id.cmd__open_system_settings);
			this.cmdMoreMenu = Views.findById(view, R.id.cmd__more_menu);
			this.recyclerViewStates = Views.findById(view, R.id.recycler_view__states);
			this.container__copy = Views.findById(view, R.id.container__copy);
			this.text__copying = Views.findById(view, R.id.text__copying);
			this.cmd__cancel_copy = Views.findById(view, R.id.cmd__cancel_copy);
		}
		
		@Override
		public boolean equals(@Nullable Object obj) {
			// Equality uses a per-instance serial id, so each holder is exactly one key in
			// active_app_info_views. Rebinding the same holder replaces its entry.
			return obj instanceof AppViewHolder && this.id_2 == ((AppViewHolder) obj).id_2;
		}
		
		@Override
		public int hashCode() {
			return this.id_2;
		}
	}
	
	private final class AdapterOfApps
			extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@SuppressWarnings("unused") private static final String ID = "AdapterOfApps";
		
		private final Context context;
		private final PackageManager packageManager;
		private final boolean useAsPicker;
		private final Map<AppViewHolder, AppInfo> active_app_info_views;
		private final CacheOfNativeAds cacheOfNativeAds;
		private final ArrayList<AppInfo> apps;
		private final boolean isProAccount;
		
		private int adCount;
		private int appCount;
		
		private List<AppInfo> searchedApps;
		
		private AdapterOfApps(@NonNull Context context,
		                      @Nullable ArrayList<AppInfo> apps,
		                      boolean useAsPicker,
		                      @NonNull Map<AppViewHolder, AppInfo> active_app_info_views) {
			super();
			this.context = context;
			this.packageManager = context.getPackageManager();
			this.apps = apps;
			this.useAsPicker = useAsPicker;
			this.isProAccount = true;
			this.active_app_info_views = active_app_info_views;
			this.setHasStableIds(true);
			this.updateAppCount(apps != null ? apps.size() : 0);
			//
			this.cacheOfNativeAds = null;
			//
			// auto-updating cached app list
			this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override public void onChanged() {
					// Only a full notifyDataSetChanged() rewrites the cache. The full list is
					// stored, never the search result.
					getSettings().putSerializable(EXTRA_APP_LIST, AdapterOfApps.this.apps);
				}
			});
		}
		
		private void updateAppCount(int app_count) {
			this.appCount = app_count;
			if (this.isProAccount) {
				this.adCount = 0;
			} else {
				// This is one ad per started block of 40 apps, and at least one even for an empty
				// list. For example, 0 apps gives ceil(0.9) = 1, 40 gives 1, and 100 gives
				// ceil(2.5) = 3.
				this.adCount = (int) Math.ceil(Math.max(0.9F, app_count / 40.0F));
			}
		}
		
		/**
		 * Final because both are called from the constructor, where an override would run on a
		 * half-built object.
		 */
		@Override public final void registerAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {super.registerAdapterDataObserver(observer);}
		@Override public final void setHasStableIds(boolean hasStableIds) {super.setHasStableIds(hasStableIds);}
		
		@Override
		public int getItemCount() {
			return this.appCount + this.adCount;
		}
		
		private boolean isPositionForAdView(final int position) {
			// An ad row sits at every position divisible by 41 (0, 41, 82, …), so each block of 41
			// rows is one ad followed by 40 apps. Positions are never ads while adCount is 0.
			return this.adCount > 0 && (position % 41 == 0);
		}
		
		private int positionToDataPosition(final int position) {
			// With ads, this subtracts the ads at or before the position. For example, 1 gives 1 -
			// ceil(1/41) = 0, 40 gives 39, and 42 gives 42 - 2 = 40. Without ads the position is
			// the data index.
			return this.adCount <= 0 ? position : (position - (int) Math.ceil(position / 41.0F));
		}
		
		@NonNull
		private AppInfo getAppFromPosition(int position) {
			position = positionToDataPosition(position);
			return this.getApps().get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Stable ids are on, so app rows are keyed by package name and keep their id across
			// filtering and re-sorting. Ad rows get -2 * (position + 40): position 0 gives -80 and
			// position 41 gives -162.
			return this.isPositionForAdView(position) ? TYPE_AD * (position + 40) : getAppFromPosition(position).package_name.hashCode();
		}
		
		private static final long TYPE_AD  = -2;
		
		@Override
		public int getItemViewType(final int position) {
			return this.isPositionForAdView(position) ? (NativeAdViewHolder.RES_LAYOUT) : (R.layout.adapter__of_apps__list_item__app);
		}
		
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			final RecyclerView.ViewHolder vh;
			if (viewType == (NativeAdViewHolder.RES_LAYOUT)) {
				vh = new NativeAdViewHolder(view);
			} else if (viewType == (R.layout.adapter__of_apps__list_item__app)) {
				vh = new AppViewHolder(view);
			} else {
				// Unknown view types yield null. Only the two layouts above are ever returned by
				// getItemViewType.
				vh = null;
			}
			return vh;
		}
		
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof AppViewHolder) {
				this.bindAppViewHolder((AppViewHolder) holder, this.getAppFromPosition(position));
			} else if (holder instanceof NativeAdViewHolder) {
				this.bindAdViewHolder((NativeAdViewHolder) holder);
			}
		}
		
		private void bindAppViewHolder(@NonNull AppViewHolder holder, @NonNull AppInfo app) {
			// Registers this holder for the copy-state loop. The entry is removed in
			// onViewRecycled.
			this.active_app_info_views.put(holder, app);
			final Context context = this.context;
			if (this.useAsPicker) {
				holder.itemView.setOnClickListener(v -> finishActivity(Activity.RESULT_OK, new Intent().putExtra(EXTRA_APP, app)));
			}
			AppIconProvider.load(null,
			                      	app.package_name,
			                      	holder.imageIcon,
			                      	() -> notifyItemChangedViaViewHolder(holder)
			);
			// Shows the 1-based index over the total, e.g. "5\n[120]". While searching, both count
			// the filtered list.
			holder.textIndexes.setText(String.format("%d\n[%d]", 1 + this.positionToDataPosition(holder.getAdapterPosition()), this.appCount));
			holder.textTitle.setText(app.label);
			holder.textPackageName.setText(app.package_name);
			if (app.version_code >= 0/*reject unknowns*/) {
				holder.textVersionInfo.setText(context.getString(R.string.fmt__version_info, app.version_code, app.version_name));
				holder.textVersionInfo.setVisibility(View.VISIBLE);
			} else {
				holder.textVersionInfo.setVisibility(View.GONE);
			}
			if (this.useAsPicker) {
				holder.cmdOpenSystemSettings.setVisibility(View.GONE);
			} else {
				holder.cmdOpenSystemSettings.setVisibility(View.VISIBLE);
				holder.cmdOpenSystemSettings.setOnClickListener(v -> {
					try {
						context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + app.package_name)));
						// Clears the cached enabled state, since the user may toggle it in system
						// settings. The next bind queries it again.
						app.maybe_enabled = null;
					} catch (Throwable error) {
						final String msg = error.getMessage();
						Log.e(LOG_TAG, msg, error);
						new Fad7().setTitle(R.string.error)
						          .setMessage(msg)
						          .setNegativeButton(android.R.string.cancel)
						          .show(FragmentOfApps.this.getFragmentManager());
					}
				});
			}
			final List<AppState> states = new ArrayList<>(2);
			//
			if (app.system_app_updated) {
				states.add(AppState.SYS_UPDATED);
			} else if (app.system_app) {
				states.add(AppState.SYS);
			}
			//
			// maybe_enabled is a nullable Boolean, so the lookup below
			// runs only while the state is still unknown
			if (app.maybe_enabled == null) {
				try {
					app.maybe_enabled = this.packageManager.getApplicationInfo(app.package_name, PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
				} catch (Throwable error) {
					final String msg = error.getMessage();
					Log.e(LOG_TAG, msg, error);
				}
			}
			if (app.maybe_enabled != null && !app.maybe_enabled) {
				states.add(AppState.DISABLED);
			}
			holder.recyclerViewStates.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
			holder.recyclerViewStates.setAdapter(new AdapterOfAppStates(states));
			if (this.useAsPicker) {
				holder.cmdMoreMenu.setVisibility(View.GONE);
			} else {
				holder.cmdMoreMenu.setVisibility(View.VISIBLE);
				holder.cmdMoreMenu.setOnClickListener(v -> {
					PopupMenu pu = new PopupMenu(context, v);
					pu.inflate(R.menu.adapter__of_apps__list_item__app);
					pu.setOnMenuItemClickListener(menuItem -> handleMoreMenuClicks(holder, menuItem, app));
					Menu menu = Menus.setup(pu.getMenu());
					MenuItem mi;
					if (((mi = menu.findItem(R.id.cmd__extract_apks)) != null)) {
						mi.setVisible(false);
					}
					if (((mi = menu.findItem(R.id.cmd__copy_apks)) != null)) {
						// A second copy of the same app cannot be queued while one is pending or
						// running.
						mi.setEnabled(!CopyApks.is_being_copied_or_in_queue(app));
					}
					pu.show();
				});
			}
			// This listener is cleared again in onViewRecycled.
			holder.cmd__cancel_copy.setOnClickListener(v -> CopyApks.cancel_job(context, app));
		}
		
		private void bindAdViewHolder(@NonNull NativeAdViewHolder holder) {
			this.cacheOfNativeAds.fill_ad_or_load(this.context, this.getItemId(holder.getAdapterPosition()), holder.adView, () -> notifyItemChangedViaViewHolder(holder));
		}
		
		@Override
		public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
			if (holder instanceof AppViewHolder) {
				AppViewHolder holder_ = (AppViewHolder) holder;
				this.active_app_info_views.remove(holder_);
				holder_.cmd__cancel_copy.setOnClickListener(null);
			}
			super.onViewRecycled(holder);
		}
		
		private void notifyItemChangedViaViewHolder(RecyclerView.ViewHolder holder) {
			RecyclerView recycler_view = FragmentOfApps.this.getRecyclerView();
			if (recycler_view != null) {
				// posted, so that the change isn't notified while RecyclerView is computing a layout or scrolling
				recycler_view.post(() -> notifyItemChanged(holder.getAdapterPosition()));
			}
		}
		
		private boolean handleMoreMenuClicks(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull MenuItem menuItem, @NonNull AppInfo app) {
			final int itemId = menuItem.getItemId();
			if (itemId == R.id.cmd__extract_apks) {
				try {
					extractApks(this.context, app);
				} catch (Throwable error) {
					final String msg = error.getMessage();
					Log.e(LOG_TAG, msg, error);
					new Fad7().setTitle(R.string.error)
					          .setMessage(msg)
					          .setNegativeButton(android.R.string.cancel)
					          .show(FragmentOfApps.this.getFragmentManager());
				}
			} else if (itemId == R.id.cmd__copy_apks) {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
					                .addCategory(Intent.CATEGORY_OPENABLE)
					                .setType((app.single_apk) ? "application/vnd.android.package-archive" : "*/*")
					                .putExtra(Intent.EXTRA_TITLE, Apps.make_file_name(app));
				// Read back and removed in onActivityResult for PICK_OUTPUT_URI_FOR_COPYING_APKS.
				FragmentOfApps.this.getArguments().putSerializable(EXTRA_APP_INFO, app);
				FragmentOfApps.this.startActivityForResult(intent, RequestCode.PICK_OUTPUT_URI_FOR_COPYING_APKS.code());
			} else {
				return false;
			}
			return true;
		}
		
		@NonNull
		private List<AppInfo> getApps() {
			return this.searchedApps != null ? (this.searchedApps) : (this.apps);
		}
		
		/**
		 * synchronized because both the search listener and onPostExecute call it. With no apps it
		 * returns before touching searchedApps, so counts are left unchanged.
		 */
		public synchronized void setSearchQuery(String query) {
			if (this.apps == null || this.apps.isEmpty()) {
				return;
			}
			try {
				this.searchedApps = null;
				if (query == null) {
					return;
				}
				Locale locale = Locale.getDefault();
				// Matching is a case-insensitive substring test on package name or label, using
				// the default locale.
				query = query.trim().toLowerCase(locale);
				if (query.isEmpty()) {
					return;
				}
				this.searchedApps = new ArrayList<>(this.apps.size());
				for (AppInfo app : this.apps) {
					if (
							app.package_name.toLowerCase(locale).contains(query) ||
							(app.label != null && app.label.toString().toLowerCase(locale).contains(query))
					) {
						this.searchedApps.add(app);
					}
				}
			} finally {
				final List<AppInfo> apps = this.getApps();
				this.updateAppCount(apps != null ? apps.size() : 0);
				AdapterOfApps.this.notifyDataSetChanged();
			}
		}
	}
	
	private class Query extends AsyncTask<Void, Void, ArrayList<AppInfo>> {
		private final AtomicReference<Query> selfRef;
		private final Context context;
		
		private Query(final @NonNull Context context, @NonNull AtomicReference<Query> selfRef) {
			this.context = context;
			this.selfRef = selfRef;
		}
		
		@SuppressWarnings("unchecked")
		@Nullable
		@Override
		protected ArrayList<AppInfo> doInBackground(Void... voids) {
			// A cached list is returned as is, without re-applying the system-apps filter. Any
			// change of that setting must therefore drop EXTRA_APP_LIST first, as the menu toggle
			// does through clearCacheOfAppList().
			ArrayList<AppInfo> out = (ArrayList<AppInfo>) getSettings().getSerializable(EXTRA_APP_LIST);
			if (out != null) {
				return out;
			} else {
				final Context context = this.context;
				final boolean show_system_apps = FragmentOfApps.shouldShowSystemApps(context);
				final PackageManager packageManager = context.getPackageManager();
				// Also lists packages uninstalled with data kept, and disabled ones.
				final List<ApplicationInfo> appInfo = packageManager.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
				ArrayList<AppInfo> apps = new ArrayList<>(appInfo != null ? appInfo.size() : 0);
				AppInfo app;
				if (appInfo != null) for (ApplicationInfo info: appInfo) {
					app = AppInfo.from(info, packageManager);
					if (show_system_apps || (!app.system_app && !app.system_app_updated)) {
						apps.add(app);
					}
				}
				// adding user's missing apps
				for (AppInfo a : UserAddedApps.load(context)) {
					// Relies on AppInfo equality, so a user-added app already found on the device
					// is not listed twice. The system-apps filter applies to these too.
					if (!apps.contains(a)) {
						if (show_system_apps || (!a.system_app && !a.system_app_updated)) {
							apps.add(a);
						}
					}
				}
				// Apps without a label sort first. The rest sort by label, ignoring case.
				Collections.sort(apps, (o1, o2) -> {
					if (o1.label == null && o2.label == null) {
						return 0;
					} else if (o1.label == null) {
						return -1;
					} else if (o2.label == null) {
						return 1;
					} else {
						return o1.label.toString().compareToIgnoreCase(o2.label.toString());
					}
				});
				out = apps;
			}
			return out;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AppInfo> apps) {
			super.onPostExecute(apps);
			// Only the query still registered in selfRef publishes its result. A replaced or
			// cancelled query's list is dropped.
			if (this.selfRef.get() == this) {
				Bundle settings = getSettings();
				settings.putSerializable(EXTRA_APP_LIST, apps);
				this.selfRef.compareAndSet(this, null);
				AdapterOfApps new_adapter = new AdapterOfApps(
						this.context,
						apps,
						FragmentOfApps.this.getArguments().getBoolean(EXTRA_USE_AS_PICKER, EXTRA_USE_AS_PICKER_DEFAULT),
						FragmentOfApps.this.active_app_info_views
				);
				// The stored search is applied before attaching the adapter, so the first layout
				// already shows the filtered list.
				new_adapter.setSearchQuery(getSearchQueryFromSettings());
				setAdapter(new_adapter);
				int lastIdx = settings.getInt(EXTRA_LAST_IDX, RecyclerView.NO_POSITION);
				Log.d(LOG_TAG, ID + " -> lastIdx=" + lastIdx);
				if (lastIdx != RecyclerView.NO_POSITION) {
					AdapterOfApps adapter = getAdapterOfApps();
					//noinspection ConstantConditions
					if (adapter != null && lastIdx < adapter.getItemCount()) {
						RecyclerView.LayoutManager lm = getRecyclerView().getLayoutManager();
						if (lm != null) {
							lm.scrollToPosition(lastIdx);
						}
					}
				}
			}
		}
		
		@Override
		protected void onCancelled(ArrayList<AppInfo> apps) {
			this.selfRef.compareAndSet(this, null);
			setAdapter(new AdapterOfApps(
					this.context,
					null,
					FragmentOfApps.this.getArguments().getBoolean(EXTRA_USE_AS_PICKER, EXTRA_USE_AS_PICKER_DEFAULT),
					FragmentOfApps.this.active_app_info_views
			));
		}
	}
	
	/**
	 * Returns false, starting nothing, when a query is running and force is false. With force, the
	 * running one is cancelled first.
	 */
	private boolean startNewQuery(boolean force) {
		Query q = this.query.get();
		if (q != null) {
			if (force) {
				q.cancel(/*mayInterruptIfRunning=*/true);
				this.query.set(null);
			} else {
				return false;
			}
		}
		q = new Query(this.getContext(), this.query);
		// Starts the task only if no other query claimed the slot in between.
		if (this.query.compareAndSet(null, q)) {
			Log.d(LOG_TAG, ID + " -> running new query...");
			q.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return true;
	}
	
	private String getSearchQueryFromSettings() {
		return Strings.toString(this.getSettings().getString(EXTRA_SEARCH_QUERY), true);
	}
	
	private void updateSearchQuery(String new_query) {
		this.getSettings().putString(EXTRA_SEARCH_QUERY, new_query);
		AdapterOfApps adapter;
		if ((adapter = this.getAdapterOfApps()) != null) {
			adapter.setSearchQuery(new_query);
		}
	}
	
	@Nullable
	private AdapterOfApps getAdapterOfApps() {
		final RecyclerView rv = this.getRecyclerView();
		return rv != null ? (AdapterOfApps) rv.getAdapter() : null;
	}
	
	private void setupSearchView(@Nullable SearchView view) {
		// Callers must pass the menu's search action view.
		assert view != null;
		this.searchView = view;
		final boolean show_dialog = this.getShowsDialog();
		// Outside a dialog the search starts collapsed to an icon.
		this.searchView.setIconifiedByDefault(!show_dialog);
		this.searchView.setSubmitButtonEnabled(false);
		this.searchView.setOnQueryTextListener(this.searchViewOnQueryTextListener);
		this.searchView.setOnCloseListener(this.searchViewOnCloseListener);
		TextView tv = app.utils.Views.findSearchViewText(this.searchView);
		if (!show_dialog && tv != null) {
			tv.setTextColor(Ru.getColor(getContext(), R.color.action_bar__control__normal));
		}
		String queryFromSettings = this.getSearchQueryFromSettings();
		// A stored search re-opens the view with its text but without submitting. Focus is cleared
		// so the keyboard stays closed.
		if (!TextUtils.isEmpty(queryFromSettings)) {
			this.searchView.setIconified(false);
			if (tv != null) {
				tv.setText(queryFromSettings);
			} else {
				this.searchView.setQuery(queryFromSettings, false/* submit */);
			}
			Views.clearFocus(this.searchView);
		}
	}
}
