package unnamed;

import android.content.pm.PackageManager;

import androidx.annotation.RequiresApi;

public final class PackageFlagsHelper {
    private PackageFlagsHelper() {
    }

    @RequiresApi(33)
    public static PackageManager.ApplicationInfoFlags getApplicationInfoFlagsNone() {
        return PackageManager.ApplicationInfoFlags.of(0L);
    }
}
