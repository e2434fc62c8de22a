package app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.providers.SignedFilesProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.keysender.KeySender;

/** Key Sender: the import page receives a keystore from the Key Sender stand-in; the setup page shares the jar. */
@RunWith(RobolectricTestRunner.class)
public class FragmentKeySenderTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    KeySender sender;
    X509Certificate certificate;

    @After
    public void stop() {
        if (sender != null) sender.close();
    }

    File makeP12(String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Key Sender test");
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86_400_000L * 365), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("upload", keyPair.getPrivate(), password.toCharArray(), new Certificate[] {certificate});
        File file = temp.newFile("upload.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
        return file;
    }

    /** Opens Key Sender as the keystores tab's import dialog does with its negative button. */
    FragmentActivity openKeySender() {
        Intent intent = DialogWhenLargeActivity.newIntentBuilder(app)
                .setHomeAsUp()
                .setLayoutId(R.layout.activity__key_sender)
                .addFragment(FragmentKeySender.class, R.id.fragment__key_sender)
                .addFragment(AdFragment.class, R.id.fragment__ad)
                .setTitle(R.string.cmd__import_using_key_sender)
                .build();
        FragmentActivity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static <T extends Fragment> T fragmentOf(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            // The pager's pages are children of FragmentKeySender.
            for (Fragment page : f.getChildFragmentManager().getFragments()) if (cls.isInstance(page)) return cls.cast(page);
        }
        throw new AssertionError("no " + cls);
    }

    /** Types the address and the password and taps Connect; returns the page's messages once the connection has ended. */
    List<String> connect(FragmentActivity activity, String address, String password) throws Exception {
        FragmentKeySenderImport page = fragmentOf(activity, FragmentKeySenderImport.class);
        View view = page.getView();
        ((EditText) view.findViewById(R.id.edit__server_address)).setText(address);
        ((EditText) view.findViewById(R.id.edit__password)).setText(password);
        View connect = view.findViewById(R.id.cmd__connect);
        assertTrue(connect.isEnabled());
        connect.performClick();
        // the inputs come back once the connection has ended and every message has reached the list
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            messages = messagesOf(page);
            String last = messages.isEmpty() ? "" : messages.get(messages.size() - 1);
            if (view.findViewById(R.id.edit__password).isEnabled() && connect.isEnabled() && !last.equals(app.getString(R.string.text__connecting))
                    && !last.startsWith("Successfully") && !last.startsWith("Importing")) return messages;
        }
        throw new AssertionError("timed out: " + messages);
    }

    static List<String> messagesOf(FragmentKeySenderImport page) {
        RecyclerView list = page.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text__content)).getText().toString());
        return texts;
    }

    /** Runs the batch operations handed to CPOExecutor, as the service would. */
    void runStartedBatchOperations() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (CPOExecutor.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(CPOExecutor.class, intent).create().handleIntent();
            }
        }
    }

    File[] userKeystores() {
        return app.getDir("user-keystores", Context.MODE_PRIVATE).listFiles();
    }

    @Test
    public void import_page_saves_the_keystore_that_key_sender_sends() throws Exception {
        File p12 = makeP12("s3cret-pass");
        sender = new KeySender(p12, "s3cret-pass", 0).start();
        FragmentActivity activity = openKeySender();

        List<String> messages = connect(activity, "127.0.0.1:" + sender.port(), "s3cret-pass");
        assertEquals("DONE", messages.get(messages.size() - 1));
        assertTrue(messages.toString(), messages.get(1).startsWith("Successfully received key `upload.p12`, "));

        // the copy in the app's storage, and the row that the keystores tab lists
        File saved = new File(app.getDir("user-keystores", Context.MODE_PRIVATE), "upload.p12");
        assertArrayEquals(Files.readAllBytes(p12.toPath()), Files.readAllBytes(saved.toPath()));
        runStartedBatchOperations();
        try (Cursor c = app.getContentResolver().query(
                SimpleContract.getContentUri(app, SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class),
                new String[] {"uri", "type", "alias", "alias_expiration_date", "encrypted_password"}, "alias = ?", new String[] {"upload"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Uri.fromFile(saved).toString(), c.getString(0));
            assertEquals("PKCS12", c.getString(1));
            assertEquals(certificate.getNotAfter().getTime(), c.getLong(3));
            assertFalse(c.getString(4).contains("s3cret-pass"));
        }
    }

    @Test
    public void wrong_password_gets_no_answer_and_saves_nothing() throws Exception {
        sender = new KeySender(makeP12("s3cret-pass"), "s3cret-pass", 0).start();
        FragmentActivity activity = openKeySender();

        List<String> messages = connect(activity, "127.0.0.1:" + sender.port(), "wrong-pass");
        // Key Sender closes the connection: the app reads an end of stream, an error without a message
        assertEquals(app.getString(R.string.msg__unknown_error_try_again), messages.get(messages.size() - 1));
        assertFalse(messages.contains("DONE"));
        File[] saved = userKeystores();
        assertTrue(saved == null || saved.length == 0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void address_with_no_listener_gives_the_connection_error() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        FragmentActivity activity = openKeySender();

        List<String> messages = connect(activity, "127.0.0.1:" + port, "s3cret-pass");
        assertEquals("Connection refused", messages.get(messages.size() - 1));
    }

    @Test
    public void address_that_is_not_ip_and_port_disables_connect() {
        FragmentActivity activity = openKeySender();
        View view = fragmentOf(activity, FragmentKeySenderImport.class).getView();
        ((EditText) view.findViewById(R.id.edit__password)).setText("s3cret-pass");
        ((EditText) view.findViewById(R.id.edit__server_address)).setText("localhost:8080");

        assertEquals(app.getString(R.string.text__invalid_server_address), ((TextInputLayout) view.findViewById(R.id.container__server_address)).getError());
        assertFalse(view.findViewById(R.id.cmd__connect).isEnabled());
    }

    @Test
    public void how_to_page_shares_the_bundled_key_sender_jar() throws Exception {
        FragmentActivity activity = openKeySender();
        View root = fragmentOf(activity, FragmentKeySender.class).getView();
        ViewPager pager = root.findViewById(R.id.pager);
        BottomNavigationView commands = root.findViewById(R.id.container__bottom_cmds);
        commands.setSelectedItemId(R.id.cmd__how_to);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        RecyclerView list = fragmentOf(activity, FragmentKeySenderSetup.class).getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        Button share = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.button);
            if (button != null) share = (Button) button;
        }
        share.performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/java-archive", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] jar = Files.readAllBytes(Paths.get("src/main/assets/key-sender-for-apk-signer-6.x.jar"));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(jar, in.readAllBytes());
        }
        // a reader that opens a plain file descriptor gets the same bytes, not the whole package
        // (Robolectric's pipe is a file: its writer runs at once, so the reader sees all it writes)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(uri);
             InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(client.openFile(uri, "r"))) {
            assertArrayEquals(jar, in.readAllBytes());
        }

        // paging back selects the import command
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.cmd__import, commands.getSelectedItemId());
    }
}
