package d.sp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.ThrowHelper;

/**
 * A style of provider that is used to return file streams from a protected environment.
 * 
 * You MUST not export that provider, and it must be allowed to grant its URIs permissions.
 */
public class HellFileProvider extends ReadOnlyProvider {
    /**
     * The name of the query parameter that defines the MIME type of the target file.
     */
    public static final String PARAM_MIME_TYPE = "4210a3a5-141f0147-11609534-6f7cc523.MIME_TYPE";
    
    private static final int URI_FILE = 0;
    
    private static final String[] DEFAULT_OPENABLE_COLUMNS =
    {
        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };
    
    
    private UriMatcher uriMatcher;
    private boolean isExported = true;
    private boolean canGrantUriPermissions = false;
    
    
    /**
     * Builds a UriMatcher instance.
     * 
     * @param context The context.
     * @param providerClass The provider class to work with.
     * 
     * @return The new instance.
     */
    public static UriMatcher buildUriMatcher(Context context, Class<? extends HellFileProvider> providerClass) {
        UriMatcher mr = new UriMatcher(UriMatcher.NO_MATCH);
        
        // content://<authority>/*
        mr.addURI(SimpleProvider.getAuthorities(context, providerClass), "*",
                  URI_FILE);
        
        return mr;
    }

    /**
     * Builds a File instance from an Uri.
     * 
     * @param mr The matcher.
     * @param uri The Uri.
     * 
     * @return The file if the Uri is valid.
     * Returns (null) if the Uri does not match.
     */
    public static File getFile(UriMatcher mr, Uri uri) {
        if (mr.match(uri) != URI_FILE) {
            return null;
        }
        
        return new File(uri.getPath());
    }
    
    /**
     * Checks for a correct Manifest settings.
     * 
     * @return Are settings OK or not.
     */
    private final boolean verifySettings() {
        if (isExported) {
            // provider is exported
            Log.e("D::SP::0.3.0+d",
                  getClass().getName() + " should NOT be exported");
            
            return false;
        }
        
        if (!canGrantUriPermissions) {
            // provider cannot grant permissions
            Log.e("D::SP::0.3.0+d",
                  getClass().getName() + " should be allowed to grant its URIs permissions");
            
            return false;
        }
        
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void attachInfo(Context context,
                           ProviderInfo info) {
        super.attachInfo(context, info);
        
        this.isExported = info.exported;
        this.canGrantUriPermissions = info.grantUriPermissions;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        if (!verifySettings()) {
            return null;
        }
        
        if (uriMatcher.match(uri) != URI_FILE) {
            return null;
        }
        
        String mtStr = uri.getQueryParameter(PARAM_MIME_TYPE);
        
        if (TextUtils.isEmpty(mtStr)) {
            mtStr = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        if (TextUtils.isEmpty(mtStr)) {
            // default
            return SimpleContract.getContentItemType(SimpleProvider.getAuthorities(getContext(),
                                                                                   getClass()));
        }
            
        return mtStr;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        this.uriMatcher = buildUriMatcher(getContext(),
                                          getClass());
        
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri,
                                             String mode) throws FileNotFoundException {
        if (!verifySettings()) {
            return null;
        }

        if (uriMatcher.match(uri) != URI_FILE) {
            return null;
        }
        
        File f = getFile(uri);
        if (f == null || !f.isFile() || !f.canRead()) {
            return null;
        }

        return new AssetFileDescriptor(openFile(uri, mode), 0, -1);
    }

    /** {@inheritDoc} */
    @Override
    public ParcelFileDescriptor openFile(Uri uri,
                                         String mode) throws FileNotFoundException {
        if (!verifySettings()) {
            return null;
        }
        
        if (uriMatcher.match(uri) != URI_FILE) {
            return null;
        }
        
        int m = ParcelFileDescriptor.MODE_READ_ONLY;

        if (!TextUtils.isEmpty(mode)) {
            // separate mode parts
            String what = mode.toLowerCase();
            
            boolean read = what.contains("r");  // read
            boolean write = what.contains("w");  // write
            boolean trunc = what.contains("t");  // truncate

            if (read && write && trunc) {
                m = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
            }
            else if (read && write) {
                m = ParcelFileDescriptor.MODE_READ_WRITE;
            }
            else if (write && trunc) {
                m = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE;
            }
            else if (!read && write) {
                m = ParcelFileDescriptor.MODE_WRITE_ONLY;
            }
        }
        
        File f = getFile(uri);
        if (f == null || !f.isFile() || !f.canRead()) {
            return null;
        }
        
        return ParcelFileDescriptor.open(f, m);
    }
    
    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri,
                        String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (!verifySettings()) {
            return null;
        }
        
        if (uriMatcher.match(uri) != URI_FILE) {
            return null;
        }
        
        File f = getFile(uri);
        
        String[] columns = projection;
        if (columns == null) {
            columns = DEFAULT_OPENABLE_COLUMNS;
        }
        
        MatrixCursor mr = new MatrixCursor(columns);
        
        MatrixCursor.RowBuilder rb = mr.newRow();
        
        for (String col : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                rb.add(f != null ? f.getName()
                                 : null);
            }
            else if (OpenableColumns.SIZE.equals(col)) {
                if (f != null) {
                    rb.add(f.length());
                }
                else {
                    rb.add(null);
                }
            }
            else {
                rb.add(null);
            }
        }

        return mr;
    }
    
