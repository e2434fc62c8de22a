/*
 * Checks the signing certificates of the app's own package against fingerprints supplied by the
 * caller, and locks the app down when they do not match. The builder stores fingerprints, an
 * iteration count, managed component classes, an optional process id and an optional PendingIntent
 * executor as intent extras, and building it first runs checkComponents. The service digests every
 * signature with SHA-512 through JrAE.digest and compares each digest with every fingerprint. A
 * match records pirate mode as off and returns the managed components to their default state. Any
 * other outcome disables them, kills the given process if one was set and sends the executor an
 * ACTION_SAY_HI_TO_PIRATE intent.
 */
package d.calderix;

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
import android.os.Process;
import android.util.Log;

import d.jrae.JrAE;
import d.res.intents.ServiceBuilder;
import d.sp.SimpleProvider;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

/**
 * Verifies the app's signatures against the given fingerprints and disables the managed
 * components when none of them matches.
 */
@SuppressWarnings({
        "WeakerAccess"
})
public class PirateService extends IntentService {



    // Shared prefix from which StringHelpers.concatStrings builds the action and every extra key
    // below.
    private static final String CLASSNAME = PirateService.class.getName();

    /**
     * Action of the service's intent and of the intent sent to the executor.
     */
    public static final String ACTION_SAY_HI_TO_PIRATE = StringHelpers.concatStrings(CLASSNAME, ".SAY_HI_TO_PIRATE");



    /**
     * Default iteration count for key stretching using SHA-512
     * ({@link JrAE#digest(String, byte[], int)})
     */
    public static final int DEFAULT_FINGERPRINTS_ITERATION_COUNT = 0x1;



    // Required extra, checked by IntentBuilder.build. It is read back as an ArrayList of byte
    // arrays, and a missing or empty list makes verification fail.
    public static final String EXTRA_FINGERPRINTS = StringHelpers.concatStrings(CLASSNAME, ".FINGERPRINTS");

    // Optional extra. When it is absent, onHandleIntent uses DEFAULT_FINGERPRINTS_ITERATION_COUNT,
    // and the value is passed unchanged to JrAE.digest for every signature.
    public static final String EXTRA_FINGERPRINTS_ITERATION_COUNT = StringHelpers.concatStrings(CLASSNAME, ".FINGERPRINTS_ITERATION_COUNT");

    // Optional PendingIntent that receives an ACTION_SAY_HI_TO_PIRATE intent after a lockdown.
    public static final String EXTRA_EXECUTOR = StringHelpers.concatStrings(CLASSNAME, ".EXECUTOR");

    // Optional process id handed to Process.killProcess during a lockdown. Its presence is tested
    // with hasExtra, so a stored id of 0 is still used.
    public static final String EXTRA_KILL_PROCESS = StringHelpers.concatStrings(CLASSNAME, ".KILL_PROCESS");

    // Optional serializable ArrayList of component classes whose enabled state
    // setManagedComponentsState switches.
    public static final String EXTRA_MANAGED_COMPONENTS = StringHelpers.concatStrings(CLASSNAME, ".MANAGED_COMPONENTS");



    public PirateService() {
        // IntentService uses this name for its worker thread.
        super(CLASSNAME);
    }



    // Sends the executor a new intent carrying ACTION_SAY_HI_TO_PIRATE with result code 0. A null
    // executor does nothing, so onHandleIntent can call this without checking the extra, and a
    // cancelled PendingIntent is only logged.
    private static final void callExecutor(Context context, PendingIntent executor) {
        if (executor == null) {
            return;
        }
        try {
            executor.send(context, 0, new Intent(ACTION_SAY_HI_TO_PIRATE));
        }
        catch (PendingIntent.CanceledException thrw) {
            Log.e("UK_633E9B67_0.2.0+d", thrw.getMessage(), thrw);
        }
    }

