/*
 * Lets the user pick a key store from a content URI, checks it and imports it. The fragment's
 * arguments Bundle holds the shared state: keystore URI, display name, cached raw bytes, detected
 * type, passwords, aliases, chosen alias and certificate expiry. Any edit to a password field or
 * change of alias calls reloadKeyStore(), which drops stale entries, refreshes the UI and starts a
 * background task that loads the bytes. That task writes confirmed values back into the Bundle and
 * refreshes the UI again. The Done action is enabled only when all needed keys are present, and it
 * calls the static save(), which copies the file into private storage and records it through a
 * content provider insert.
 */
package app.fragments;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.R;
import app.providers.SignedFilesProvider;
import app.utils.Ssaf;

import com.google.android.material.textfield.TextInputLayout;

import d.fad7.Fad7;
import d.jrae.JrAE;
import d.jrae.KeyStores;
import d.res.DickToast;
import d.res.IO;
import d.res.Ru;
import d.res.Views;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;

import fuck.io.LimitedInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.Helpers;
import unnamed.StringHelpers;
import unnamed.ThrowHelper;

public class KeyStoreImporterFragment extends Fad7 implements BaseFragment
{
    /**
     * Argument keys are prefixed with the class name so they cannot clash with other extras in the
     * same Bundle. The Bundle outlives the fragment's views, so the entries written here persist
     * when the view is rebuilt.
     */
    private static final String
            CLASSNAME = "app.fragments.KeyStoreImporterFragment",
            EXTRA_KEYSTORE_TYPE = StringHelpers.concatStrings(CLASSNAME, ".KEYSTORE_TYPE"),
            EXTRA_KEYSTORE_NAME = StringHelpers.concatStrings(CLASSNAME, ".KEYSTORE_NAME"),
            EXTRA_KEYSTORE_PASSWORD = StringHelpers.concatStrings(CLASSNAME, ".KEYSTORE_PASSWORD"),
            EXTRA_ALIASES = StringHelpers.concatStrings(CLASSNAME, ".ALIASES"),
            EXTRA_ALIAS = StringHelpers.concatStrings(CLASSNAME, ".ALIAS"),
            EXTRA_ALIAS_EXPIRATION_DATE = StringHelpers.concatStrings(CLASSNAME, ".ALIAS_EXPIRATION_DATE"),
            EXTRA_ALIAS_PASSWORD = StringHelpers.concatStrings(CLASSNAME, ".ALIAS_PASSWORD"),
            EXTRA_KEYSTORE_DATA = StringHelpers.concatStrings(CLASSNAME, ".EXTRA_KEYSTORE_DATA");

    /**
     * Both password fields share this watcher, so every keystroke in either one starts a full
     * re-validation, which includes a background key store load.
     */
    private final TextWatcher passwordEditsTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(final Editable editable) {
            KeyStoreImporterFragment.this.reloadKeyStore();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
    };

