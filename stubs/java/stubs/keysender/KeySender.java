// Stand-in for Key Sender, the desktop program of the app's maker that sends a keystore to the app's
// Key Sender import page (app.fragments.FragmentKeySenderImport); that program cannot be had. It is
// written from the app's side of the exchange: it listens on a loopback port, reads the app's command
// from a stream that rw.Rw decrypts with the password, and answers it, encrypted the same way, in the
// order that FragmentKeySenderImport.ConnectThread.read_response reads: the command echoed, true (a key
// is available), the file name, the keystore password, the alias, the alias password, the alias's
// expiry (ms), the size and the bytes of the PKCS12 file. It takes the PKCS12 file and its password
// from its command line; that password is also the one the app's user types. A request that it cannot
// read with its password gets no answer. Started from the command line (README, "Key Sender") or by
// the tests.
package stubs.keysender;

import rw.Rw;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

public final class KeySender implements Closeable {
    /** FragmentKeySenderImport.ConnectThread.CMD_GET_KEY */
    static final String CMD_GET_KEY = "d1b8ad63-5626a9ac-060c64cd-613146f7.CMD_GET_KEY";

    private final String file_name;
    private final String password;
    private final byte[] data;
    private final String alias;
    private final long alias_expiration_date;
    private final ServerSocket listener;

    public KeySender(final File p12, final String password, final int port) throws Exception {
        this.file_name = p12.getName();
        this.password = password;
        this.data = Files.readAllBytes(p12.toPath());
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(data), password.toCharArray());
        String alias = null;
        for (final String a : Collections.list(ks.aliases())) if (ks.isKeyEntry(a)) { alias = a; break; }
        if (alias == null) throw new IllegalArgumentException("No key in " + p12);
        this.alias = alias;
        this.alias_expiration_date = ((X509Certificate) ks.getCertificate(alias)).getNotAfter().getTime();
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return listener.getLocalPort();
    }

    public KeySender start() {
        final Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                final Socket socket;
                try { socket = listener.accept(); } catch (final Exception e) { break; }
                try (Socket s = socket) {
                    serve(s);
                } catch (final Throwable e) {
                    System.err.println("[key-sender] connection failed: " + e);
                }
            }
        }, "key-sender");
        t.setDaemon(true);
        t.start();
        return this;
    }

    private void serve(final Socket socket) throws Throwable {
        final byte[] pass = password.getBytes(StandardCharsets.UTF_8);
        final DataInputStream in = new DataInputStream(Rw.make_decrypting_input_stream(socket.getInputStream(), pass, pass));
        final byte[] cmd = CMD_GET_KEY.getBytes(StandardCharsets.UTF_8);
        final int length = in.readUnsignedShort();
        if (length != cmd.length) {
            System.out.println("[key-sender] unknown request (another password?): no answer");
            return;
        }
        // The app flushes its cipher stream and then waits for the answer without closing it: the last,
        // partial 16-byte block of its AES/CFB128 cipher stays in the cipher, so only the whole blocks
        // of its command arrive.
        final byte[] got = new byte[(2 + length) / 16 * 16 - 2];
        in.readFully(got);
        if (!Arrays.equals(got, Arrays.copyOf(cmd, got.length))) {
            System.out.println("[key-sender] unknown request (another password?): no answer");
            return;
        }
        final DataOutputStream out = new DataOutputStream(Rw.make_encrypting_output_stream(socket.getOutputStream(), pass, pass));
        out.writeUTF(CMD_GET_KEY);
        out.writeBoolean(true);
        out.writeUTF(file_name);
        out.writeUTF(password);
        out.writeUTF(alias);
        out.writeUTF(password);
        out.writeLong(alias_expiration_date);
        out.writeInt(data.length);
        out.write(data);
        out.close();
        System.out.println("[key-sender] sent " + file_name + " (" + data.length + " bytes, alias " + alias + ")");
    }

    @Override
    public void close() {
        try { listener.close(); } catch (final Exception e) { /* closed */ }
    }

    /** Arguments: PKCS12 file, its password, [port (0: any free one)]. */
    public static void main(final String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: KeySender <file.p12> <password> [port]");
            System.exit(2);
        }
        final KeySender sender = new KeySender(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("[key-sender] listening on 127.0.0.1:" + sender.port());
        sender.start();
        Thread.currentThread().join();
    }
}
