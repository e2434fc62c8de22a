package self;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import app.server.Server;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the installed packages with their version codes to the app's server. Runs on the caller's
 * (background) thread.
 */
public final class LogInstalledApps {
	public static void collect_and_send_logs(Context context) {
		final Map<String, Long> packages = new HashMap<>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
			packages.put(info.packageName, PackageInfoCompat.getLongVersionCode(info));
		Server.INSTANCE.log_installed_apps(context, packages);
	}

	private LogInstalledApps() {
	}
}
