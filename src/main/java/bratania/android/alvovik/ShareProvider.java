package bratania.android.alvovik;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.crypto.Crypto;
import bratania.android.alvovik.utils.AlvovikSettings;
import bratania.android.alvovik.utils.MimeUtils;
import bratania.android.simpleprovider.ProviderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * <p>
 * Shares raw resources and assets through 3 Uri patterns:
 * <ul>
 * <li>id/#: a raw resource, by its id.</li>
 * <li>name/*: a raw resource or an asset, given by parameter {@code res_id} or {@code res_asset}.</li>
 * <li>assets/*: an asset, by its path.</li>
 * </ul>
 * If parameter {@code use_socket} is set, the content is served through {@link SocketServer SocketServer}.
 * </p>
 * 
 * @see UriUtils
 */
public class ShareProvider extends ContentProvider {

	/**
	 * Returns null if the resource cannot be opened. The resource id is passed to the cipher
	 * factory to pick a decryption cipher; a null cipher means plain data.
	 */
	private ParcelFileDescriptor openRawResourceDescriptor(int resourceId) {
		ParcelFileDescriptor result = null;
		try {
			InputStream in = getContext().getResources().openRawResource(resourceId);
			CipherFactory cipherFactory = getCipherFactory();
			if (cipherFactory != null) {
				Cipher cipher = cipherFactory.getResourceCipher(resourceId);
				if (cipher != null)
					in = new CipherInputStream(in, cipher);
			}
			result = streamToPipe(in);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @see #startSocketServer()
	 */
	@SuppressLint("InlinedApi")
	private ParcelFileDescriptor openSocketDescriptor(Uri uri) {
		ParcelFileDescriptor result = null;
		if (startSocketServer()) {
			// The Uri is encrypted with the server's current key. Step 1 is passed as given to
			// Crypto.encrypt.
			final byte[] payload = Crypto.encrypt(getContext(), 1, socketServer.getKey(), uri.toString().getBytes());
			// A one-element array lets the background task hand its socket back to the thread
			// waiting below.
			final Socket[] sockets = { null };
			AsyncTask<Void, Void, Socket> task = new AsyncTask<Void, Void, Socket>() {

				@Override
				protected Socket doInBackground(Void... params) {
					Socket socket = null;
					try {
						socket = new Socket(socketServer.getInetAddress(), socketServer.getLocalPort());
						socket.getOutputStream().write(payload);
						// A single 0 byte follows the encrypted Uri. The SocketServer reader must
						// expect this same framing.
						socket.getOutputStream().write(0);
						socket.getOutputStream().flush();
					} catch (IOException e) {
						e.printStackTrace();
						socket = null;
					}
					synchronized (sockets) {
						sockets[0] = socket;
					}
					return socket;
				}

				@Override
				protected void onCancelled() {
					// Closes the socket in either cancel path, so a socket opened after cancel()
					// is not kept.
					closeSocket(sockets[0]);
				}

				@Override
				protected void onCancelled(Socket result) {
					closeSocket(result);
				}

				@Override
				protected void onPostExecute(Socket result) {
					closeIfCancelled(result);
				}

				private void closeIfCancelled(Socket result) {
					if (isCancelled())
						closeSocket(result);
				}

				private void closeSocket(Socket socket) {
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
			};

			// From API 11 on, execute() runs tasks one at a time. The thread pool keeps one open
			// stream from waiting behind another.
			if (Build.VERSION.SDK_INT < 11) {
				task.execute();
			} else {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			/*
			 * Wait up to 1 second for the socket to connect.
			 */
			int t = 0;
			// Polls every 10 ms, at most 100 times, so it gives up after about 1000 ms and returns
			// null.
			while (readSocketSlot(sockets) == null && t < 1000) {
				try {
					Thread.sleep(10);
					t += 10;
				} catch (InterruptedException e) {
					// When interrupted, cancelling the task lets onCancelled close any socket it
					// has already opened.
					task.cancel(true);
					e.printStackTrace();
					return null;
				}
			}
			Socket socket = readSocketSlot(sockets);
			if (socket == null) {
				// Cancelling lets onCancelled close a socket that connects after the wait.
				task.cancel(true);
				return null;
			}

			result = ParcelFileDescriptor.fromSocket(socket);
		}
		return result;
	}

	private static Socket readSocketSlot(Socket[] sockets) {
		synchronized (sockets) {
			return sockets[0];
		}
	}

	/**
	 * Copies data from a source stream to destination pipe.
	 * 
	 * @param in
	 *            the input stream to read from
	 * @return a new pipe for the stream client
	 */
	@TargetApi(9)
	public static ParcelFileDescriptor streamToPipe(final InputStream in) throws IOException {
		// ParcelFileDescriptor.createPipe needs API 9, which is why openFile takes other routes
		// below that level.
		final ParcelFileDescriptor[] pfds = ParcelFileDescriptor.createPipe();
		OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfds[1]) {

			@Override
			public void close() throws IOException {
				// The source stream is closed first and a failure there is only logged.
				// super.close() still closes the write end, so the reader sees end of stream.
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				super.close();
			}

		};
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					byte[] buf = new byte[8192];
					int len;
					// Copying stops when read returns 0 or -1, or when the task is cancelled.
					while ((len = in.read(buf)) > 0 && !isCancelled())
						out.write(buf, 0, len);
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						// The write end is closed even after an error. This also closes `in`, so
						// the caller gives up ownership of the stream.
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

		};

		// Same executor choice as in openSocketDescriptor. Each pipe gets its own copy task.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Only the read end is returned. The write end belongs to the copy task.
		return pfds[0];
	}

	/**
	 * Same as openRawResourceDescriptor, but the cipher is picked by asset name.
	 */
	private ParcelFileDescriptor openAssetDescriptor(String name) {
		ParcelFileDescriptor result = null;
		try {
			InputStream in = getContext().getAssets().open(name);
			CipherFactory cipherFactory = getCipherFactory();
			if (cipherFactory != null) {
				Cipher cipher = cipherFactory.getNamedCipher(name);
				if (cipher != null)
					in = new CipherInputStream(in, cipher);
			}
			result = streamToPipe(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static final String TAG = ShareProvider.class.getName();

	/**
	 * Cipher factory.
	 */
	private CipherFactory cipherFactory;

	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private SocketServer socketServer = null;

	/**
	 * Locks on the provider, so concurrent calls create at most one server. Without INTERNET
	 * permission it always returns false.
	 */
	private boolean startSocketServer() {
		synchronized (ShareProvider.this) {
			if (!AlvovikSettings.hasPermission(getContext(), android.Manifest.permission.INTERNET)) {
				return false;
			} else if (socketServer == null || socketServer.isClosed()) {
				try {
					socketServer = new SocketServer(getContext(), AlvovikSettings.getSocketPort(getContext()),
							AlvovikSettings.getSocketBacklog(getContext()), getUriMatcher(), getCipherFactory()) {
						@Override
						public void close() throws IOException {
							synchronized (this) {
								// Clearing the field on close makes the next startSocketServer
								// call build a new server.
								socketServer = null;
								super.close();
							}
						}
					};
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return true;
			}
		}
	}

	protected void setCipherFactory(CipherFactory cipherFactory) {
		this.cipherFactory = cipherFactory;
	}

	/**
	 * Gets the UriMatcher used by this provider.
	 * 
	 * @return the UriMatcher used by this provider.
	 */
	protected UriMatcher getUriMatcher() {
		return uriMatcher;
	}

	/**
	 * Gets the {@link CipherFactory} used by this provider.
	 * 
	 * @return the {@link CipherFactory} used by this provider.
	 */
	protected CipherFactory getCipherFactory() {
		return cipherFactory;
	}

	/**
	 * This operation is not supported for media sharing.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] whereArgs) {
		return 0;
	}

	/**
	 * Gets MIME type of the given Uri. If parameter {@code mime} is missing,
	 * resource ids get {@code *}{@code /*}, names and assets get the type
	 * detected by {@link MimeUtils#getMimeType(Uri)}.
	 */
	@Override
	public String getType(Uri uri) {
		String result = null;
		switch (getUriMatcher().match(uri)) {
		case 1:
		case 2:
		case 3:
			// A non-empty "mime" parameter overrides detection for all three patterns. Unmatched
			// Uris get null.
			if (TextUtils.isEmpty(result = UriUtils.getParameter(uri, "mime"))) {
				switch (getUriMatcher().match(uri)) {
				case 1:
					result = "*/*";
					break;
				case 2:
				case 3:
					result = MimeUtils.getMimeType(uri);
					break;
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Registers the Uri patterns of this provider's authority.
	 */
	@Override
	public boolean onCreate() {
		String authority = ProviderUtils.getAuthority(getContext(), getClass());
		// Codes 1, 2 and 3 are the cases used by every switch in this class, so keep them in step.
		// "#" matches digits only, and "*" matches a single segment.
		uriMatcher.addURI(authority, "id" + "/#", 1);
		uriMatcher.addURI(authority, "name" + "/*", 2);
		uriMatcher.addURI(authority, "assets" + "/*", 3);
		return true;
	}

	/**
	 * Opens asset's content descriptor according to given Uri. Its input
	 * stream is decrypted if the {@link CipherFactory} gives a cipher.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(final Uri uri, String mode) throws FileNotFoundException {
		AssetFileDescriptor result = null;
		final ParcelFileDescriptor mPfd = openFile(uri, mode);
		try {
			if (mPfd == null)
				return null;

			long contentSize = getContentSize(uri);
			// A negative size means the Uri matched no pattern.
			if (contentSize < 0)
				return null;

			// The declared length comes from available() on a fresh stream, not from the file
			// descriptor.
			result = new AssetFileDescriptor(mPfd, 0, contentSize) {

				@Override
				public FileInputStream createInputStream() throws IOException {
					CipherFactory cipherFactory = getCipherFactory();
					final FileInputStream in_ = super.createInputStream();
					if (cipherFactory == null) {
						return in_;
					} else {
						// The cipher is picked by the Uri's last path segment, whatever the
						// pattern.
						final Cipher cipher = cipherFactory.getNamedCipher(uri.getLastPathSegment());
						if (cipher == null)
							return in_;
						final CipherInputStream in__ = new CipherInputStream(in_, cipher);
						return new FileInputStream(mPfd.getFileDescriptor()) {

							@Override
							public int available() throws IOException {
								return in__.available();
							};

							@Override
							public void close() throws IOException {
								super.close();
								in__.close();
							}

							@Override
							public int read() throws IOException {
								return in__.read();
							}

							@Override
							public int read(byte[] buffer) throws IOException {
								return in__.read(buffer);
							}

							@Override
							public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
								return in__.read(buffer, byteOffset, byteCount);
							}

							@Override
							public long skip(long byteCount) throws IOException {
								return in__.skip(byteCount);
							}
						};
					}
				}
			};
		} catch (IOException e) {
			e.printStackTrace();
			try {
				mPfd.close();
			} catch (IOException e1) {
				Log.e(TAG, e1.getMessage(), e1);
			}
			return null;
		}

		return result;
	}

	/**
	 * {@inheritDoc} If parameter {@code use_socket} is set, the content is
	 * served through {@link SocketServer SocketServer}. Otherwise:
	 * <ol>
	 * <li>If Android API ≥ 9, the content is copied into a pipe with
	 * {@link #streamToPipe(InputStream) streamToPipe}.</li>
	 * <li>If Android API &lt; 9, {@link SocketServer SocketServer} is used if
	 * parameter {@code compressed} is set; else the file descriptor is opened
	 * with {@link Resources#openRawResourceFd(int) openRawResourceFd(int)} /
	 * {@code AssetManager.openFd(String)}, falling back to
	 * {@link SocketServer SocketServer} on failure.</li>
	 * </ol>
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor result = null;
		// When "use_socket" is set, it takes priority over every other route.
		boolean usingSocket = UriUtils.getBooleanParameter(uri, "use_socket");
		switch (getUriMatcher().match(uri)) {
		case 1:
			if (usingSocket) {
				result = openSocketDescriptor(uri);
			} else {
				// A segment of digits that exceeds int range throws NumberFormatException.
				int resourceId = Integer.parseInt(uri.getLastPathSegment());
				if (Build.VERSION.SDK_INT >= 9) {
					result = openRawResourceDescriptor(resourceId);
				} else {
					// openRawResourceFd cannot open compressed resources, so "compressed" goes
					// straight to the socket. A failed open also falls back to it.
					if (UriUtils.getBooleanParameter(uri, "compressed")) {
						result = openSocketDescriptor(uri);
					} else {
						try {
							AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(resourceId);
							result = afd.getParcelFileDescriptor();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							result = openSocketDescriptor(uri);
						}
					}
				}
			}
			break;
		case 2:
			if (usingSocket) {
				result = openSocketDescriptor(uri);
			} else {
				// A non-empty "res_asset" wins over "res_id". A missing "res_id" makes parseInt
				// throw NumberFormatException.
				String resourceAssetName = UriUtils.getParameter(uri, "res_asset");
				if (TextUtils.isEmpty(resourceAssetName)) {
					int resourceId = Integer.parseInt(UriUtils.getParameter(uri, "res_id"));
					if (Build.VERSION.SDK_INT >= 9) {
						result = openRawResourceDescriptor(resourceId);
					} else {
						if (UriUtils.getBooleanParameter(uri, "compressed")) {
							result = openSocketDescriptor(uri);
						} else {
							try {
								AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(resourceId);
								result = afd.getParcelFileDescriptor();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								result = openSocketDescriptor(uri);
							}
						}
					}
				} else {
					if (Build.VERSION.SDK_INT >= 9) {
						result = openAssetDescriptor(resourceAssetName);
					} else {
						if (UriUtils.getBooleanParameter(uri, "compressed")) {
							result = openSocketDescriptor(uri);
						} else {
							try {
								// AssetManager.openFd also fails on compressed assets and throws
								// IOException, so both failures fall back to the socket.
								AssetFileDescriptor afd = getContext().getAssets().openFd(resourceAssetName);
								result = afd.getParcelFileDescriptor();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								result = openSocketDescriptor(uri);
							} catch (IOException e) {
								e.printStackTrace();
								result = openSocketDescriptor(uri);
							}
						}
					}
				}
			}
			break;
		case 3:
			if (usingSocket) {
				result = openSocketDescriptor(uri);
			} else {
				String name = uri.getLastPathSegment();
				if (Build.VERSION.SDK_INT >= 9) {
					result = openAssetDescriptor(name);
				} else {
					if (UriUtils.getBooleanParameter(uri, "compressed")) {
						result = openSocketDescriptor(uri);
					} else {
						try {
							AssetFileDescriptor afd = getContext().getAssets().openFd(name);
							result = afd.getParcelFileDescriptor();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							result = openSocketDescriptor(uri);
						} catch (IOException e) {
							e.printStackTrace();
							result = openSocketDescriptor(uri);
						}
					}
				}
			}
			break;
		}
		return result;
	}

	/**
	 * A static array of default projection. These are built from OpenableColumns.
	 */
	private static final String[] DEFAULT_PROJECTION = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, };

	/**
	 * A static array of projection which support media file.
	 */
	private static final String[] MEDIA_PROJECTION = new String[] { MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, };

	/**
	 * Queries this content provider. If {@code projection} is {@code null}, a
	 * default one is chosen by the MIME type of the Uri. These columns are
	 * provided:
	 * <ul>
	 * <li>{@code android.provider.OpenableColumns.DISPLAY_NAME}: parameter
	 * {@code content} for resource ids, the last path segment for names, the
	 * file name for assets.</li>
	 * <li>{@code android.provider.OpenableColumns.SIZE}: the content's size,
	 * or {@code null} if it can't be read.</li>
	 * <li>{@code android.provider.MediaStore.MediaColumns.DATA}: the given
	 * {@code Uri}.</li>
	 * <li>{@code android.provider.MediaStore.MediaColumns.MIME_TYPE}: the
	 * type from {@link #getType(Uri)}.</li>
	 * </ul>
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		projection = resolveProjection(uri, projection);
		MatrixCursor result = new MatrixCursor(projection);
		String[] availableColumns = result.getColumnNames();
		// The cursor always has exactly one row.
		MatrixCursor.RowBuilder rowBuilder = result.newRow();
		for (String column : availableColumns) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				switch (getUriMatcher().match(uri)) {
				case 1:
					rowBuilder.add(UriUtils.getParameter(uri, "content"));
					break;
				case 2:
					rowBuilder.add(uri.getLastPathSegment());
					break;
				case 3:
					rowBuilder.add(new File(uri.getLastPathSegment()).getName());
					break;
				default:
					// Asking for DISPLAY_NAME on an unmatched Uri makes the whole query return
					// null.
					return null;
				}
			} else if (OpenableColumns.SIZE.equals(column)) {
				try {
					rowBuilder.add(getContentSize(uri));
				} catch (IOException e) {
					// A size that cannot be read is stored as null rather than failing the query.
					rowBuilder.add(null);
				}
			} else if (MediaStore.MediaColumns.DATA.equals(column)) {
				rowBuilder.add(uri);
			} else if (MediaStore.MediaColumns.MIME_TYPE.equals(column)) {
				rowBuilder.add(getType(uri));
			}
		}
		return result;
	}

	/**
	 * A caller's projection is always used as given. Only a null projection is replaced, with the
	 * media columns for audio, image and video types.
	 */
	private String[] resolveProjection(Uri uri, String[] projection) {
		String mimeType = getType(uri);
		if (TextUtils.isEmpty(mimeType)) {
			return (projection == null) ? DEFAULT_PROJECTION : projection;
		}
		// Audio, image and video types get the media projection.
		else if (mimeType.startsWith("audio/") || mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
			return (projection == null) ? MEDIA_PROJECTION : projection;
		}
		// For other mime type, OPENABLE projection will be the suitable one
		else {
			return (projection == null) ? DEFAULT_PROJECTION : projection;
		}
	}

	/**
	 * Gets raw resource's size, using {@link Resources#openRawResource(int)
	 * Resources.openRawResource(int)}, then
	 * {@link InputStream#available() available()}.
	 */
	private long getRawResourceSize(int resourceId) throws IOException {
		// available() is taken as the full size. The stream is closed even if that call throws.
		InputStream in = getContext().getResources().openRawResource(resourceId);
		try {
			return in.available();
		} finally {
			in.close();
		}
	}

	/**
	 * Returns -1 for a Uri that matches no pattern. Parse errors surface as NumberFormatException.
	 */
	private long getContentSize(Uri uri) throws IOException {
		switch (getUriMatcher().match(uri)) {
		case 1:
			return getRawResourceSize(Integer.parseInt(uri.getLastPathSegment()));
		case 2:
			String resourceAssetName = UriUtils.getParameter(uri, "res_asset");
			if (TextUtils.isEmpty(resourceAssetName))
				return getRawResourceSize(Integer.parseInt(UriUtils.getParameter(uri, "res_id")));
			else
				return getAssetSize(resourceAssetName);
		case 3:
			return getAssetSize(uri.getLastPathSegment());
		default:
			return -1;
		}
	}

	private long getAssetSize(String name) throws IOException {
		InputStream in = getContext().getAssets().open(name);
		try {
			return in.available();
		} finally {
			in.close();
		}
	}

	/**
	 * This operation is not supported for media sharing.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * This operation is not supported for media sharing.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] whereArgs) {
		return 0;
	}
}