    /**
     * Spinner selections also fire when an adapter is set or a selection is changed in code, which
     * is why updateUi() detaches this listener while it rebuilds the spinner.
     */
    private final AdapterView.OnItemSelectedListener spinnerAliasesOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View selectedView, final int position, final long id) {
            KeyStoreImporterFragment.this.reloadKeyStore();
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {}
    };

    private EditText editPassword,
            editAliasPassword;
    private Spinner spinnerAliases;
    private TextInputLayout containerPassword,
            containerAliasPassword;
    private TextView textKeystoreName,
            textKeystoreImporterHint,
            textKeystoreImporterNotes;

    /**
     * Builds the import from the arguments alone, so it relies on reloadKeyStore() having stored
     * the confirmed type, passwords, alias and expiry. A missing expiry key reads as 0 from
     * getLong.
     */
    private void finish() {
        final Context context = getContext();
        final Bundle args = getArguments();
        try {
            // The extension passed as the suffix comes from the display name, for example "jks"
            // for "release.jks". It can be empty, in which case save() falls back to a ".jks"
            // name.
            save(context,
                    args.getString(EXTRA_KEYSTORE_NAME),
                    MimeTypeMap.getSingleton().getFileExtensionFromUrl(args.getString(EXTRA_KEYSTORE_NAME)),
                    args.getParcelable(EXTRA_KEYSTORE_URI),
                    args.getString(EXTRA_KEYSTORE_TYPE),
                    (char[]) args.getSerializable(EXTRA_KEYSTORE_PASSWORD),
                    args.getString(EXTRA_ALIAS),
                    (char[]) args.getSerializable(EXTRA_ALIAS_PASSWORD),
                    args.getLong(EXTRA_ALIAS_EXPIRATION_DATE));
            // Reached only when save() returns without throwing; any failure is logged and shown
            // as a generic toast, and the screen stays open.
            finishActivity(Activity.RESULT_OK);
        } catch (final Throwable t) {
            Log.e("APKS#201/7.4.4", t.getMessage(), t);
            DickToast.toast_with(context, R.string.msg__unknown_error_try_again);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setHasOptionsMenu(true);    // menu will be inflated in onCreateOptionsMenu()
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs again after every supportInvalidateOptionsMenu() call in updateUi(), so the Done item's
     * enabled state follows the current argument keys.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment__keystore_importer, menu);
        boolean enabled = true;
        for (final String key: new String[] {
                EXTRA_KEYSTORE_TYPE,
                EXTRA_KEYSTORE_PASSWORD,
                EXTRA_ALIAS,
                EXTRA_ALIAS_PASSWORD,
                EXTRA_ALIAS_EXPIRATION_DATE}) {
            // The first missing key stops the loop with enabled false. Keys whose value is stored
            // as null still count as present here.
            enabled = getArguments().containsKey(key);
            if (!enabled) {
                break;
            }
        }
        menu.findItem(R.id.action__done).setEnabled(enabled);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // textKeystoreName serves as the marker that views already exist; only onDestroyView()
        // clears it, which lets a later onCreateView() inflate again.
        if (textKeystoreName != null) {
            return null;
        }
        final View fragmentView = inflater.inflate(R.layout.fragment__keystore_importer, container, false);
        textKeystoreName = Views.findById(fragmentView, R.id.text__keystore_name);
        textKeystoreImporterHint = Views.findById(fragmentView, R.id.text__keystore_importer_hint);
        textKeystoreImporterNotes = Views.findById(fragmentView, R.id.text__keystore_importer_notes);
        containerPassword = Views.findById(fragmentView, R.id.container__password);
        editPassword = Views.findById(fragmentView, R.id.edit__password);
        containerAliasPassword = Views.findById(fragmentView, R.id.container__alias_password);
        editAliasPassword = Views.findById(fragmentView, R.id.edit__alias_password);
        spinnerAliases = Views.findById(fragmentView, R.id.spinner__aliases);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        textKeystoreName = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action__done) {
                finish();
        }
        else if (id == R.id.action__help) {
                // The help action lists the platform's key store types, sorted without regard to
                // case, in a simple dialog.
                final Set<String> supportedTypes = KeyStores.getSupportedTypes();
                final String[] supportedTypesArray = supportedTypes.toArray(new String[supportedTypes.size()]);
                Arrays.sort(supportedTypesArray, new Comparator<String>() {
                    @Override
                    public int compare(final String s1, final String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                });
                final StringBuilder message = new StringBuilder(getString(R.string.text__supported_keystore_types_on_your_platform)).append(":\n\n");
                for (final String supportedType: supportedTypesArray) {
                    message.append("- ").append(supportedType).append('\n');
                }
                new Fad7()
                        .setTitle(R.string.help)
                        .setMessage(message.toString().trim())
                        .setPositiveButton(android.R.string.ok)
                        .show(getFragmentManager());
        }
        else {
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The display name is resolved on each view creation and cached under EXTRA_KEYSTORE_NAME,
        // because finish() later derives both the file name and its suffix from it. When no name
        // resolves, the localized "unknown" string is used.
        final String fileName = Ssaf.getOpenableUriDisplayName(getContext(), getArguments().<Uri>getParcelable(EXTRA_KEYSTORE_URI));
        getArguments().putString(EXTRA_KEYSTORE_NAME, TextUtils.isEmpty(fileName) ? getString(R.string.unknown) : fileName);

        textKeystoreName.setText(getArguments().getString(EXTRA_KEYSTORE_NAME));
        textKeystoreImporterNotes.setText(Ru.fromHtml(getContext(), R.string.html__keystore_importer_notes));

        // Listeners are attached only after the views are filled, so setting the initial texts
        // does not start a key store load.
        editPassword.addTextChangedListener(passwordEditsTextWatcher);
        editAliasPassword.addTextChangedListener(passwordEditsTextWatcher);
        spinnerAliases.setOnItemSelectedListener(spinnerAliasesOnItemSelectedListener);
    }

    /**
     * Works in two phases. It first invalidates Bundle entries that no longer match the inputs, so
     * the UI at once shows errors and disables Done. Then it starts a background load with the
     * current inputs, which restores the entries if they prove valid.
     */
    private void reloadKeyStore() {
        final CharSequence temp1 = editPassword.getText();
        final char[] password = temp1 != null? temp1.toString().toCharArray() : null;
        // A changed store password also discards the alias list, because the list was only valid
        // for the password that opened the store.
        if (!Arrays.equals(password, (char[]) (getArguments().getSerializable(EXTRA_KEYSTORE_PASSWORD)))) {
            for (final String key: new String[] {
                    EXTRA_KEYSTORE_PASSWORD,
                    EXTRA_ALIASES}) {
                getArguments().remove(key);
            }
        }
        // When the spinner has nothing selected (position -1), alias is null, and the background
        // task then skips the entry check.
        final String alias = spinnerAliases.getSelectedItemPosition() >= 0?
                (String) spinnerAliases.getItemAtPosition(spinnerAliases.getSelectedItemPosition()) : null;
        if (!TextUtils.equals(alias, getArguments().getString(EXTRA_ALIAS))) {
            getArguments().remove(EXTRA_ALIAS);
        }
        final CharSequence temp2 = editAliasPassword.getText();
        final char[] aliasPassword = temp2 != null? temp2.toString().toCharArray() : null;
        // The expiry date is removed together with the alias password because it was read through
        // that password's entry.
        if (!Arrays.equals(aliasPassword, (char[]) (getArguments().getSerializable(EXTRA_ALIAS_PASSWORD)))) {
            for (final String key: new String[] {
                    EXTRA_ALIAS_PASSWORD,
                    EXTRA_ALIAS_EXPIRATION_DATE}) {
                getArguments().remove(key);
            }
        }
        // This update uses the values already pruned, so errors appear before the background
        // result arrives.
        updateUi();
        reloadKeyStore(password, alias, aliasPassword);
    }

    /**
     * A static method that runs on the caller's thread. keyStore is either a Uri, which is opened
     * through the ContentResolver, or a byte[], which is used directly. The stream's bytes are
     * copied into the app's private "user-keystores" directory while a SHA-1 digest is computed
     * over them. The type, the encrypted passwords, the alias and its expiry are then queued as a
     * single insert into SignedFilesProvider.
     */
    public static void save(
            final Context context,
            final String name,
            final String suffix,
            final Object keyStore,
            final String keyStoreType,
            final char[] password,
            final String alias,
            final char[] aliasPassword,
            final long aliasExpirationDate
    ) throws Throwable {
        final File path = context.getDir("user-keystores", Context.MODE_PRIVATE);
        final AtomicReference<File> file = new AtomicReference<>();
        // Tries up to three names. The first is plain, the second is suffixed with an underscore
        // and a yyyyMMdd-HHmmss timestamp, and the third with a random UUID. The first one that
        // does not exist yet is taken. If all three exist, file stays null and the method throws.
        for (final String uniquenessXix: new String[] {
                "", "_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()), "_" + UUID.randomUUID().toString()
        }) {
            // Example: name "release.jks" with suffix "jks" gives dotPos 8. substring(0, 7) is
            // "release", so the first candidate is "release.jks" and the second is
            // "release_<timestamp>.jks". If the suffix is empty or occurs at index 0 or 1, the
            // name goes through Helpers.concatThree with the uniqueness part and ".jks".
            final int dotPos = !TextUtils.isEmpty(suffix)? name.lastIndexOf(suffix) : -1;
            final String fileName =  dotPos > 1?
                    name.substring(0, dotPos - 1) + uniquenessXix + "." + suffix :
                    Helpers.concatThree(name, uniquenessXix, ".jks");
            final File temp = new File(path, fileName);
            if (!temp.exists()) {
                file.set(temp);
                break;
            }
        }
        if (file.get() != null) {
            final String sha1;
            // Because the digest stream sits between the source and the copy loop, the SHA-1
            // covers exactly the bytes written to the file.
            try (final DigestInputStream input = new DigestInputStream(
                    keyStore instanceof Uri?
                            context.getContentResolver().openInputStream((Uri) keyStore) :
                            new ByteArrayInputStream((byte[]) keyStore),
                    MessageDigest.getInstance("SHA-1"))) {
                final long timeStamp = System.currentTimeMillis();
                try (final OutputStream output = new BufferedOutputStream(new FileOutputStream(file.get()))) {
                    final byte[] buffer = new byte[32768];
                    int bytesRead;
                    // The copy is checked before each chunk of up to 32768 bytes. It stops on a
                    // thread interrupt, or once 10000 ms have passed since the copy began,
                    // whatever the file size.
                    while ((bytesRead = input.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("Current thread is interrupted");
                        }
                        if (System.currentTimeMillis() - timeStamp >= 10000L) {
                            throw new InterruptedException("Copying task took too long");
                        }
                        output.write(buffer, 0, bytesRead);
                    }
                }
                sha1 = JrAE.hexDigest(input.getMessageDigest());
            } catch (final Throwable t) {
                Log.e("APKS#201/7.4.4", t.getMessage(), t);
                // On any failure while opening, reading or writing, the partly written file is
                // deleted before the error is passed on to the caller.
                file.get().delete();
                throw t;
            }
            // Only the encrypted forms of the passwords are stored in the insert's values; the
            // plain char arrays are not written to the row.
            final char[] encryptedPassword = SignedFilesProvider.KeystoreFiles.encryptPassword(context, password);
            final char[] encryptedAliasPassword = SignedFilesProvider.KeystoreFiles.encryptPassword(context, aliasPassword);
            final Uri uri = SimpleContract.getContentUri(context, SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class);
            final ContentProviderOperation cpo = CPOBuilder.newInsert(uri)
                    .withValue("uri", Uri.fromFile(file.get()).toString())
                    .withValue("type", keyStoreType)
                    .withValue("encrypted_password", new String(encryptedPassword))
                    .withValue("alias", alias)
                    .withValue("encrypted_alias_password", new String(encryptedAliasPassword))
                    .withValue("alias_expiration_date", aliasExpirationDate)
                    .withValue("sha1", sha1)
                    .build();
            // The insert is built against the provider's content URI and handed to CPOExecutor as
            // a batch addressed to that URI's authority.
            CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority()).addOperations(cpo).start();
        } else {
            ThrowHelper.throwRuntime("Unable to generate internal file name");
        }
    }

    /**
     * Renders the UI purely from the arguments Bundle, so it can be called both before and after a
     * background load.
     */
    private void updateUi() {
        // Invalidating the menu makes onCreateOptionsMenu() recheck the required keys and enable
        // or disable Done.
        getActivity().supportInvalidateOptionsMenu();
        requireContext();
        final Bundle args = getArguments();
        final String keyStoreType = args.getString(EXTRA_KEYSTORE_TYPE);
        textKeystoreImporterHint.setText(TextUtils.isEmpty(keyStoreType)?
                getString(R.string.text__not_supported_or_invalid) :
                getString(R.string.fmt__detected_keystore_type, keyStoreType));
        final String required = getString(R.string.wrong);
        // The store password shows an error until a background load has confirmed it and stored it
        // under EXTRA_KEYSTORE_PASSWORD.
        containerPassword.setError(args.containsKey(EXTRA_KEYSTORE_PASSWORD)? null : required);
        // A confirmed alias password still shows an error when no positive expiry was found. That
        // happens when the entry opened but was not a private key entry with an X.509 certificate.
        if (args.containsKey(EXTRA_ALIAS_PASSWORD)) {
            containerAliasPassword.setError(args.getLong(EXTRA_ALIAS_EXPIRATION_DATE) > 0L? null : getString(R.string.text__certificate_not_supported));
        } else {
            containerAliasPassword.setError(required);
        }
        final String[] aliases = (String[]) args.getSerializable(EXTRA_ALIASES);
        // A rebuild is needed when exactly one of the two sides is empty or when the counts
        // differ. Example: stored {"a","b"} against a spinner of 3 items means a rebuild; null
        // against an empty spinner does not.
        boolean refreshSpinnerAliases = (aliases != null || spinnerAliases.getCount() > 0) &&
                (aliases == null || aliases.length != spinnerAliases.getCount());
        // With equal counts, the items are compared in order. Stored {"a","b"} against spinner
        // items "a","c" still triggers a rebuild.
        if (!refreshSpinnerAliases && aliases != null) {
            for (int i = 0; i < aliases.length; i++) {
                if (!aliases[i].equals(spinnerAliases.getItemAtPosition(i))) {
                    refreshSpinnerAliases = true;
                    break;
                }
            }
        }
        if (refreshSpinnerAliases) {
            // The listener is removed first so that setAdapter and the following setSelection do
            // not call back into reloadKeyStore() and start yet another load.
            spinnerAliases.setOnItemSelectedListener(null);
            spinnerAliases.setAdapter(aliases != null? Views.newSimpleSpinnerArrayAdapter(getContext(), aliases) : null);
        }
        if (aliases != null) {
            final String alias = args.getString(EXTRA_ALIAS);
            if (alias != null) {
                for (int i = 0; i < aliases.length; i++) {
                    if (TextUtils.equals(aliases[i], alias)) {
                        spinnerAliases.setSelection(i);
                        break;
                    }
                }
            }
        }
        if (refreshSpinnerAliases) {
            // Re-attach the listener after the selection change has been dispatched
            spinnerAliases.post(new Runnable() {
                @Override
                public void run() {
                    spinnerAliases.setOnItemSelectedListener(spinnerAliasesOnItemSelectedListener);
                }
            });
        }
    }

    /**
     * The captured password, alias and alias password are written to the Bundle only if this load
     * succeeds. Fields set on the worker thread are read in onPostExecute on the main thread.
     */
    private void reloadKeyStore(final char[] password, final String alias, final char[] aliasPassword) {
        new AsyncTask<Void, Integer, String[]>() {
            private boolean aliasPasswordValid = false;
            private long aliasExpirationDate;
            private String detectedType;
            // Holds bytes only when this task read them from the URI; null when the cached copy
            // was used or the read failed.
            private byte[] readData;

            @Override
            public String[] doInBackground(final Void... no_arguments) {
                final Bundle args;
                byte[] keyStoreData;
                try {
                    final Context context = requireContext();
                    args = getArguments();
                    final Uri uri = args.getParcelable(EXTRA_KEYSTORE_URI);
                    // The raw bytes are cached in the arguments when the first read's task ends,
                    // so later password edits do not reopen the URI.
                    if (args.containsKey(getExtraKeystoreData())) {
                        // Cached bytes come from an earlier task's onPostExecute. Once they are
                        // present, the URI is never read again by this fragment.
                        keyStoreData = args.getByteArray(getExtraKeystoreData());
                    } else {
                        // The stream is wrapped in LimitedInputStream with a limit argument of
                        // 8192. Any failure to open or copy ends the task with null, and nothing
                        // is stored apart from what readData holds.
                        try (final LimitedInputStream is = new LimitedInputStream(
                                context.getContentResolver().openInputStream(uri),
                                8192L)) {
                            // Only the buffer's starting capacity depends on the size, and it is
                            // clamped to 1024–2048. Example: a size of 500 gives 1024, and 5000
                            // gives 2048.
                            try (final ByteArrayOutputStream os = new ByteArrayOutputStream(
                                    Math.min(2048, (int) Math.max(1024L, Ssaf.getSize(context, uri))))) {
                                IO.copy(is, os, null);
                                keyStoreData = os.toByteArray();
                                readData = keyStoreData;
                            }
                        } catch (final Throwable t) {
                            Log.e("APKS#201/7.4.4", t.getMessage(), t);
                            return null;
                        }
                    }
                } catch (final Throwable t) {
                    Log.e("APKS#201/7.4.4", t.getMessage(), t);
                    return null;
                }
                try {
                    final String keyStoreType = args.getString(getExtraKeystoreType());
                    // Until a type has been detected, every supported type is tried in turn. After
                    // that, only the stored type is tried, so later password checks skip the
                    // search.
                    for (final String type: TextUtils.isEmpty(keyStoreType)? KeyStores.getSupportedTypes() : Collections.singleton(keyStoreType)) {
                        final KeyStore keyStore;
                        try {
                            keyStore = KeyStore.getInstance(type);
                        } catch (final KeyStoreException kse) {
                            // A type the platform cannot instantiate is skipped rather than ending
                            // the search.
                            Log.e("APKS#201/7.4.4", kse.getMessage(), kse);
                            continue;
                        }
                        try (InputStream is = new ByteArrayInputStream(keyStoreData)) {
                            try {
                                // The first type that loads the data with this password wins and
                                // is recorded. IOException, which covers a wrong format or a wrong
                                // password, together with unsupported-operation and
                                // illegal-argument errors, moves on to the next type. Algorithm
                                // and certificate errors end the whole task with null.
                                keyStore.load(is, password);
                                detectedType = type;
                            } catch (final IOException ioe) {
                                Log.e("APKS#201/7.4.4", ioe.getMessage(), ioe);
                                if (ioe.getCause() instanceof UnrecoverableKeyException) {
                                    Log.d("APKS#201/7.4.4", "Invalid password");
                                }
                                continue;
                            } catch (final UnsupportedOperationException uoe) {
                                Log.e("APKS#201/7.4.4", uoe.getMessage(), uoe);
                                continue;
                            } catch (final IllegalArgumentException iae) {
                                Log.e("APKS#201/7.4.4", iae.getMessage(), iae);
                                continue;
                            } catch (final NoSuchAlgorithmException nsae) {
                                Log.e("APKS#201/7.4.4", nsae.getMessage(), nsae);
                                return null;
                            } catch (final CertificateException ce) {
                                Log.e("APKS#201/7.4.4", ce.getMessage(), ce);
                                return null;
                            }
                            final ArrayList<String> aliasList = Collections.list(keyStore.aliases());
                            // The entry is checked only when the chosen alias exists in this
                            // store; otherwise the password stays marked invalid.
                            if (aliasList.contains(alias)) {
                                try {
                                    final KeyStore.Entry entry = keyStore.getEntry(alias, new KeyStore.PasswordProtection(aliasPassword));
                                    // The password counts as valid as soon as getEntry returns,
                                    // even if the entry is not a private key. In that case the
                                    // expiry stays 0 and updateUi() reports the certificate as not
                                    // supported.
                                    aliasPasswordValid = true;
                                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                                        final Certificate cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
                                        if (cert instanceof X509Certificate) {
                                            aliasExpirationDate = ((X509Certificate) cert).getNotAfter().getTime();
                                        }
                                    }
                                } catch (final Throwable t) {
                                    Log.e("APKS#201/7.4.4", t.getMessage(), t);
                                }
                            }
                            // Returning from inside the loop stops the type search at the first
                            // successful load. The alias list is returned even if the alias check
                            // failed.
                            return aliasList.toArray(new String[aliasList.size()]);
                        }
                    }
                } catch (final Throwable t) {
                    Log.e("APKS#201/7.4.4", t.getMessage(), t);
                }
                return null;
            }

            @Override
            public void onPostExecute(final String[] aliases) {
                super.onPostExecute(aliases);
                // Bytes and type are cached even when the load failed, so the next attempt reuses
                // them instead of reading the URI or searching the types again.
                if (readData != null) {
                    getArguments().putByteArray(getExtraKeystoreData(), readData);
                }
                if (detectedType != null) {
                    getArguments().putString(getExtraKeystoreType(), detectedType);
                }
                // On failure the Bundle keeps the entries pruned in reloadKeyStore(), so the
                // errors shown earlier stay on screen and Done stays disabled.
                if (aliases == null) {
                    return;
                }
                final Bundle args = getArguments();
                // Only successful loads confirm the password, alias list and alias. A later edit
                // removes them again through the comparisons in reloadKeyStore().
                args.putSerializable(getExtraKeystorePassword(), password);
                args.putSerializable(getExtraAliases(), aliases);
                args.putString(getExtraAlias(), alias);
                // An invalid alias password clears both keys, which keeps Done disabled until a
                // valid password is entered.
                if (aliasPasswordValid) {
                    args.putSerializable(getExtraAliasPassword(), aliasPassword);
                    if (aliasExpirationDate > 0L) {
                        args.putLong(getExtraAliasExpirationDate(), aliasExpirationDate);
                    } else {
                        args.remove(getExtraAliasExpirationDate());
                    }
                } else {
                    for (final String key: new String[] {
                            getExtraAliasPassword(),
                            getExtraAliasExpirationDate()}) {
                        args.remove(key);
                    }
                }
                updateUi();
            }
        }.execute();
    }

    /**
     * The static key getters let the anonymous task and outside callers use the same Bundle keys
     * as the private constants.
     */
    public static String getExtraAlias() {
        return EXTRA_ALIAS;
    }

    public static String getExtraAliases() {
        return EXTRA_ALIASES;
    }

    public static String getExtraAliasExpirationDate() {
        return EXTRA_ALIAS_EXPIRATION_DATE;
    }

    public static String getExtraAliasPassword() {
        return EXTRA_ALIAS_PASSWORD;
    }

    public static String getExtraKeystoreData() {
        return EXTRA_KEYSTORE_DATA;
    }

    public static String getExtraKeystorePassword() {
        return EXTRA_KEYSTORE_PASSWORD;
    }

    public static String getExtraKeystoreType() {
        return EXTRA_KEYSTORE_TYPE;
    }

    /**
     * Callers put the key store's content URI under this key in the fragment arguments before
     * showing it; onViewCreated() and every load read it from there.
     */
    public static final String EXTRA_KEYSTORE_URI = StringHelpers.concatStrings(CLASSNAME, ".KEYSTORE_URI");
}