    /**
     * Builds a File instance from an Uri.
     * 
     * @param context The context.
     * @param providerClass The provider class.
     * @param uri The Uri.
     * 
     * @return The file if the Uri is valid.
     * Returns (null) if the Uri does not match.
     */
    public static File getFile(Context context, Class<? extends HellFileProvider> providerClass, Uri uri) {
        return getFile(buildUriMatcher(context, providerClass), uri);
    }
    
    /**
     * Builds a File instance from an Uri.
     * 
     * @param context The context.
     * @param uri The Uri.
     * 
     * @return The file if the Uri is valid.
     * Returns (null) if the Uri does not match.
     */
    public static File getFile(Context context, Uri uri) {
        return getFile(context, HellFileProvider.class, uri);
    }
    
    /**
     * Builds a File instance from an Uri.
     * 
     * @param uri The Uri.
     * 
     * @return The file if the Uri is valid.
     * Returns (null) if the Uri does not match.
     */
    public File getFile(Uri uri) {
        return getFile(uriMatcher, uri);
    }
    
    /**
     * Helper class for URI creation.
     */
    public static class UriBuilder {
        
        private final Context context;
        private final Uri.Builder uriBuilder;
        private boolean hasAuthority;
        private String mimeType;
        private File file;
        
        /**
         * Initializes a new instance of that class.
         * 
         * @param context The context.
         * @param file The primary value for {@link #file}.
         */
        public UriBuilder(Context context, File file) {
            this.uriBuilder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT);
            this.hasAuthority = false;
            
            this.context = context;
            this.file = file;
        }
        
        /**
         * Initializes a new instance of that class.
         * 
         * @param context The context.
         */
        public UriBuilder(Context context) {
            this(context, null);
        }
        
        /**
         * Tries to transform a ContentResolver.SCHEME_FILE (file://) Uri into a HellFileProvider Uri.
         * 
         * @param context The context for creating a matching object.
         * @param uri The input Uri.
         * 
         * @return The (transformed) Uri, or (uri).
         */
        public static Uri tryFromFileUri(Context context, Uri uri) {
            if (uri == null) {
                return null;
            }
            
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return new UriBuilder(context, new File(uri.getPath())).build();
            }

            return uri;
        }

        /**
         * Builds the final Uri.
         * 
         * @return The Uri built by that instance.
         */
        public Uri build() throws IllegalArgumentException {
            if (file != null) {
                if (!hasAuthority) {
                    setClass(HellFileProvider.class);
                }
                
                if (!TextUtils.isEmpty(mimeType)) {
                    uriBuilder.appendQueryParameter(PARAM_MIME_TYPE, mimeType);
                }
                
                return uriBuilder.appendPath(file.getAbsolutePath())
                                 .build();
            }
            else {
                ThrowHelper.throwIllegalArgument("File to be shared is null");
            }
            
            return null;
        }
        
        /**
         * Sets the authority by specifying the provider class.
         * 
         * @param providerClass The provider class.
         * 
         * @return That instance.
         */
        @SuppressWarnings("unchecked")
        public <T extends UriBuilder> T setClass(Class<? extends HellFileProvider> providerClass) {
            this.uriBuilder.authority(SimpleProvider.getAuthorities(this.context, providerClass));
            this.hasAuthority = true;
            
            return (T)this;
        }
        
        /**
         * Sets the file to be shared.
         * 
         * @param file The file instance.
         * 
         * @return That instance.
         */
        @SuppressWarnings("unchecked")
        public <T extends UriBuilder> T setFile(File file) {
            this.file = file;
            
            return (T)this;
        }

        /**
         * Sets the target type / MIME type of the Uri.
         * 
         * @param mt The type.
         * 
         * @return That instance.
         */
        @SuppressWarnings("unchecked")
        public <T extends UriBuilder> T setType(String mt) {
            this.mimeType = mt;
            
            return (T)this;
        }
    }
}
