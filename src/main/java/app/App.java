/*
 * Sets up process-wide state for the Android application. Static initializers run before any
 * instance exists and register Bouncy Castle as the first security provider. onCreate then hashes
 * the app's signing certificates through Debug, starts Mobile Ads, stores an app-open ad object
 * and computes the amateur flag. Static fields share one executor, a hasher and decode options
 * across the process.
 */
package app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import app.R;
import app.ads.DkAppOpen;
import app.kit.DickPermissions;

import com.google.android.gms.ads.MobileAds;

import d.cyrenor.SipHash;
import d.nairud.NairudKt;
import d.nairud.DecodeOptions;
import d.nairud.Nairud;
import d.res.AtomicOnce;
import d.res.Ru;

import java.security.Provider;
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.crypto.CryptoServicesPermission;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class App extends Application {

    public static final String TAG = "APKS#107/7.2.0";

    static {
        // Loading this class is only attempted; any failure is logged so the app still starts.
        try {
            Class.forName("sun.security.jca.Providers");
        } catch (final Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }

        // Referencing these class literals makes the two Bouncy Castle classes load along with
        // App, and their names are logged.
        for (final Class c : new Class[]{CryptoServicesPermission.class, CryptoServicesRegistrar.class}) {
            Log.i(TAG, c.getName());
        }
    }

    public static final Provider BC_PROVIDER = new BouncyCastleProvider();
    static {/* Insert provider. */
        // Position 1 puts Bouncy Castle ahead of platform providers for lookups that name no
        // provider; if it is already installed, the call returns -1 and leaves the order
        // unchanged.
        Security.insertProviderAt(BC_PROVIDER, 1);
        NairudKt.setDEBUG(false);
    }

    public App() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Context ctx = getApplicationContext();

        // This must run before any call to Debug.is_release_mode, which only checks the hashes
        // collected here.
        Debug.hash_signatures(this);

        /* Ads setup. */
        MobileAds.initialize(ctx);
        DK_APP_OPEN.set(new DkAppOpen(this));

        /* Prepare Amateur mode. */
        IS_AMATEUR.set(DickPermissions.has_permission_to_install_apks(ctx)
                && !Ru.rawHasData(ctx, R.raw.amateur_apk));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached so that classes in secondary dex
        // files can load during onCreate.
        MultiDex.install(this);
    }

    /**
     * Dicked App Open Ad thing.
     */
    private static AtomicReference<DkAppOpen> DK_APP_OPEN = new AtomicReference<>(null);

    /**
     * Stays null until onCreate sets it to true, and it is true only when the app may install APKs
     * and the raw amateur_apk resource has no data.
     */
    public static final AtomicOnce<Boolean> IS_AMATEUR = new AtomicOnce<>(null);

    /**
     * Background work of the whole process (logs, database updates, copying APKs, the API).
     */
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    /**
     * Hashes ids of certificates and list items.
     */
    public static final SipHash CYRENOR = SipHash.TEST;

    public static final DecodeOptions NO_LIMIT_DECODE_OPTIONS = new DecodeOptions(null);

    /**
     * A missing or None value gives null.
     */
    public static String nairud_to_str(Nairud nairud) {
        // Compares against None by identity: a null argument gives null, Nairud.None.INSTANCE
        // gives null, and any other value returns getAs_str().
        return nairud == null || nairud == Nairud.None.INSTANCE ? null : nairud.getAs_str();
    }
}
