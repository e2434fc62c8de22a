/*
 * Serves files packed in the app's assets through content URIs. make_uri builds a URI from an
 * asset path plus optional name and MIME type query parameters, and getType, query and
 * openAssetFile read those parts back. Incoming URIs are accepted only when their authority equals
 * the one recorded in attachInfo, which therefore has to run before any request can succeed.
 * openAssetFile opens the asset read-only through AssetManager, openFile streams that descriptor's
 * bytes through a pipe, and query reports one row with display name and size. The write methods
 * change nothing and return fixed values.
 */
package d.sp;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import d.res.AtomicOnce;
import d.res.IO;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A provider that serves the APK assets by providing an URI, via
 * <pre>(content://)(authority)/(android_asset_path)</pre>
 * 
 * You might use {@link #make_uri(Context, String, String, String)} to get an URI.
 */
public final class RafProvider extends ContentProvider {
    /**
     * The ID.
     */
    private static final String ID = "4210a3a5-141f0147-11609534-6f7cc523.raf";
    
    /**
     * Query parameter names that make_uri writes and that query (PARAM_NAME) and getType
     * (PARAM_TYPE) read back; the ID prefix keeps them apart from other parameters on the URI.
     */
    private static final String PARAM_NAME = ID + ".name";
    private static final String PARAM_TYPE = ID + ".type";
    
    
    /**
     * Stores the authority from manifest.
     */
    private final AtomicOnce<String> authority = new AtomicOnce<String>(null);
    
    
    /**
     * Creates an URI.
     * 
     * @param context The context.
     * @param path The relative path.
     * @param name An optional name.
     * @param type An optional MIME type.
     * 
     * @return The new URI.
     */
    public static Uri make_uri(Context context,
                               String path,
                               String name, String type) {
        // A null type or name leaves its parameter out. A value that is empty after trimming is
        // still appended, but getType and query treat an empty value the same as a missing one.
        String tpyeStr = type;
        if (tpyeStr != null) {
            tpyeStr = tpyeStr.trim();
        }
        
        String nameStr = name;
        if (nameStr != null) {
            nameStr = nameStr.trim();
        }
        
        // The authority is looked up for this class, which is the value verify_uri later compares
        // against the authority stored from the manifest.
        Uri.Builder ub = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                          .authority(SimpleProvider.getAuthorities(context, RafProvider.class))
                                          .appendPath(path);
        if (nameStr != null) {
            ub.appendQueryParameter(PARAM_NAME, nameStr);
        }
        
        if (tpyeStr != null) {
            ub.appendQueryParameter(PARAM_TYPE, tpyeStr);
        }
        
        return ub.build();
    }
    
    /**
     * Verifies an URI.
     * 
     * @param uri The URI to check.
     * 
     * @return Is URI valid ({@code true}) or not ({@code false}).
     */
    private final boolean verify_uri(Uri uri) {
        // Only the authority is checked here. A path naming no asset passes this check and fails
        // later, when the asset is opened.
        return uri != null && TextUtils.equals(authority.get(),
                                               uri.getAuthority());
    }

    /** {@inheritDoc} */
    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Batch operations are not applied; null is returned for any input.
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    public final void attachInfo(Context context,
                                 ProviderInfo info) {
        super.attachInfo(context, info);
        
        // Records the manifest authority so that verify_uri can compare incoming URIs against it.
        this.authority.set(info.authority);
    }
    
    /** {@inheritDoc} */
    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        return -1;
    }
    
    /** {@inheritDoc} */
    @Override
    public final int delete(Uri uri,
                            String selection, String[] selectionArgs) {
        return -1;
    }
    
    /** {@inheritDoc} */
    @Override
    public final String getType(Uri uri) {
        if (!verify_uri(uri)) {
            return null;
        }
        
        // An explicit type parameter wins. Otherwise the extension of the URI is mapped, so
        // ".../fonts/a.png" gives "png" and then "image/png"; an unknown extension yields null.
        String mtStr = uri.getQueryParameter(PARAM_TYPE);
        
        return TextUtils.isEmpty(mtStr) ? MimeTypeMap.getSingleton()
                                                     .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
                                        : mtStr;
    }
    
    /** {@inheritDoc} */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    public final boolean onCreate() {
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public final AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (Sp.DEBUG) {
            Log.i("D::SP::0.3.0+d",
                  ID + "::openAssetFile() -> " + uri + " -> mode=" + mode);
        }
        
        if (!verify_uri(uri)) {
            return null;
        }
        
        // A null mode is treated like "r". Any other mode, for example "rw" or "w", is logged and
        // refused with null.
        if (mode != null) {
            if (!mode.equalsIgnoreCase("r")) {
                Log.e("D::SP::0.3.0+d",
                      ID + "::openAssetFile() -> " + uri + " -> mode not supported: " + mode);
                
                return null;
            }
        }
        
        try {
            AssetManager am = getContext().getAssets();
            
            // The URI path starts with "/", but AssetManager expects relative names, so
            // "/fonts/a.ttf" becomes "fonts/a.ttf".
            String path = uri.getPath();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            
            // openFd only works for assets stored uncompressed in the package. A compressed or
            // missing asset throws, which the catch below turns into a logged error and a null
            // result.
            return am.openFd(path);
        }
        catch (Throwable ex) {
            Log.e("D::SP::0.3.0+d",
                  ex.getMessage(), ex);
        }
        
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    public final ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        if (Sp.DEBUG) {
            Log.i("D::SP::0.3.0+d",
                  ID + "::openFile() -> " + uri + " -> mode=" + mode);
        }
        
        // Reusing openAssetFile applies the same URI and mode checks here; every null it returns
        // is passed straight on.
        final AssetFileDescriptor FD = openAssetFile(uri, mode);
        if (FD == null) {
            return null;
        }
        
        // The asset lies inside the package file at FD's offset, which a plain descriptor cannot
        // carry, so its bytes go through a pipe.
        return openPipeHelper(uri, null, null, FD, (output, pipe_uri, mime_type, opts, afd) -> {
            // The input stream is closed by try-with-resources. A copy error is only logged, so
            // the reading side gets whatever bytes were written before the failure.
            try (InputStream in = afd.createInputStream()) {
                IO.copy(in, new FileOutputStream(output.getFileDescriptor()), null);
            }
            catch (IOException ex) {
                Log.e("D::SP::0.3.0+d",
                      ex.getMessage(), ex);
            }
        });
    }
    
    /** {@inheritDoc} */
    @Override
    public final Cursor query(Uri uri,
                              String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        if (Sp.DEBUG) {
            Log.i("D::SP::0.3.0+d",
                  ID + "::query() -> " + uri);
        }
        
        if (!verify_uri(uri)) {
            return null;
        }
        
        // A null projection defaults to the two openable columns, name and size.
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        
        MatrixCursor mr = new MatrixCursor(projection);
        
        // Exactly one row is built, with one value per requested column in projection order;
        // columns this provider does not know get null.
        MatrixCursor.RowBuilder rb = mr.newRow();
        for (final String COL : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(COL)) {
                // The name parameter is preferred. Without it, the last path segment is used, so
                // "fonts/a.ttf" reports "a.ttf".
                String name = uri.getQueryParameter(PARAM_NAME);
                if (TextUtils.isEmpty(name)) {
                    name = uri.getLastPathSegment();
                }
                
                rb.add(name);
            }
            else if (OpenableColumns.SIZE.equals(COL)) {
                try {
                    // Size is the length of the asset's descriptor, which is closed again right
                    // after reading. Any failure, such as a compressed or missing asset, logs the
                    // error and reports -1 instead.
                    AssetManager am = getContext().getAssets();
                    
                    // asset paths are relative, like in openAssetFile()
                    String path = uri.getPath();
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    
                    try (AssetFileDescriptor afd = am.openFd(path)) {
                        rb.add(afd.getLength());
                    }
                }
                catch (Throwable ex) {
                    Log.e("D::SP::0.3.0+d",
                          ex.getMessage(), ex);
                    
                    rb.add(-1L);
                }
            }
            else {
                rb.add(null);
            }
        }
        
        return mr;
    }
    
    /** {@inheritDoc} */
    @Override
    public final int update(Uri uri,
                            ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated; 1 is returned whatever the arguments are.
        return 1;
    }
}
