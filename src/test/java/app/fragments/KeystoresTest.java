package app.fragments;

import static app.fragments.SigningFilesFragmentTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.R;
import app.activities.Activities;
import app.activities.DialogActivity;
import app.activities.DialogWhenLargeActivity;
import app.providers.SignedFilesProvider;

import com.google.android.material.textfield.TextInputLayout;

import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/** The keystores tab's screens: import, details, make new. */
@RunWith(RobolectricTestRunner.class)
public class KeystoresTest {
    static {
        // Selecting an item notifies the listener on layout, as on a device, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    final Application app = RuntimeEnvironment.getApplication();

    static File makeKeystore(File dir, String type, String password, String alias, String aliasPassword) throws Exception {
        return makeKeystore(dir, type, password, alias, aliasPassword, "CN=Test " + type);
    }

    /** A keystore whose one key's certificate names the given issuer. */
    static File makeKeystore(File dir, String type, String password, String alias, String aliasPassword, String issuer) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test " + type);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(issuer), BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L * 365), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), aliasPassword.toCharArray(), new Certificate[] {certificate});
        File file = new File(dir, "release-" + type.toLowerCase() + "." + (type.equals("JKS") ? "jks" : "p12"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
        return file;
    }

    static <T extends Fragment> T fragmentOf(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no " + cls);
    }

    static MenuItem menuItem(FragmentActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        return toolbar.getMenu().findItem(id);
    }

    static Toolbar findToolbar(android.view.View view) {
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar found = findToolbar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the batch operations that the screen handed to CPOExecutor, as the service would. */
    void runStartedBatchOperations() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (CPOExecutor.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(CPOExecutor.class, intent).create().handleIntent();
            }
        }
    }

    Cursor keystoreRows(String alias) {
        return app.getContentResolver().query(
                SimpleContract.getContentUri(app, SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class),
                null, "alias = ?", new String[] {alias}, null);
    }

    /** Opens the importer on a document, as the keystores tab does after ACTION_OPEN_DOCUMENT. */
    FragmentActivity openImporter(File keystore) {
        Bundle args = new Bundle();
        args.putParcelable(KeyStoreImporterFragment.EXTRA_KEYSTORE_URI, Uri.fromFile(keystore));
        Intent intent = DialogActivity.newIntentBuilder(app)
                .setUseToolbarAsActionBar()
                .setHomeAsUp()
                .setFragment(KeyStoreImporterFragment.class, args)
                .setTitle(R.string.text__keystore_importer)
                .setTheme(R.style.AppTheme_Dark_DialogWhenLarge)
                .build();
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    void importKeystore(String type) throws Exception {
        String alias = "key-" + type.toLowerCase();
        File keystore = makeKeystore(app.getCacheDir(), type, "store-pass", alias, "alias-pass");
        FragmentActivity activity = openImporter(keystore);
        TextView hint = activity.findViewById(R.id.text__keystore_importer_hint);
        TextInputLayout containerPassword = activity.findViewById(R.id.container__password);
        TextInputLayout containerAliasPassword = activity.findViewById(R.id.container__alias_password);
        Spinner aliases = activity.findViewById(R.id.spinner__aliases);

        // A wrong password loads no type: nothing to pick, Done stays off.
        ((EditText) activity.findViewById(R.id.edit__password)).setText("wrong-pass");
        Thread.sleep(300);
        waitFor(() -> containerPassword.getError() != null);
        assertEquals(app.getString(R.string.text__not_supported_or_invalid), hint.getText().toString());
        assertEquals(0, aliases.getCount());
        assertFalse(menuItem(activity, R.id.action__done).isEnabled());

        ((EditText) activity.findViewById(R.id.edit__password)).setText("store-pass");
        waitFor(() -> containerPassword.getError() == null && aliases.getCount() == 1);
        ((EditText) activity.findViewById(R.id.edit__alias_password)).setText("wrong-alias-pass");
        waitFor(() -> alias.equals(aliases.getSelectedItem()) && containerAliasPassword.getError() != null);
        assertFalse(menuItem(activity, R.id.action__done).isEnabled());

        ((EditText) activity.findViewById(R.id.edit__alias_password)).setText("alias-pass");
        waitFor(() -> containerAliasPassword.getError() == null);
        MenuItem done = menuItem(activity, R.id.action__done);
        assertTrue(done.isEnabled());
        String detected = hint.getText().toString();

        fragmentOf(activity, KeyStoreImporterFragment.class).onOptionsItemSelected(done);
        runStartedBatchOperations();
        assertTrue(activity.isFinishing());

        try (Cursor c = keystoreRows(alias)) {
            assertTrue(c.moveToFirst());
            String storedType = c.getString(c.getColumnIndex("type"));
            assertEquals(app.getString(R.string.fmt__detected_keystore_type, storedType), detected);
            File copy = new File(Uri.parse(c.getString(c.getColumnIndex("uri"))).getPath());
            assertEquals(app.getDir("user-keystores", 0), copy.getParentFile());
            assertEquals(keystore.getName(), copy.getName());
            assertArrayEquals(java.nio.file.Files.readAllBytes(keystore.toPath()), java.nio.file.Files.readAllBytes(copy.toPath()));
            assertEquals("store-pass", new String(SignedFilesProvider.KeystoreFiles.decryptPassword(app,
                    c.getString(c.getColumnIndex("encrypted_password")).toCharArray())));
            assertFalse("alias-pass".equals(c.getString(c.getColumnIndex("encrypted_alias_password"))));
            assertEquals("alias-pass", new String(SignedFilesProvider.KeystoreFiles.decryptPassword(app,
                    c.getString(c.getColumnIndex("encrypted_alias_password")).toCharArray())));
        }
    }

    @Test
    public void imports_a_pkcs12_keystore_with_its_passwords_encrypted() throws Exception {
        importKeystore("PKCS12");
    }

    @Test
    public void imports_a_jks_keystore_with_its_passwords_encrypted() throws Exception {
        importKeystore("JKS");
    }

    /** Returns what keytool prints as the SHA-256 fingerprint of the keystore's certificate. */
    static String keytoolSha256(File keystore, String password) throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-list", "-v", "-keystore", keystore.getPath(), "-storepass", password).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().startsWith("SHA256:")) return line.trim().substring("SHA256:".length()).trim();
            }
        }
        throw new AssertionError("keytool printed no SHA-256 fingerprint");
    }

    @Test
    public void details_of_the_default_keystore_show_keytools_sha256_fingerprint_and_toast_its_password() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(DialogActivity.class,
                DialogActivity.newIntentBuilder(app).build()).setup().get();
        // As the keystores tab opens it on a tap
        new KeyStoreDetailsFragment()
                .setKeyStoreId(SignedFilesProvider.KeystoreFiles.DEFAULT_ID)
                .setUseToolbarForTitle()
                .setTitle(R.string.text__keystore_deftails)
                .setPositiveButton(android.R.string.ok)
                .show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = fragmentOf(activity, KeyStoreDetailsFragment.class).getDialog();
        TextView sha256 = dialog.findViewById(R.id.text__sha256_fingerprint);
        waitFor(() -> sha256.getText().length() > 0);

        assertEquals(keytoolSha256(new File("src/main/res/raw/jks__debugging"), "debugging"), sha256.getText().toString().toUpperCase());
        assertEquals(app.getString(R.string.text__default), ((TextView) dialog.findViewById(R.id.text__name)).getText().toString());
        assertEquals("debugging", ((TextView) dialog.findViewById(R.id.text__alias)).getText().toString());

        dialog.findViewById(R.id.container__keystore_details).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("debugging", ShadowToast.getTextOfLatestToast());
    }

    /** A key that a CA certified: its details show the certificate's owner and, apart, its issuer. */
    @Test
    public void details_show_the_certificates_owner_apart_from_its_issuer() throws Throwable {
        File keystore = makeKeystore(app.getCacheDir(), "PKCS12", "store-pass", "ca-signed", "alias-pass", "CN=Test CA");
        KeyStoreImporterFragment.save(app, keystore.getName(), "p12", java.nio.file.Files.readAllBytes(keystore.toPath()), "PKCS12",
                "store-pass".toCharArray(), "ca-signed", "alias-pass".toCharArray(), 0L);
        runStartedBatchOperations();
        long id;
        try (Cursor c = keystoreRows("ca-signed")) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndex("_id"));
        }
        FragmentActivity activity = Robolectric.buildActivity(DialogActivity.class,
                DialogActivity.newIntentBuilder(app).build()).setup().get();
        new KeyStoreDetailsFragment().setKeyStoreId(id).show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = fragmentOf(activity, KeyStoreDetailsFragment.class).getDialog();
        TextView owner = dialog.findViewById(R.id.text__alias_owner);
        waitFor(() -> owner.getText().length() > 0);

        assertEquals("CN=Test PKCS12", owner.getText().toString());
        assertEquals("CN=Test CA", ((TextView) dialog.findViewById(R.id.text__alias_issuer)).getText().toString());
    }

    @Test
    public void makes_a_new_keystore_with_a_self_signed_certificate_that_loads_with_its_alias_and_passwords() throws Exception {
        Activities.start_new_activity_to_create_key_store(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        FragmentActivity activity = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
        KeyStoreCreatorFragment creator = fragmentOf(activity, KeyStoreCreatorFragment.class);
        String[][] fields = {
                {"edit__password", "store-pass"}, {"edit__password_verification", "store-pass"},
                {"edit__alias", "upload"}, {"edit__alias_password", "alias-pass"}, {"edit__alias_password_verification", "alias-pass"},
                {"edit__validity", "30"}, {"edit__name", "Jane Doe"}, {"edit__organization", "Example"}, {"edit__country_code", "de"}};
        for (String[] field : fields) {
            ((EditText) activity.findViewById(app.getResources().getIdentifier(field[0], "id", app.getPackageName()))).setText(field[1]);
        }
        // A short, unverified password is refused
        ((EditText) activity.findViewById(R.id.edit__alias_password_verification)).setText("alias-pas");
        creator.onOptionsItemSelected(menuItem(activity, R.id.action__done));
        assertEquals(app.getString(R.string.wrong),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.container__alias_password_verification)).getError()));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.edit__alias_password_verification)).setText("alias-pass");
        creator.onOptionsItemSelected(menuItem(activity, R.id.action__done));
        waitFor(activity::isFinishing);
        runStartedBatchOperations();

        try (Cursor c = keystoreRows("upload")) {
            assertTrue(c.moveToFirst());
            assertEquals("PKCS12", c.getString(c.getColumnIndex("type")));
            char[] password = SignedFilesProvider.KeystoreFiles.decryptPassword(app, c.getString(c.getColumnIndex("encrypted_password")).toCharArray());
            char[] aliasPassword = SignedFilesProvider.KeystoreFiles.decryptPassword(app, c.getString(c.getColumnIndex("encrypted_alias_password")).toCharArray());
            Uri uri = Uri.parse(c.getString(c.getColumnIndex("uri")));
            assertEquals(new File(app.getDir("user-keystores", 0), "upload.p12").getPath(), uri.getPath());
            KeyStore keyStore = KeyStore.getInstance(c.getString(c.getColumnIndex("type")));
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                keyStore.load(in, password);
            }
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("upload", new KeyStore.PasswordProtection(aliasPassword));
            X509Certificate certificate = (X509Certificate) entry.getCertificate();
            assertEquals("CN=Jane Doe,O=Example,C=DE", certificate.getSubjectX500Principal().getName());
            assertEquals(certificate.getSubjectX500Principal(), certificate.getIssuerX500Principal());
            certificate.verify(certificate.getPublicKey());
            assertEquals(certificate.getNotAfter().getTime(), c.getLong(c.getColumnIndex("alias_expiration_date")));
            assertTrue(certificate.getNotAfter().getTime() - System.currentTimeMillis() > 29L * 365 * 86_400_000L);
        }
    }

    @Test
    public void pepk_export_of_the_default_keystore_reports_the_encrypters_error() throws Exception {
        File output = new File(app.getCacheDir(), "default-apk-signer-keystore.encrypted");
        FragmentActivity activity = Robolectric.buildActivity(DialogActivity.class,
                DialogActivity.newIntentBuilder(app).build()).setup().get();
        AppBundleKeyExporter.show_as_dialog(activity.getSupportFragmentManager(), SignedFilesProvider.KeystoreFiles.DEFAULT_ID, Uri.fromFile(output));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof AppBundleKeyExporter));

        // AppBundle hands the encrypter no public key bytes, so no key is made and nothing is written.
        assertEquals(app.getString(R.string.msg__unknown_error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("APKS#201/7.4.4").stream()
                .anyMatch(log -> log.throwable instanceof java.security.spec.InvalidKeySpecException));
        assertEquals(0, output.length());
    }

    /** The menu that a row's menu button pops up: the items it offers. */
    static android.widget.ListView popupList() {
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        android.view.View content = popup.getContentView();
        return content instanceof android.widget.ListView ? (android.widget.ListView) content
                : (android.widget.ListView) ((android.view.ViewGroup) content).getChildAt(0);
    }

    static int positionOf(android.widget.ListView list, int itemId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) return i;
        }
        return -1;
    }

    /** The keystores tab lists the default keystore; its menu offers no delete, an imported one's does, and it deletes. */
    @Test
    public void keystores_tab_deletes_an_imported_keystore_but_never_the_default() throws Exception {
        importKeystore("PKCS12");
        File copy = new File(app.getDir("user-keystores", 0), "release-pkcs12.p12");
        assertTrue(copy.isFile());
        long importedId;
        try (Cursor c = keystoreRows("key-pkcs12")) {
            assertTrue(c.moveToFirst());
            importedId = c.getLong(c.getColumnIndex("_id"));
        }

        FragmentActivity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class,
                DialogWhenLargeActivity.newIntentBuilder(app).setFragment(KeystoreFilesFragment.class).build()).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(d.fad7.R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        waitFor(() -> rv.findViewHolderForItemId(SignedFilesProvider.KeystoreFiles.DEFAULT_ID) != null && rv.findViewHolderForItemId(importedId) != null);
        android.view.View defaultRow = rv.findViewHolderForItemId(SignedFilesProvider.KeystoreFiles.DEFAULT_ID).itemView;
        assertEquals(app.getString(R.string.text__default), ((TextView) defaultRow.findViewById(R.id.text__uri)).getText().toString());

        defaultRow.findViewById(R.id.image__menu).performClick();
        android.widget.ListView menu = popupList();
        assertTrue(positionOf(menu, R.id.cmd__copy_to) >= 0);
        assertEquals(-1, positionOf(menu, R.id.action__delete));

        rv.findViewHolderForItemId(importedId).itemView.findViewById(R.id.image__menu).performClick();
        menu = popupList();
        int delete = positionOf(menu, R.id.action__delete);
        assertTrue(delete >= 0);
        menu.performItemClick(menu.getAdapter().getView(delete, null, menu), delete, menu.getAdapter().getItemId(delete));
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg__delete_this_keystore), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedBatchOperations();

        assertFalse(copy.exists());
        try (Cursor c = keystoreRows("key-pkcs12")) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = keystoreRows("debugging")) {
            assertEquals(1, c.getCount());
        }
        waitFor(() -> rv.findViewHolderForItemId(importedId) == null && rv.findViewHolderForItemId(SignedFilesProvider.KeystoreFiles.DEFAULT_ID) != null);
    }

    /** Copy to: a document picker that the user cancels copies nothing and reports no error. */
    @Test
    public void cancelling_copy_to_reports_no_error() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class,
                DialogWhenLargeActivity.newIntentBuilder(app).setFragment(KeystoreFilesFragment.class).build()).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(d.fad7.R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        waitFor(() -> rv.findViewHolderForItemId(SignedFilesProvider.KeystoreFiles.DEFAULT_ID) != null);
        rv.findViewHolderForItemId(SignedFilesProvider.KeystoreFiles.DEFAULT_ID).itemView.findViewById(R.id.image__menu).performClick();
        android.widget.ListView menu = popupList();
        int copyTo = positionOf(menu, R.id.cmd__copy_to);
        menu.performItemClick(menu.getAdapter().getView(copyTo, null, menu), copyTo, menu.getAdapter().getItemId(copyTo));
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());

        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }
}
