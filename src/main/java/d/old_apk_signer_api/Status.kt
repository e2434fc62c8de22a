/*
 * Checks whether the old APK signer is installed and whether its content provider can be acquired.
 * load first looks up the package, then tries to acquire and close a provider client. Failures are
 * logged under TAG and mapped to a status rather than rethrown.
 */
package d.old_apk_signer_api

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

enum class Status {
    /**
     * Installed, but its content provider could not be acquired.
     *
     * @see INSTALLED_WITH_API
     * @see NOT_INSTALLED
     */
    INSTALLED,

    INSTALLED_WITH_API,

    NOT_INSTALLED,
    ;

    companion object {
        fun load(context: Context): Status = try {
            with(context) {
                // Throws if the package is not installed.
                if (Build.VERSION.SDK_INT >= 33) {
                    packageManager.getApplicationInfo(
                        OLD_APK_SIGNER_PACKAGE_NAME,
                        PackageManager.ApplicationInfoFlags.of(0),
                    )
                } else {
                    packageManager.getApplicationInfo(OLD_APK_SIGNER_PACKAGE_NAME, 0)
                }
                try {
                    contentResolver.acquireContentProviderClient(OLD_APK_SIGNER_URI).use {
                        when (it) {
                            null -> INSTALLED
                            else -> INSTALLED_WITH_API
                        }
                    }
                } catch (e: Throwable) {
                    // Reaching this point means the package lookup succeeded, so the status is
                    // still INSTALLED.
                    Log.e(TAG, e.message, e)
                    INSTALLED
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, e.message, e)
            NOT_INSTALLED
        }
    }
}
