/*
 * Runs a local TCP server on a port chosen by the system that streams raw resources or assets back
 * to socket clients. The constructor stores the settings and starts a Listener thread, which
 * accepts connections up to a concurrency limit and starts one ClientHandler per socket. Each
 * handler reads an encrypted, zero-terminated request and decrypts it with JrAE and this server's
 * random iv into a Uri. It maps the Uri through the supplied UriMatcher to a resource, then writes
 * that resource's bytes back, through a Cipher when DecrypterCipherProvider supplies one. When an
 * accept times out with no active clients, the server closes itself.
 */
package d.alvovik;

import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import d.jrae.JrAE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class ShareProviderServer extends ServerSocket {
    private static final String CLASSNAME = ShareProviderServer.class.getName();

    /**
     * Milliseconds the listener sleeps before checking again while the client count is at the
     * limit.
     */
    private static final int DELAY_TIME = 99;
    /**
     * Read timeout on each client socket while its request is read, so a silent client frees its
     * thread after 60 seconds.
     */
    private static final int CLIENT_WAITING_TIMEOUT = 60 * 1000;
    /**
     * Cap on the total bytes read for one request, counting the terminator.
     */
    private static final int MSG_LENGTH = 4096;

    private final Context context;
    private final UriMatcher uriMatcher;
    private final DecrypterCipherProvider decrypterCipherProvider;
    /**
     * Generated once per server and used for every request's JrAE.decrypt call.
     */
    private final byte[] iv;
    private final Listener listener;

    /**
     * Not final: the listener reads both limits again on each loop pass, so the setters take
     * effect on the next accept.
     */
    private int maxConcurrentThreads;
    private int maxIdleTime;

    public ShareProviderServer(final Context context, int maxConcurrentThreads, int maxIdleTime,
            final UriMatcher uriMatcher, final DecrypterCipherProvider decrypterCipherProvider)
            throws IOException, NoSuchAlgorithmException {
        // Port 0 lets the system pick a free port, which getLocalPort reports.
        super(0);

        this.context = context;
        this.uriMatcher = uriMatcher;
        this.decrypterCipherProvider = decrypterCipherProvider;
        this.iv = SecureRandom.getSeed(16);

        this.maxConcurrentThreads = maxConcurrentThreads;
        this.maxIdleTime = maxIdleTime;

        (this.listener = new Listener()).start();
    }

    @Override
    public void close() throws IOException {
        // Listener.interrupt closes every client socket first, and closing the server socket then
        // makes a blocked accept throw.
        listener.interrupt();

        super.close();
    }

    public Context getContext() {
        return context;
    }

    public byte[] getIv() {
        return iv;
    }

    public int getMaxConcurrentThreads() {
        return maxConcurrentThreads;
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public ShareProviderServer setMaxConcurrentThreads(int maxConcurrentThreads) {
        this.maxConcurrentThreads = maxConcurrentThreads;
        return this;
    }

    public ShareProviderServer setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
        return this;
    }

    public class Listener extends Thread {
        /**
         * Shared by the listener thread, which adds entries, and handler threads, which remove
         * themselves in onFinished.
         */
        private final List<ClientHandler> clients = Collections.synchronizedList(
                new ArrayList<ClientHandler>());

        private Listener() {
        }

        @Override
        public void interrupt() {
            // Iterating a synchronized list is not atomic, so the list's own lock is held to keep
            // handlers from removing entries mid-loop.
            synchronized (clients) {
                for (final ClientHandler client : clients) {
                    client.interrupt();
                }
            }

            super.interrupt();
        }

        @Override
        public void run() {
            while (!isInterrupted() && isBound()) {
                // At capacity the loop polls instead of accepting; a limit of zero or less means
                // no connection is ever accepted.
                if (clients.size() >= getMaxConcurrentThreads()) {
                    try {
                        Thread.sleep(DELAY_TIME);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();

                        // Catching InterruptedException clears the flag, so interrupt() sets it
                        // again and closes the clients, letting the loop condition end the thread.
                        interrupt();
                    }

                    continue;
                }

                try {
                    // The idle limit is the accept timeout; a value of 0 waits forever and
                    // disables the idle shutdown.
                    setSoTimeout(getMaxIdleTime());

                    // The anonymous subclass removes itself from the list when its run ends.
                    final ClientHandler clientHandler = new ClientHandler(accept()) {
                        @Override
                        public void onFinished(final ClientHandler clientHandler) {
                            clients.remove(clientHandler);
                        }
                    };

                    // Added before start so the handler's removal in onFinished can never run
                    // before its addition.
                    clients.add(clientHandler);

                    clientHandler.start();
                } catch (final InterruptedIOException e) {
                    // A SocketTimeoutException lands here; the server shuts down only when it has
                    // timed out and has no active clients.
                    if (!clients.isEmpty()) {
                        continue;
                    }

                    Log.v(CLASSNAME, "Reach max idle time, stopping server...");

                    try {
                        // This calls ShareProviderServer.close, which also interrupts this
                        // listener thread.
                        close();
                    } catch (final IOException e1) {
                        e1.printStackTrace();
                    }

                    break;
                } catch (final IOException e) {
                    // Other accept failures are logged and the loop checks its exit condition
                    // again.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Subclasses supply onFinished, which run calls from its finally block once the socket has
     * been closed.
     */
    public abstract class ClientHandler extends Thread {
        private final Socket client;

        public ClientHandler(final Socket client) {
            this.client = client;
        }

        private Uri decryptUri() {
            try {
                client.setSoTimeout(CLIENT_WAITING_TIMEOUT);

                final InputStream inputStream = client.getInputStream();
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                try {
                    final byte[] buffer = new byte[8192];
                    int bytesRead;
                    int totalBytesRead = 0;

                    // Reads until end of stream or until a read ends with a zero byte.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        // For example, 4095 payload bytes plus the terminator total 4096 and pass,
                        // while 4096 payload bytes plus the terminator exceed the cap. Only the
                        // last byte of each read is checked, so a zero inside a chunk stays in the
                        // data.
                        if ((totalBytesRead += bytesRead) <= MSG_LENGTH && !isInterrupted()) {
                            // Drop the trailing zero terminator
                            byteArrayOutputStream.write(buffer, 0,
                                    buffer[bytesRead - 1] == 0 ? bytesRead - 1 : bytesRead);

                            if (buffer[bytesRead - 1] == 0) {
                                break;
                            }
                            continue;
                        }
                        // An oversized request or an interrupted thread yields null, so nothing is
                        // sent back.
                        return null;
                    }
                } finally {
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                    // below.
                    byteArrayOutputStream.close();
                }

                try {
                    final byte[] encryptedMsg = byteArrayOutputStream.toByteArray();

                    // Decrypts with selector 1 and the server's iv, then turns the bytes into text
                    // with the default charset. Any failure in decryption or parsing is logged and
                    // gives null.
                    return Uri.parse(new String(JrAE.decrypt(getContext(), 1, getIv(),
                            encryptedMsg, null)));
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        private void handleUri(final Uri uri) {
            try {
                // Only codes 1 to 3 send data. Any other code, including UriMatcher.NO_MATCH,
                // sends nothing, and run then closes the socket.
                int match = uriMatcher.match(uri);
                switch (match) {
                    // resource id as last path segment
                    case 1: {
                        // For example, a path ending in "2131230720" opens raw resource
                        // 2131230720; a segment that is not a number throws NumberFormatException,
                        // which is logged.
                        int resId = Integer.parseInt(uri.getLastPathSegment());

                        sendDataAndCloseWhenDone(context.getResources().openRawResource(resId),
                                resId);

                        return;
                    }
                    // asset name or resource id as query parameter
                    case 2: {
                        // When both are present, res_asset takes precedence over res_id.
                        String type = ShareProviderUtils.getQueryParameter(uri, "res_asset");
                        if (!TextUtils.isEmpty(type)) {
                            sendDataAndCloseWhenDone(context.getAssets().open(type), type);

                            return;
                        }

                        String id = ShareProviderUtils.getQueryParameter(uri, "res_id");
                        if (!TextUtils.isEmpty(id)) {
                            int resId = Integer.parseInt(id);
                            sendDataAndCloseWhenDone(context.getResources().openRawResource(resId),
                                    resId);

                            return;
                        }

                        // With neither parameter set, nothing is sent.
                        break;
                    }
                    // asset name as last path segment
                    case 3: {
                        String type = uri.getLastPathSegment();
                        sendDataAndCloseWhenDone(context.getAssets().open(type), type);

                        return;
                    }
                }
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * The identifier's runtime type picks the provider overload: a boxed Integer for resource
         * ids, a String for asset names.
         */
        private void sendDataAndCloseWhenDone(InputStream resourceStream, final Object identifier)
                throws IOException {
            if (decrypterCipherProvider != null && identifier != null) {
                Cipher cipher = null;

                if (identifier instanceof Integer) {
                    cipher = decrypterCipherProvider.getDecrypterCipher((Integer) identifier);
                } else if (identifier instanceof String) {
                    cipher = decrypterCipherProvider.getDecrypterCipher((String) identifier);
                }

                // With no cipher, the resource bytes are sent unchanged.
                if (cipher != null) {
                    resourceStream = new CipherInputStream(resourceStream, cipher);
                }
            }

            try {
                final OutputStream outputStream = client.getOutputStream();

                try {
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    // Copying stops at end of stream, on interruption, or once the socket's output
                    // is shut down.
                    while ((bytesRead = resourceStream.read(buffer)) > 0 && !isInterrupted()
                            && !client.isOutputShutdown()) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.flush();
                } finally {
                    if (outputStream != null) {
                        // Closing a socket's output stream also closes the socket.
                        outputStream.close();
                    }
                }
            } finally {
                // Runs even if writing fails; closing a CipherInputStream also closes the stream
                // it wraps.
                resourceStream.close();
            }
        }

        @Override
        public void interrupt() {
            try {
                // Closing the socket unblocks socket reads or writes, which Thread.interrupt alone
                // does not do.
                client.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }

            super.interrupt();
        }

        @Override
        public void run() {
            try {
                final Uri uri = decryptUri();
                if (uri != null) {
                    handleUri(uri);
                }
            } finally {
                try {
                    client.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }

                // In finally so the listener's client count drops even when decryption or sending
                // throws.
                onFinished(this);
            }
        }

        public abstract void onFinished(ClientHandler clientHandler);
    }
}