    /**
     * Checks that these components exist, are enabled and are not exported:
     * <ol>
     *     <li>{@link UkSettings} provider</li>
     *     <li>{@link PirateService} service</li>
     *     <li>{@link PirateActivity} activity</li>
     * </ol>
     *
     * @param context Context
     * @param startIntent Start intent (see {@link #onHandleIntent(Intent)})
     */
    public static final void checkComponents(Context context, Intent startIntent) {
        // Each of the three checks returns early when it fails, so a later component is inspected
        // only if the earlier ones passed. Only when all three pass are the managed components
        // reset to their default state at the end.
        try {
            // Any throwable here, including a null result or a lookup error, leads to the lockdown
            // branch below.
            ProviderInfo pi = SimpleProvider.getProviderInfo(context, UkSettings.class, 0);
            if (pi == null) {
                throw new Exception("Not found: " + UkSettings.class);
            }
            if (!pi.enabled) {
                throw new Exception("Not enabled: " + UkSettings.class);
            }
            if (pi.exported) {
                throw new Exception("Exported: " + UkSettings.class);
            }
        }
        catch (Throwable thrw) {
            // Unlike the two failure branches below, this one does not call
            // UkSettings.setPirateMode.
            Log.e("UK_633E9B67_0.2.0+d", thrw.getMessage(), thrw);
            setManagedComponentsState(context, startIntent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            if (startIntent.hasExtra(EXTRA_KILL_PROCESS)) {
                Process.killProcess(startIntent.getIntExtra(EXTRA_KILL_PROCESS, 0));
            }
            if (startIntent.hasExtra(EXTRA_EXECUTOR)) {
                callExecutor(context, startIntent.getParcelableExtra(EXTRA_EXECUTOR));
            }
            return;
        }
        try {
            // getServiceInfo throws NameNotFoundException when the component is not in the
            // manifest, and the catch treats that the same as a failed check.
            ServiceInfo si = context.getPackageManager().getServiceInfo(new ComponentName(context, PirateService.class), 0);
            if (si == null) {
                throw new Exception("Not found: " + PirateService.class);
            }
            if (!si.enabled) {
                throw new Exception("Not enabled: " + PirateService.class);
            }
            if (si.exported) {
                throw new Exception("Exported: " + PirateService.class);
            }
        }
        catch (Throwable thrw) {
            Log.e("UK_633E9B67_0.2.0+d", thrw.getMessage(), thrw);
            // Recording pirate mode has its own try block, so a failure there is logged and the
            // lockdown steps still run.
            try {
                UkSettings.setPirateMode(context, true);
            }
            catch (Throwable thrwIgnored) {
                Log.e("UK_633E9B67_0.2.0+d", thrwIgnored.getMessage(), thrwIgnored);
            }
            setManagedComponentsState(context, startIntent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            if (startIntent.hasExtra(EXTRA_KILL_PROCESS)) {
                Process.killProcess(startIntent.getIntExtra(EXTRA_KILL_PROCESS, 0));
            }
            if (startIntent.hasExtra(EXTRA_EXECUTOR)) {
                callExecutor(context, startIntent.getParcelableExtra(EXTRA_EXECUTOR));
            }
            return;
        }
        try {
            // getActivityInfo also throws NameNotFoundException for an undeclared activity, which
            // takes the same lockdown path.
            ActivityInfo ai = context.getPackageManager().getActivityInfo(new ComponentName(context, PirateActivity.class), 0);
            if (ai == null) {
                throw new Exception("Not found: " + PirateActivity.class);
            }
            if (!ai.enabled) {
                throw new Exception("Not enabled: " + PirateActivity.class);
            }
            if (ai.exported) {
                throw new Exception("Exported: " + PirateActivity.class);
            }
        }
        catch (Throwable thrw) {
            Log.e("UK_633E9B67_0.2.0+d", thrw.getMessage(), thrw);
            try {
                UkSettings.setPirateMode(context, true);
            }
            catch (Throwable thrwIgnored) {
                Log.e("UK_633E9B67_0.2.0+d", thrwIgnored.getMessage(), thrwIgnored);
            }
            setManagedComponentsState(context, startIntent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            if (startIntent.hasExtra(EXTRA_KILL_PROCESS)) {
                Process.killProcess(startIntent.getIntExtra(EXTRA_KILL_PROCESS, 0));
            }
            if (startIntent.hasExtra(EXTRA_EXECUTOR)) {
                callExecutor(context, startIntent.getParcelableExtra(EXTRA_EXECUTOR));
            }
            return;
        }
        // Reached only when all three checks pass. DEFAULT returns each managed component to the
        // enabled value declared in the manifest, which undoes a DISABLED setting left by an
        // earlier lockdown.
        setManagedComponentsState(context, startIntent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    /**
     * Sets the state of all {@link #EXTRA_MANAGED_COMPONENTS}.
     */
    private static void setManagedComponentsState(Context context, Intent startIntent, int state) {
        //noinspection unchecked
        ArrayList<Class> components = (ArrayList<Class>)startIntent.getSerializableExtra(EXTRA_MANAGED_COMPONENTS);
        // A missing extra or an empty list changes nothing. Each class is resolved against this
        // context's package, and DONT_KILL_APP stops the platform from killing the app when a
        // state changes, so any killing comes only from EXTRA_KILL_PROCESS.
        if ((components != null) && !components.isEmpty()) {
            PackageManager packageManager = context.getPackageManager();
            for (Class component : components) {
                packageManager.setComponentEnabledSetting(new ComponentName(context, component), state, PackageManager.DONT_KILL_APP);
            }
        }
    }

    // Returns null for a null array, and the builder setters turn that into removing the extra. A
    // call with no arguments gives an empty, non-null list.
    @SafeVarargs
    public static final <T> ArrayList<T> toArrayList(T... varargs) {
        if (varargs == null) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>();
        Collections.addAll(list, varargs);
        return list;
    }

    /**
     * Obtains the {@link PackageInfo} of this app's package and compares every key-stretched
     * signature with the ones provided.
     *
     * @return <tt>true</tt> if any iterated signature matches an element of <tt>fingerprints</tt>
     */
    public static final boolean verifySignatures(Context context, Collection<byte[]> fingerprints, int fingerprintsIterationCount) {
        // Null or empty fingerprints return false without touching pirate mode, unlike a full
        // mismatch at the end of the method.
        if ((fingerprints == null) || fingerprints.isEmpty()) {
            return false;
        }
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException thrw) {
            Log.e("UK_633E9B67_0.2.0+d", thrw.getMessage(), thrw);
            return false;
        }
        // Having no signatures also returns false without recording pirate mode.
        if ((pi.signatures == null) || (pi.signatures.length <= 0)) {
            return false;
        }
        // Example: with two signatures and three fingerprints, the first signature's digest is
        // compared with all three fingerprints before the second signature is digested, and the
        // first equal pair ends the search.
        for (int x = 0; x < pi.signatures.length; ++x) {
            byte[] pigrint;
            try {
                pigrint = JrAE.digest("SHA-512", pi.signatures[x].toByteArray(), fingerprintsIterationCount);
            }
            catch (NoSuchAlgorithmException thrw) {
                Log.e("UK_633E9B67_0.2.0+d", thrw.getMessage(), thrw);
                continue;
            }
            for (byte[] fingerprint: fingerprints) {
                if (Arrays.equals(pigrint, fingerprint)) {
                    try {
                        // If recording pirate mode as off fails, the match is reported as false,
                        // so the caller locks down even though a fingerprint matched.
                        UkSettings.setPirateMode(context, false);
                    }
                    catch (Throwable thrw) {
                        Log.e("UK_633E9B67_0.2.0+d", thrw.getMessage(), thrw);
                        return false;
                    }
                    return true;
                }
            }
        }
        // Reached when no digest equalled any fingerprint.
        try {
            UkSettings.setPirateMode(context, true);
        }
        catch (Throwable thrw) {
            Log.e("UK_633E9B67_0.2.0+d", thrw.getMessage(), thrw);
        }
        return false;
    }



    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent does nothing: there is no verification and no lockdown.
        if (intent == null) {
            return;
        }

        // A missing fingerprints extra becomes null after the cast and counts as a mismatch. The
        // iteration count falls back to DEFAULT_FINGERPRINTS_ITERATION_COUNT.
        if (verifySignatures(this, (ArrayList<byte[]>)intent.getSerializableExtra(EXTRA_FINGERPRINTS), intent.getIntExtra(EXTRA_FINGERPRINTS_ITERATION_COUNT, DEFAULT_FINGERPRINTS_ITERATION_COUNT))) {
            setManagedComponentsState(this, intent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
            return;
        }

        // The lockdown order is: disable the managed components, kill the given process, then
        // notify the executor. If the pid belongs to this service's own process, the executor call
        // below may never run.
        setManagedComponentsState(this, intent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
            Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
        }
        // Called without a hasExtra check because callExecutor ignores null.
        callExecutor(this, intent.getParcelableExtra(EXTRA_EXECUTOR));
    }



    public static class IntentBuilder extends ServiceBuilder {



        /**
         * Extras that build() insists on before it produces an intent.
         */
        private static final String[] REQUIRED_EXTRAS = {
                PirateService.EXTRA_FINGERPRINTS
        };



        public IntentBuilder(Context context) {
            // Explicit intent for this service that carries ACTION_SAY_HI_TO_PIRATE and no data
            // URI.
            super(context, new Intent(PirateService.ACTION_SAY_HI_TO_PIRATE, null, context, PirateService.class));
        }



        @Override
        public Intent build() {
            // A missing required extra is reported through ThrowHelper.throwIllegalArgument before
            // checkComponents runs.
            for (String extra : REQUIRED_EXTRAS) {
                if (!getIntent().hasExtra(extra)) {
                    ThrowHelper.throwIllegalArgument(StringHelpers.concat("Missing required extra: ", extra));
                    return null;
                }
            }
            // The component check runs while building, before the service is started. A failed
            // check can already disable components, kill a process or notify the executor here,
            // and a passed check resets the managed components to their default state.
            checkComponents(getContext(), getIntent());
            return super.build();
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setExecutor(PendingIntent executor) {
            if (executor != null) {
                getIntent().putExtra(EXTRA_EXECUTOR, executor);
            }
            else {
                getIntent().removeExtra(EXTRA_EXECUTOR);
            }
            return (T)this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setFingerprints(ArrayList<byte[]> fingerprintHashes) {
            if (fingerprintHashes != null) {
                getIntent().putExtra(EXTRA_FINGERPRINTS, fingerprintHashes);
            }
            else {
                getIntent().removeExtra(PirateService.EXTRA_FINGERPRINTS);
            }
            return (T)this;
        }

        /**
         * A null array becomes null through toArrayList and so removes the extra.
         */
        public <T extends IntentBuilder> T setFingerprints(byte[][] fingerprintHashes) {
            return setFingerprints(toArrayList(fingerprintHashes));
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setFingerprintsIterationCount(int iterationCount) {
            getIntent().putExtra(PirateService.EXTRA_FINGERPRINTS_ITERATION_COUNT, iterationCount);
            return (T)this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setKillProcess(Integer pid) {
            if (pid == null) {
                getIntent().removeExtra(EXTRA_KILL_PROCESS);
            } else {
                getIntent().putExtra(EXTRA_KILL_PROCESS, pid.intValue());
            }
            return (T)this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setManagedComponents(ArrayList<Class<?>> managedComponents) {
            if (managedComponents != null) {
                getIntent().putExtra(PirateService.EXTRA_MANAGED_COMPONENTS, managedComponents);
            }
            else {
                getIntent().removeExtra(PirateService.EXTRA_MANAGED_COMPONENTS);
            }
            return (T)this;
        }

        public <T extends IntentBuilder> T setManagedComponents(Class<?>[] managedComponents) {
            return setManagedComponents(toArrayList(managedComponents));
        }

        /**
         * Returns the component started by the superclass, or null after any throwable, in which
         * case the same lockdown as a failed check runs. Here setPirateMode has no catch of its
         * own, so a throwable from it propagates before the later steps.
         */
        @Override
        public ComponentName start() {
            try {
                return super.start();
            }
            catch (Throwable thrw) {
                Log.e("UK_633E9B67_0.2.0+d", thrw.getMessage(), thrw);
                UkSettings.setPirateMode(getContext(), true);
                setManagedComponentsState(getContext(), getIntent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                if (getIntent().hasExtra(EXTRA_KILL_PROCESS)) {
                    Process.killProcess(getIntent().getIntExtra(EXTRA_KILL_PROCESS, 0));
                }
                if (getIntent().hasExtra(EXTRA_EXECUTOR)) {
                    callExecutor(getContext(), getIntent().getParcelableExtra(EXTRA_EXECUTOR));
                }
            }
            return null;
        }



    }



}
