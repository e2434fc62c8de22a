/*
 * Keeps a user-maintained list of package names in one config entry and turns it into AppInfo
 * objects. load_raw reads the entry by blocking on the suspend-style getter. add_package_and_store
 * appends a new name to what it read. load resolves each name through PackageManager, drops names
 * that fail and writes the shorter list back. Writes from the public blocking methods go through
 * UserAppsCoroutine under runBlocking, so those methods block the calling thread until it
 * finishes.
 */
package app.kit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import d.apps.AppInfo;
import app.cfg.Cfg;
import d.nairud.Bytes;
import d.nairud.Nairud;
import d.str.Str;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import unnamed.PackageFlagsHelper;
import unnamed.UserAppsCoroutine;

public final class UserAddedApps {
	private static final String ID = "UserAddedApps";
	/**
	 * The whole package list is stored under this one key, so every read and write returns or
	 * replaces the full list.
	 */
	private static final Bytes CFG_KEY_PACKAGES = new Bytes("packages");

	private UserAddedApps() {}


	public static Object storePackages(Context ctx, List packages, CoroutineScope lifecycleScope, Continuation continuation) {
		return setPackagesCfg(ctx, packages, lifecycleScope, continuation);
	}

	/**
	 * @return true if added, false if empty, already present or not stored.
	 */
	public static boolean add_package_and_store(Context ctx, String packageName) {
		// Trimming first means "  x " and "x" count as the same entry for the duplicate check
		// below.
		packageName = Str.INSTANCE.trim(packageName);
		if (!TextUtils.isEmpty(packageName)) {
			final List<Nairud> l = load_raw(ctx);
			// Linear scan over the stored entries; a match by string value returns early and
			// leaves storage untouched.
			for (final Nairud e : l) {
				if (packageName.equals(e.getAs_str())) {
					return false;
				}
			}
			l.add(Nairud.Companion.from(packageName));
			try {
				// A failed store is logged and the method returns false.
				BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new UserAppsCoroutine(ctx, l, 0));
			} catch (final Throwable e) {
				Log.e("APKS#201/7.4.4", e.getMessage(), e);
				return false;
			}
			return true;
		}
		return false;
	}

	public static Object savePackages(Context ctx, List packages, CoroutineScope lifecycleScope, Continuation continuation) {
		return setPackagesCfgFromLoad(ctx, packages, lifecycleScope, continuation);
	}

	public static Object loadPackagesRaw(Context ctx, CoroutineScope lifecycleScope, Continuation continuation) {
		return getPackagesCfg(ctx, lifecycleScope, continuation);
	}

	/**
	 * A fresh Cfg is built on each call; no instance is kept between reads and writes.
	 */
	private static Cfg cfg(Context ctx) {
		return new app.cfg.ShitCfg(ctx, "file::2a6f668d-8926f5f0-0a1eddb8-e8611268");
	}

	private static Object setPackagesCfg(Context ctx, List packages, CoroutineScope lifecycleScope, Continuation continuation) {
		return cfg(ctx).set(CFG_KEY_PACKAGES, Nairud.Companion.from(packages), continuation);
	}

	private static Object setPackagesCfgFromLoad(Context ctx, List packages, CoroutineScope lifecycleScope, Continuation continuation) {
		return cfg(ctx).set(CFG_KEY_PACKAGES, Nairud.Companion.from(packages), continuation);
	}

	private static Object getPackagesCfg(Context ctx, CoroutineScope lifecycleScope, Continuation continuation) {
		return cfg(ctx).get(CFG_KEY_PACKAGES, continuation);
	}

	public static List<AppInfo> load(Context ctx) {
		final List<Nairud> v = load_raw(ctx);
		// Size before any removal, compared after the loop to decide whether to write the list
		// back.
		final int l = v.size();
		final ArrayList<AppInfo> appInfoList = new ArrayList<AppInfo>(v.size());
		final PackageManager pm = ctx.getPackageManager();
		// Walks from the end so that v.remove(i) never shifts an index still to be visited; as a
		// result appInfoList holds apps in reverse of stored order, e.g. stored [a, b, c] yields
		// [c, b, a].
		for (int i = v.size() - 1; i >= 0; --i) {
			ApplicationInfo info;
			try {
				String packageName = v.get(i).getAs_str();
				Log.d("APKS#201/7.4.4", "UserAddedApps -> loading: " + packageName);
				if (Build.VERSION.SDK_INT >= 33) {
					info = pm.getApplicationInfo(packageName, PackageFlagsHelper.getApplicationInfoFlagsNone());
				} else {
					info = pm.getApplicationInfo(packageName, 0);
				}
			} catch (final Throwable e) {
				Log.e("APKS#201/7.4.4", e.getMessage(), e);
				v.remove(i);
				continue;
			}
			appInfoList.add(AppInfo.from(info, pm));
		}
		if (v.size() < l) {
			// invalid packages were removed, store the rest
			try {
				BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new UserAppsCoroutine(ctx, v, 1));
			} catch (final Throwable e) {
				Log.e("APKS#201/7.4.4", e.getMessage(), e);
			}
		}
		return appInfoList;
	}

	private static List<Nairud> load_raw(Context ctx) {
		try {
			// Blocks the caller until the config read completes.
			final Nairud v = (Nairud) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> loadPackagesRaw(ctx, scope, continuation));
			if ((null != v) && !v.is_none()) {
				return v.getAs_array();
			}
		} catch (final Throwable e) {
			Log.e("APKS#201/7.4.4", e.getMessage(), e);
		}
		// A null, none-valued or failed read all yield an empty list, so callers treat "nothing
		// stored" and "read failed" alike.
		return new ArrayList<Nairud>();
	}



}
