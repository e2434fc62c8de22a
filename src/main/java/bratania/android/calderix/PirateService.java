/*
 * Checks that the running package's signing certificates match expected SHA-512 fingerprints and
 * reacts to the outcome. PirateServiceBuilder assembles the start intent: build() requires
 * fingerprints and runs checkComponents, which confirms the UkSettings provider, this service and
 * PirateActivity are declared, enabled and not exported. The service then receives the intent on
 * its worker thread and calls verifySignatures, which records the pirate-mode flag in UkSettings.
 * It then switches the classes listed in EXTRA_MANAGED_COMPONENTS back to their default state, or
 * disables them and optionally kills a process and sends the executor PendingIntent. The state
 * shared across calls is that flag plus the component enabled states held by PackageManager.
 */
package bratania.android.calderix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.util.Log;

import bratania.android.crypto.Hashes;
import bratania.android.simpleprovider.ProviderUtils;
import bratania.android.utils.services.IntentServiceBuilder;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class PirateService extends IntentService {

    /**
     * The fully qualified class name serves as the IntentService worker name and as the prefix for
     * the action and every extra key, so these keys stay distinct from other extras on the same
     * intent.
     */
    private static final String SERVICE_NAME = PirateService.class.getName();
    public static final String ACTION_SAY_HI_TO_PIRATE = SERVICE_NAME + ".SAY_HI_TO_PIRATE";

    /**
     * Holds an ArrayList of byte arrays, read back with getSerializableExtra; each entry must
     * equal a whole digest byte for byte.
     */
    public static final String EXTRA_FINGERPRINTS = SERVICE_NAME + ".FINGERPRINTS";
    /**
     * Passed to Hashes.digest as the iteration count; onHandleIntent uses 1 when it is absent.
     */
    public static final String EXTRA_FINGERPRINTS_ITERATION_COUNT = SERVICE_NAME + ".FINGERPRINTS_ITERATION_COUNT";
    public static final String EXTRA_EXECUTOR = SERVICE_NAME + ".EXECUTOR";
    /**
     * An int process id; failure paths call killProcess only when this extra is present.
     */
    public static final String EXTRA_KILL_PROCESS = SERVICE_NAME + ".KILL_PROCESS";
    /**
     * Read by setComponentsEnabled as an ArrayList of Class objects; when it is absent or empty,
     * no component states change.
     */
    public static final String EXTRA_MANAGED_COMPONENTS = SERVICE_NAME + ".MANAGED_COMPONENTS";

    public PirateService() {
        super(SERVICE_NAME);
    }// constructor

    /**
     * Fluent builder whose setters each return this cast to the caller's subtype, so calls can be
     * chained on subclasses.
     */
    public static class PirateServiceBuilder extends IntentServiceBuilder {

        private static final String[] REQUIRED_EXTRAS = {
                EXTRA_FINGERPRINTS
        };

        public PirateServiceBuilder(Context context) {
            // An explicit intent that names PirateService directly, with ACTION_SAY_HI_TO_PIRATE
            // as its action.
            super(context, new Intent(ACTION_SAY_HI_TO_PIRATE, null, context, PirateService.class));
        }// constructor

        @Override
        public ComponentName start() {
            // If the base start throws, this counts as a failed check: pirate mode is set, managed
            // components are disabled, and null is returned.
            try {
                return super.start();
            } catch (Throwable e) {
                Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
                UkSettings.setPirateMode(getContext(), true);
                // Components are disabled before killProcess runs; if the pid names the current
                // process, nothing after the kill, including the executor, would run.
                setComponentsEnabled(getContext(), getIntent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                if (getIntent().hasExtra(EXTRA_KILL_PROCESS))
                    android.os.Process.killProcess(getIntent().getIntExtra(EXTRA_KILL_PROCESS, 0));
                if (getIntent().hasExtra(EXTRA_EXECUTOR))
                    sendPendingIntent(getContext(), (PendingIntent) getIntent().getParcelableExtra(EXTRA_EXECUTOR));
            }

            return null;
        }

        public <T extends PirateServiceBuilder> T setIterationCount(int value) {
            getIntent().putExtra(EXTRA_FINGERPRINTS_ITERATION_COUNT, value);
            return (T) this;
        }

        public <T extends PirateServiceBuilder> T setExecutor(PendingIntent value) {
            // Passing null removes the extra, so the failure paths, which test hasExtra, skip
            // sending the executor.
            if (value != null) getIntent().putExtra(EXTRA_EXECUTOR, value);
            else getIntent().removeExtra(EXTRA_EXECUTOR);

            return (T) this;
        }

        public <T extends PirateServiceBuilder> T setKillProcess(Integer pid) {
            // Passing null removes the pid, so no process is killed; otherwise it is stored as a
            // primitive int.
            if (pid == null) getIntent().removeExtra(EXTRA_KILL_PROCESS);
            else getIntent().putExtra(EXTRA_KILL_PROCESS, pid.intValue());

            return (T) this;
        }

        public <T extends PirateServiceBuilder> T setFingerprints(ArrayList<byte[]> value) {
            if (value != null) getIntent().putExtra(EXTRA_FINGERPRINTS, value);
            else getIntent().removeExtra(EXTRA_FINGERPRINTS);

            return (T) this;
        }

        /**
         * A null array becomes a null list, which removes the fingerprints extra, so build() then
         * throws.
         */
        public <T extends PirateServiceBuilder> T setFingerprints(byte[][] value) {
            return setFingerprints(toArrayList(value));
        }

        @Override
        public Intent build() {
            for (String required_extra : REQUIRED_EXTRAS) {
                if (!getIntent().hasExtra(required_extra))
                    throw new IllegalArgumentException("Missing required extra: " + required_extra);
            }

            checkComponents(getContext(), getIntent());

            return super.build();
        }
    }// PirateServiceBuilder

    /**
     * Null input returns null rather than an empty list; otherwise order and duplicates are kept,
     * for example toArrayList(a, b, a) gives [a, b, a].
     */
    public static final <T> ArrayList<T> toArrayList(T... list) {
        ArrayList<T> result = null;
        if (list != null) {
            result = new ArrayList<>();
            Collections.addAll(result, list);
        }

        return result;
    }// toArrayList()

    /**
     * Runs three checks in order (provider, service, activity) and stops at the first failure.
     * Each component must be found, enabled and not exported. Only when all three pass are the
     * managed components reset to their default state.
     */
    public static final void checkComponents(Context context, Intent stateOnFailure) {
        try {
            ProviderInfo provider_info = ProviderUtils.getProviderInfo(context, UkSettings.class, 0);
            // A null result from ProviderUtils is treated like an undeclared provider.
            if (provider_info == null)
                throw new Exception("Not found: " + UkSettings.class);
            if (!provider_info.enabled)
                throw new Exception("Not enabled: " + UkSettings.class);
            if (provider_info.exported)
                throw new Exception("Exported: " + UkSettings.class);
        } catch (Throwable e) {
            // Unlike the service and activity branches below, this branch does not set pirate mode
            // before disabling components.
            Log.e(UkSettings.LOG_TAG, e.getMessage(), e);

            setComponentsEnabled(context, stateOnFailure, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            if (stateOnFailure.hasExtra(EXTRA_KILL_PROCESS))
                android.os.Process.killProcess(stateOnFailure.getIntExtra(EXTRA_KILL_PROCESS, 0));

            if (stateOnFailure.hasExtra(EXTRA_EXECUTOR))
                sendPendingIntent(context, (PendingIntent) stateOnFailure.getParcelableExtra(EXTRA_EXECUTOR));

            return;
        }

        try {
            // PackageManager throws NameNotFoundException for an undeclared service; the Throwable
            // catch handles it the same way as the explicit checks.
            ServiceInfo service_info = context.getPackageManager().getServiceInfo(new ComponentName(context, PirateService.class), 0);
            if (service_info == null)
                throw new Exception("Not found: " + PirateService.class);
            if (!service_info.enabled)
                throw new Exception("Not enabled: " + PirateService.class);
            if (service_info.exported)
                throw new Exception("Exported: " + PirateService.class);
        } catch (Throwable e) {
            Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
            // Kept in its own try so that a failure to store the flag still lets the disable, kill
            // and executor steps run.
            try {
                UkSettings.setPirateMode(context, true);
            } catch (Throwable e1) {
                Log.e(UkSettings.LOG_TAG, e1.getMessage(), e1);
            }

            setComponentsEnabled(context, stateOnFailure, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            if (stateOnFailure.hasExtra(EXTRA_KILL_PROCESS))
                android.os.Process.killProcess(stateOnFailure.getIntExtra(EXTRA_KILL_PROCESS, 0));

            if (stateOnFailure.hasExtra(EXTRA_EXECUTOR))
                sendPendingIntent(context, (PendingIntent) stateOnFailure.getParcelableExtra(EXTRA_EXECUTOR));

            return;
        }

        try {
            ActivityInfo activity_info = context.getPackageManager().getActivityInfo(new ComponentName(context, PirateActivity.class), 0);
            if (activity_info == null)
                throw new Exception("Not found: " + PirateActivity.class);
            if (!activity_info.enabled)
                throw new Exception("Not enabled: " + PirateActivity.class);
            if (activity_info.exported)
                throw new Exception("Exported: " + PirateActivity.class);
        } catch (Throwable e) {
            Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
            try {
                UkSettings.setPirateMode(context, true);
            } catch (Throwable e1) {
                Log.e(UkSettings.LOG_TAG, e1.getMessage(), e1);
            }

            setComponentsEnabled(context, stateOnFailure, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            if (stateOnFailure.hasExtra(EXTRA_KILL_PROCESS))
                android.os.Process.killProcess(stateOnFailure.getIntExtra(EXTRA_KILL_PROCESS, 0));

            if (stateOnFailure.hasExtra(EXTRA_EXECUTOR))
                sendPendingIntent(context, (PendingIntent) stateOnFailure.getParcelableExtra(EXTRA_EXECUTOR));

            return;
        }

        // COMPONENT_ENABLED_STATE_DEFAULT returns each managed component to the enabled state
        // declared in its manifest.
        setComponentsEnabled(context, stateOnFailure, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }// checkComponents()

    public static final boolean verifySignatures(Context context, Collection<byte[]> fingerprints,
                                                 int iterationCount) {
        // These early returns, and the two that follow, yield false without changing the
        // pirate-mode flag.
        if (fingerprints == null || fingerprints.isEmpty())
            return false;

        PackageInfo pkg_info;
        try {
            pkg_info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
            return false;
        }
        // These are the certificates fetched with GET_SIGNATURES; each one is hashed and compared
        // against every fingerprint.
        Signature[] signatures = pkg_info.signatures;
        if (signatures == null || signatures.length <= 0)
            return false;

        for (int i = 0; i < signatures.length; i++) {
            byte[] digest = null;
            try {
                // A SHA-512 digest is 64 bytes, so a fingerprint of any other length can never
                // pass the Arrays.equals check below.
                digest = Hashes.digest("SHA-512", signatures[i].toByteArray(), iterationCount);
            } catch (NoSuchAlgorithmException e) {
                Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
                // A missing algorithm skips this certificate; if every certificate is skipped, the
                // code reaches the pirate-mode-true path below.
                continue;
            }

            for (byte[] fingerprint : fingerprints) {
                if (Arrays.equals(digest, fingerprint)) {
                    // The first matching pair clears pirate mode and returns true; the match
                    // counts only if storing the flag does not throw.
                    try {
                        UkSettings.setPirateMode(context, false);
                        return true;
                    } catch (Throwable e) {
                        Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
                        return false;
                    }
                }
            }// for
        }// for

        // Reached only when no certificate matched any fingerprint; this is the only path that
        // sets the flag to true.
        try {
            UkSettings.setPirateMode(context, true);
        } catch (Throwable e) {
            Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
        }

        return false;
    }// verifySignatures()

    private static final void sendPendingIntent(Context context, PendingIntent pendingIntent) {
        if (pendingIntent != null)
            try {
                // The fill-in intent carries ACTION_SAY_HI_TO_PIRATE, which under PendingIntent
                // fill-in rules applies only if the original intent left its action unset.
                pendingIntent.send(context, 0, new Intent(ACTION_SAY_HI_TO_PIRATE));
            } catch (PendingIntent.CanceledException e) {
                Log.e(UkSettings.LOG_TAG, e.getMessage(), e);
            }
    }// sendPendingIntent()

    private static void setComponentsEnabled(Context context, Intent source, int state) {
        ArrayList<Class> managed_components = (ArrayList<Class>) source.getSerializableExtra(EXTRA_MANAGED_COMPONENTS);
        if (managed_components != null && !managed_components.isEmpty()) {
            PackageManager pkg_manager = context.getPackageManager();
            for (Class cls : managed_components)
                pkg_manager.setComponentEnabledSetting(new ComponentName(context, cls), state, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, as IntentService can deliver after a restart, is ignored.
        if (intent == null)
            return;

        // A missing fingerprints extra yields null, which verifySignatures treats as a failure.
        if (verifySignatures(this,
                (ArrayList<byte[]>) intent.getSerializableExtra(EXTRA_FINGERPRINTS),
                intent.getIntExtra(EXTRA_FINGERPRINTS_ITERATION_COUNT, 1))) {
            setComponentsEnabled(this, intent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        } else {
            setComponentsEnabled(this, intent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            if (intent.hasExtra(EXTRA_KILL_PROCESS))
                android.os.Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));

            // Unlike the other failure paths, this call does not test hasExtra; sendPendingIntent
            // ignores a null PendingIntent instead.
            sendPendingIntent(this, (PendingIntent) intent.getParcelableExtra(EXTRA_EXECUTOR));
        }
    }// onHandleIntent()
}
