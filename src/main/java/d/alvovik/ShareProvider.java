/*
 * Serves the app's raw resources and assets to other apps as readable streams behind content URIs
 * of three shapes: a numeric resource id, a name whose query picks a resource id or asset, and an
 * asset path. openFile dispatches on the matched URI. It either returns a pipe fed by a background
 * copy, decrypted when the DecrypterCipherProvider supplies a Cipher, or, when use_socket is set,
 * a socket to a ShareProviderServer that receives the encrypted URI. getType, query and
 * openAssetFile reuse the same matcher and size lookup to describe that content. The matcher is
 * filled in onCreate, so every lookup depends on that having run.
 */
package d.alvovik;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.os.ParcelFileDescriptor.AutoCloseOutputStream;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import d.alvovik.utils.AlvovikSettings;
import d.alvovik.utils.MimeTypes;
import d.jrae.JrAE;
import d.sp.SimpleProvider;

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

public class ShareProvider extends ContentProvider {

	public static final int URI_CONTENT_ITEM_ID = 1;
	public static final int URI_CONTENT_ITEM_NAME = 2;
	public static final int URI_CONTENT_ITEM_ASSET = 3;

	/**
	 * Stays null until setDecrypterCipherProvider is called; null means streams are served as
	 * stored. It is also handed to the server when one is built.
	 */
	private DecrypterCipherProvider decrypterCipherProvider;
	/**
	 * Built lazily inside checkShareProviderServer under the provider's lock, and set back to null
	 * by the server's own close override.
	 */
	private ShareProviderServer shareProviderServer;
	/**
	 * Holds no patterns until onCreate registers them, so earlier matches return NO_MATCH.
	 */
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Opens the raw resource and wraps it in a CipherInputStream when the provider has a cipher
	 * for this id, then hands it to the pipe copier. An IOException is printed and turned into
	 * null.
	 */
	private ParcelFileDescriptor api9CreateParcelFileDescriptor(int resId) {
		try {
			InputStream is = getContext().getResources().openRawResource(resId);
			final DecrypterCipherProvider decrypterCipherProvider = getDecrypterCipherProvider();
			if (decrypterCipherProvider != null) {
				final Cipher decrypterCipher = decrypterCipherProvider.getDecrypterCipher(resId);
				if (decrypterCipher != null) {
					is = new CipherInputStream(is, decrypterCipher);
				}
			}

			return api9CreateStreamTransfer(is);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as the resource-id variant but keyed by asset path; a missing asset makes
	 * AssetManager.open throw IOException, so this returns null and openFile turns that into
	 * FileNotFoundException.
	 */
	private ParcelFileDescriptor api9CreateParcelFileDescriptor(String assetName) {
		try {
			InputStream is = getContext().getAssets().open(assetName);
			final DecrypterCipherProvider decrypterCipherProvider = getDecrypterCipherProvider();
			if (decrypterCipherProvider != null) {
				final Cipher decrypterCipher = decrypterCipherProvider.getDecrypterCipher(assetName);
				if (decrypterCipher != null) {
					is = new CipherInputStream(is, decrypterCipher);
				}
			}

			return api9CreateStreamTransfer(is);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the input stream into a pipe on a background thread and returns the read end.
	 */
	@TargetApi(9)
	public static ParcelFileDescriptor api9CreateStreamTransfer(final InputStream is) throws IOException {

		// pipe[0] is the read end given to the caller; pipe[1] is the write end the background
		// copy fills.
		final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		// Closing the write end also closes the source stream, so the copy's finally block
		// releases both; a failure closing the source is only logged and the pipe end is still
		// closed.
		final OutputStream os = new AutoCloseOutputStream(pipe[1]) {
			@Override
			public void close() throws IOException {
				try {
					is.close();
				} catch (final IOException e) {
					Log.e(CLASSNAME, e.getMessage(), e);
				}
				super.close();
			}
		};

		// The copy runs on the thread pool so the caller gets the read end at once; the reader
		// sees end of stream once os is closed in finally.
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(final Void... params) {
				try {
					final byte[] buffer = new byte[8192];
					int read;
					// The loop ends on -1, on a zero-length read, or when the task is cancelled.
					while ((read = is.read(buffer)) > 0 && !isCancelled()) {
						os.write(buffer, 0, read);
					}
					os.flush();
				} catch (final IOException e) {
					e.printStackTrace();
				} finally {
					try {
						os.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return pipe[0];

	}

	private boolean checkShareProviderServer() {
		synchronized (this) {

			// Without the INTERNET permission no server is created and the socket path yields
			// null.
			if (!AlvovikSettings.hasPermissions(getContext(), Manifest.permission.INTERNET)) {
				return false;
			}

			// A closed or absent server is replaced, so one failed or closed instance never blocks
			// later requests.
			if (shareProviderServer == null || shareProviderServer.isClosed()) {
				try {
					shareProviderServer = new ShareProviderServer(getContext(), AlvovikSettings.getServerMaxConcurrentThreads(getContext()),
							AlvovikSettings.getServerMaxIdleTime(getContext()), getUriMatcher(), getDecrypterCipherProvider()) {
						@Override
						public synchronized void close() throws IOException {
							// Clearing the outer field makes the next checkShareProviderServer
							// call build a fresh server.
							ShareProvider.this.shareProviderServer = null;
							super.close();
						}
					};
				} catch (final IOException e) {
					e.printStackTrace();
					return false;
				} catch (final NoSuchAlgorithmException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	public DecrypterCipherProvider getDecrypterCipherProvider() {
		return decrypterCipherProvider;
	}

	/**
	 * The size is whatever available() reports on a freshly opened stream, and openAssetFile uses
	 * it as the full length.
	 */
	private long getResourceSize(final int resId) throws IOException {
		final InputStream is = getContext().getResources().openRawResource(resId);
		try {
			return is.available();
		} finally {
			is.close();
		}
	}

	private long getResourceSize(final String assetName) throws IOException {
		final InputStream is = getContext().getAssets().open(assetName);
		try {
			return is.available();
		} finally {
			is.close();
		}
	}

	/**
	 * Picks the source the same way openFile does. For example name/pic.png?res_asset=img/a.png
	 * sizes the asset img/a.png, while an empty res_asset falls back to parsing res_id. Unmatched
	 * URIs give -1.
	 */
	private long getResourceSize(final Uri uri) throws IOException {
		final int match = getUriMatcher().match(uri);

		switch (match) {
		case URI_CONTENT_ITEM_ID:
			return getResourceSize(Integer.parseInt(uri.getLastPathSegment()));
		case URI_CONTENT_ITEM_NAME: {
			final String asset = ShareProviderUtils.getQueryParameter(uri, "res_asset");
			if (TextUtils.isEmpty(asset)) {
				return getResourceSize(Integer.parseInt(ShareProviderUtils.getQueryParameter(uri, "res_id")));
			} else {
				return getResourceSize(asset);
			}
		}
		case URI_CONTENT_ITEM_ASSET:
			return getResourceSize(uri.getLastPathSegment());
		default:
			return -1L;
		}

	}

	@Override
	public String getType(final Uri uri) {
		final int match = getUriMatcher().match(uri);
		switch (match) {
		case URI_CONTENT_ITEM_ID:
		case URI_CONTENT_ITEM_NAME:
		case URI_CONTENT_ITEM_ASSET: {
			String mime = ShareProviderUtils.getQueryParameter(uri, "mime");
			if (TextUtils.isEmpty(mime)) {
				if (match == URI_CONTENT_ITEM_ID) {
					mime = "*/*";
				} else {
					mime = MimeTypes.get(uri);
				}
			}
			return mime;
		}
		default:
			return null;
		}
	}

	public UriMatcher getUriMatcher() {
		return uriMatcher;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// In these patterns # matches one all-digit segment and * matches any single segment, so
		// nested paths such as assets/a/b do not match.
		final String authorities = SimpleProvider.getAuthorities(getContext(), getClass());
		uriMatcher.addURI(authorities, "id/#", URI_CONTENT_ITEM_ID);
		uriMatcher.addURI(authorities, "name/*", URI_CONTENT_ITEM_NAME);
		uriMatcher.addURI(authorities, "assets/*", URI_CONTENT_ITEM_ASSET);
		return true;
	}

	/**
	 * Pairs the stream from openFile with the length from getResourceSize, starting at offset 0.
	 * It returns null when openFile gives null, the size is negative, or sizing throws
	 * IOException.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
		final ParcelFileDescriptor pfd = openFile(uri, mode);
		if (pfd == null) {
			return null;
		}
		try {

			final long size = getResourceSize(uri);

			if (size < 0) {
				return null;
			}
			return new AssetFileDescriptor(pfd, 0, size) {

				@Override
				public FileInputStream createInputStream() throws IOException {
					// The cipher is looked up by the URI's last path segment. With a cipher, the
					// result is a FileInputStream on the same descriptor whose reads, skip and
					// available all go through the CipherInputStream, and close shuts both.
					final DecrypterCipherProvider decrypterCipherProvider = getDecrypterCipherProvider();

					final FileInputStream fis = super.createInputStream();
					if (decrypterCipherProvider != null) {
						final Cipher decrypterCipher = decrypterCipherProvider.getDecrypterCipher(uri.getLastPathSegment());
						if (decrypterCipher != null) {
							final CipherInputStream cis = new CipherInputStream(fis, decrypterCipher);
							return new FileInputStream(pfd.getFileDescriptor()) {

								@Override
								public int available() throws IOException {
									return cis.available();
								}

								@Override
								public void close() throws IOException {
									super.close();
									cis.close();
								}

								@Override
								public int read() throws IOException {
									return cis.read();
								}

								@Override
								public long skip(final long byteCount) throws IOException {
									return cis.skip(byteCount);
								}

								@Override
								public int read(final byte[] buffer) throws IOException {

									return cis.read(buffer);
								}

								@Override
								public int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
									return cis.read(buffer, byteOffset, byteCount);
								}

							};
						}
					}
					return fis;
				}

			};
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		// use_socket is read before matching, and every matched shape then diverts to the server
		// instead of a local pipe.
		final boolean useSocket = ShareProviderUtils.getBooleanQueryParameter(uri, "use_socket");
		final int match = getUriMatcher().match(uri);
		switch (match) {
		case URI_CONTENT_ITEM_ID:
			if (useSocket) {
				return sendToShareProviderServer(uri);
			}
			return api9CreateParcelFileDescriptor(Integer.parseInt(uri.getLastPathSegment()));

		case URI_CONTENT_ITEM_NAME:
			if (useSocket) {
				return sendToShareProviderServer(uri);
			}
			// A non-empty res_asset selects an asset; otherwise res_id is parsed as a raw resource
			// id.
			final String asset = ShareProviderUtils.getQueryParameter(uri, "res_asset");
			if (TextUtils.isEmpty(asset)) {
				return api9CreateParcelFileDescriptor(Integer.parseInt(ShareProviderUtils.getQueryParameter(uri, "res_id")));
			} else {
				final ParcelFileDescriptor pfd = api9CreateParcelFileDescriptor(asset);
				// Only the asset paths turn a null descriptor into FileNotFoundException; the
				// raw-id paths return null as is.
				if (pfd == null) {
					throw new FileNotFoundException(asset);
				}
				return pfd;
			}
		case URI_CONTENT_ITEM_ASSET:
			if (useSocket) {
				return sendToShareProviderServer(uri);
			}
			final ParcelFileDescriptor assetPfd = api9CreateParcelFileDescriptor(uri.getLastPathSegment());
			if (assetPfd == null) {
				throw new FileNotFoundException(uri.getLastPathSegment());
			}
			return assetPfd;

		default:
			return null;
		}

	}

	@SuppressLint("InlinedApi")
	private ParcelFileDescriptor sendToShareProviderServer(final Uri uri) {
		if (!checkShareProviderServer()) {
			return null;
		}
		final ShareProviderServer server = shareProviderServer;
		if (server == null) {
			return null;
		}
		final byte[] encryptedUri = JrAE.encrypt(getContext(), 1, server.getIv(), uri.toString().getBytes());
		// A one-element array lets the anonymous task hand the connected socket back to the
		// waiting thread.
		final Socket[] socket = { null };
		final AsyncTask<Void, Void, Socket> task = new AsyncTask<Void, Void, Socket>() {

			@Override
			public Socket doInBackground(final Void... params) {
				try {
					final Socket s = new Socket(server.getInetAddress(), server.getLocalPort());
					s.getOutputStream().write(encryptedUri);
					s.getOutputStream().write(0);
					s.getOutputStream().flush();
					socket[0] = s;
				} catch (final IOException e) {
					e.printStackTrace();
					socket[0] = null;
				}
				return socket[0];
			}

			@Override
			public void onCancelled(final Socket s) {
				if (s != null) {
					try {
						s.close();
					} catch (final IOException e) {
						Log.e(CLASSNAME, e.getMessage(), e);
					}
				}
			}

			@Override
			public void onPostExecute(final Socket result) {
				// A socket that finished connecting after cancellation is closed here, so a
				// timed-out request does not leave a connection open.
				if (isCancelled()) {
					onCancelled(result);
				}
			}

			@Override
			public void onCancelled() {
				onCancelled(socket[0]);
			}

		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Wait up to one second for the connection to the local server
		long startTimestamp = 0;
		// The counter adds only the 10 ms sleeps, so the wait ends after 100 empty polls, about
		// one second plus scheduling delay.
		while (socket[0] == null && startTimestamp < 1000) {
			try {
				Thread.sleep(10);
				startTimestamp += 10;
			} catch (final InterruptedException e) {
				task.cancel(true);
				e.printStackTrace();
				return null;
			}
		}
		if (socket[0] == null) {
			// Cancelling lets the task's callbacks close a socket that connects after the timeout.
			task.cancel(true);
			return null;
		} else {
			// fromSocket duplicates the socket's descriptor, so closing the Java socket right
			// after leaves the returned descriptor usable.
			final ParcelFileDescriptor pfd = ParcelFileDescriptor.fromSocket(socket[0]);
			try {
				socket[0].close();
			} catch (final IOException e) {
				Log.e(CLASSNAME, e.getMessage(), e);
			}
			return pfd;
		}
	}

	/**
	 * A caller's projection is always returned unchanged. With none, audio, image and video types
	 * get DATA, DISPLAY_NAME, MIME_TYPE and SIZE, and any other or empty type gets DISPLAY_NAME
	 * and SIZE. For example mime=image/png with a null projection yields four columns.
	 */
	private String[] resolveProjection(final Uri uri, final String[] projection) {
		final String type = getType(uri);
		if (TextUtils.isEmpty(type)) {
			if (projection != null) {
				return projection;
			}
			return ShareProvider.DEFAULT_OPENABLE_COLUMNS;
		} else if (type.startsWith("audio/") || type.startsWith("image/") || type.startsWith("video/")) {
			if (projection != null) {
				return projection;
			}
			return ShareProvider.DEFAULT_MEDIA_COLUMNS;
		}
		if (projection != null) {
			return projection;
		}
		return ShareProvider.DEFAULT_OPENABLE_COLUMNS;

	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final String[] mProjection = resolveProjection(uri, projection);
		final MatrixCursor c = new MatrixCursor(mProjection);
		final String columns[] = c.getColumnNames();
		final RowBuilder row = c.newRow();
		for (final String column : columns) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				final int match = getUriMatcher().match(uri);
				switch (match) {
				case URI_CONTENT_ITEM_ID:

					row.add(ShareProviderUtils.getQueryParameter(uri, "content"));
					break;
				case URI_CONTENT_ITEM_NAME:
					row.add(uri.getLastPathSegment());
					break;
				case URI_CONTENT_ITEM_ASSET:
					row.add(new File(uri.getLastPathSegment()).getName());
					break;
				default:
					return null;
				}
			} else if (OpenableColumns.SIZE.equals(column)) {
				try {
					// A sizing IOException becomes a null cell rather than failing the whole
					// query.
					row.add(getResourceSize(uri));
				} catch (final IOException e) {
					row.add(null);
				}
			} else if (MediaStore.MediaColumns.DATA.equals(column)) {
				// The data column carries the content URI itself.
				row.add(uri);
			} else if (MediaStore.MediaColumns.MIME_TYPE.equals(column)) {
				row.add(getType(uri));
			}

		}
		return c;
	}

	public void setDecrypterCipherProvider(final DecrypterCipherProvider decrypterCipherProvider) {
		this.decrypterCipherProvider = decrypterCipherProvider;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		return 0;
	}

	private static final String CLASSNAME = ShareProvider.class.getName();
	/**
	 * Used whenever no projection is given and the type is not audio, image or video.
	 */
	private static final String DEFAULT_OPENABLE_COLUMNS[] = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	private static final String[] DEFAULT_MEDIA_COLUMNS = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE };

	/**
	 * Revokes both read and write grants on the URI that ShareContract.genContentIdUri builds for
	 * the given provider class, resource id and name flag.
	 */
	public static void revokePermissions(final Context context, final Class<? extends ContentProvider> clazz, final int res_id, final boolean isName) {
		context.revokeUriPermission(ShareContract.genContentIdUri(context, clazz, res_id, isName), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/**
	 * Revokes on this provider class itself.
	 */
	public static void revokePermissions(final Context context, final int res_id, final boolean isName) {
		revokePermissions(context, ShareProvider.class, res_id, isName);
	}

}
