/*
 * Serves data about the installed applications through read-only pipes: the label-sorted app list,
 * one app's icon as PNG bytes, or one app's APK file paths. openAssetFile checks the URI authority
 * against the one recorded in attachInfo, picks a stream version from the query, then picks a pipe
 * writer from the path. Each writer gathers its data first, then writes a header (STREAM_ID and
 * the version ordinal) and the payload through an ObjectOutputStream built by Rw over the pipe,
 * keyed with the serving package's name. ProviderPackage is the reading side: it builds the same
 * URIs for another package's provider and reads them back with the matching key and header check.
 */
package d.apps.providers;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import d.apps.AppInfo;
import d.apps.D;
import rw.Rw;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

public final class Apps
        extends ContentProvider
{
    private static final String TAG = "d:apps:0.5.8";

    /**
     * Returned by getType for every URI, and so also the type handed to openPipeHelper.
     */
    private static final String MIME = "8a30e9f3-921c047d-0bc68f6e-a764393b/*";

    // Header written at the start of every stream and checked by the reader
    private static final byte STREAM_ID[] = {118, 97, 33, 84, 14, -125, 113, 79, -19, -64, -128, -107, -126, 18, 111,
            -82, -111, -117, -111, -98, -97, -98, -49, 65, -73, 7, -91, 1, 17, 25, -104, 32, -54, -46, -100, -102, 96,
            -50, -75, -20, 0, 99, 46, 42, 53, -36, -70, 88, -46, 50, 15, 98, 97, -6, -70, 124, 125, 32, 96, 56, -2, 87,
            91, 121};

    /**
     * Null until attachInfo runs; verify_uri compares each request's authority with this value.
     */
    private final AtomicReference<String> authority = new AtomicReference<>(null);

    @Override
    public boolean onCreate()
    {
        // Nothing to prepare here; each request gathers its data when its pipe writer runs.
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);
        final String _new = info.authority;
        // compareAndSet stores the authority only while none is set; if it fails, the second check
        // sees a value and stops, so the first authority recorded is kept.
        while( true )
        {
            if( authority.compareAndSet(null, _new ) ) break;
            if( null != authority.get() ) break;
        }
    }

    @Override
    public String getType(Uri uri)
    {
        return MIME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Rows are not served; data is reached only through openAssetFile.
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        if( D.DEBUG ) Log.i(TAG, "::openAssetFile() -> " + uri + " -> mode=" + mode);

        // The request must name the same authority this provider was attached with.
        if( !verify_uri(uri) ) throw new FileNotFoundException("Invalid URI");
        // Only reading is supported, because the provider writes into the pipe and the caller only
        // reads from it.
        if( !"r".equals(mode) ) throw new FileNotFoundException(StringHelpers.concat("Mode not supported: ", mode));

        final ContentProvider.PipeDataWriter<Context> writer;
        // A missing version parameter means FIRST, and "1" also maps to FIRST; "0", out-of-range
        // numbers and non-numbers give UNKNOWN and reach the default branch.
        switch( StreamVersion.match_uri(uri) )
        {
            case FIRST:
            {
                final Context context = getContext();
                switch( AssetPath.match(uri) )
                {
                    case APPS:
                    {
                        writer = new PipeDataWriterForApps();
                    }
                    break;

                    case APP_ICON:
                    {
                        writer = new PipeDataWriterForAppIcon();
                    }
                    break;

                    case APP_APK_FILES:
                    {
                        writer = new PipeDataWriterForAppApkFiles();
                    }
                    break;

                    default:
                    {
                        ThrowHelper.throwFileNotFound(uri, "Unknown path: ");
                        return null;
                    }
                }

                // openPipeHelper runs the writer on a background thread, feeding one end of a
                // pipe, and returns the other end. The length is unknown because the data is
                // produced only as it is written.
                return new AssetFileDescriptor(openPipeHelper(uri, getType(uri), null, context, writer), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }

            default:
            {
                ThrowHelper.throwFileNotFound(uri, "Version not supported: ");
            }
        }

        return null;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // The provider is read-only; nothing is deleted, inserted or updated.
        return -1;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return -1;
    }

    private boolean verify_uri(Uri uri)
    {
        // Null URIs are rejected; otherwise the URI's authority must equal the recorded one.
        return (null != uri) && TextUtils.equals(authority.get(), uri.getAuthority());
    }

    /// NOTE: Exception will be thrown if `o1` or `o2` is `null`
    public static int compareLabels(AppInfo o1, AppInfo o2)
    {
        // Public comparator entry point with the same ordering as compareAppLabels.
        return compareAppLabels(o1, o2);
    }

    /**
     * Null labels sort first and two null labels are equal; otherwise labels compare
     * case-insensitively, so "alpha" comes before "Beta".
     */
    private static int compareAppLabels(AppInfo a1, AppInfo a2)
    {
        final CharSequence l1 = a1.label;
        final CharSequence l2 = a2.label;
        if( null == l1 )
        {
            if( null == l2 ) return 0;
            else return -1;
        }
        else
        {
            if( null == l2 ) return 1;
            else return l1.toString().compareToIgnoreCase(l2.toString());
        }
    }

    private static ArrayList<AppInfo> list_apps(Context context)
    {
        final PackageManager pm = context.getPackageManager();
        // Also lists apps that are disabled or uninstalled but still have data kept.
        final int flags = PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS;
        final List<ApplicationInfo> apps = pm.getInstalledApplications(flags);
        // Sized from the list, or zero when the package manager returns no list.
        final ArrayList<AppInfo> r = new ArrayList<>(null != apps ? apps.size() : 0);
        if( null != apps )
            for( ApplicationInfo app : apps )
            {
                // Debug-only log of each package's flags in binary, hex and decimal.
                if( D.DEBUG )
                    Log.i(TAG,
                            String.format("%s: %20s - 0x%08x (%,d)",
                                    app.packageName,
                                    Integer.toBinaryString(app.flags),
                                    app.flags, app.flags)
                    );
                r.add(AppInfo.from(app, pm));
            }
        // Sorting here means readers of the stream get the list already ordered by label.
        Collections.sort(r, Apps::compareAppLabels);
        return r;
    }

    private static ArrayList<String> load_app_apk_files(Context context, String pkg_name) throws Throwable
    {
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        final int flags = PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS;
        // An unknown package name throws NameNotFoundException. The exception propagates to the
        // writer, which closes the pipe without writing.
        final ApplicationInfo app = pm.getApplicationInfo(pkg_name, flags);
        // Sized for every split entry plus the base APK. For example, 2 public splits and 2 split
        // sources give 5. The set drops a path listed in both arrays.
        final HashSet<String> apks = new HashSet<>
                ((null != app.splitPublicSourceDirs ? app.splitPublicSourceDirs.length : 0)
               + (null != app.splitSourceDirs ? app.splitSourceDirs.length : 0)
               + 1
                );
        apks.add(app.sourceDir);
        for( String[] app_apks : new String[][]{app.splitPublicSourceDirs, app.splitSourceDirs} )
            if( null != app_apks )
                for( String apk : app_apks )
                    if( null != apk )
                        apks.add(apk);
        // List order follows the HashSet, not the order the paths were added, so the base APK is
        // not always first.
        return new ArrayList<>(apks);
    }

    private static byte[] load_app_icon(Context context, String pkg_name)  throws Throwable
    {
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        final int flags = PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS;
        final ApplicationInfo app = pm.getApplicationInfo(pkg_name, flags);
        final Drawable icon = app.loadIcon(pm);
        // Draws the icon at its minimum size. If either size is zero or less, createBitmap throws,
        // and the writer closes the pipe.
        final Bitmap bitmap = Bitmap.createBitmap(icon.getMinimumWidth(), icon.getMinimumHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));

        // Starting buffer of 4 bytes per ARGB_8888 pixel: a 192x192 icon gives 147456 bytes. The
        // PNG output is usually smaller.
        final int cap = bitmap.getWidth() * bitmap.getHeight() * 4;
        try( ByteArrayOutputStream bos = new ByteArrayOutputStream(cap) )
        {
            // PNG is lossless, so the quality value 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
            // The bitmap is no longer needed once its bytes are in the buffer.
            bitmap.recycle();
            bos.flush();
            return bos.toByteArray();
        }
    }

    //<editor-fold desc="Enums">
    public enum Error
    {
        INVALID_SELF_AUTHORITY("Invalid self authority"),
        INVALID_STREAM_ID("Invalid stream ID"),
        STREAM_VERSION_NOT_SUPPORTED("Stream version not support"),
        UNKNOWN(null);

        /**
         * Prefix plus text; match compares whole messages, so an exception built by make() can be
         * mapped back to its constant.
         */
        private final String msg;
        Error(String s)
        {
            msg = StringHelpers.concat("2e22a246-5e34fafe-4975f390-461f5632::", s);
        }

        private RuntimeException make()
        {
            return new RuntimeException(msg);
        }

        /**
         * Null exceptions and empty messages give UNKNOWN, and so does any message that is not an
         * exact match.
         */
        public static Error match(Throwable e)
        {
            final String s = (null != e) ? e.getMessage() : null;
            if( TextUtils.isEmpty(s) ) return UNKNOWN;
            for( Error t : values() )
                if( TextUtils.equals(t.msg, s) ) return t;
            return UNKNOWN;
        }
    }

    public enum StreamVersion
    {
        /**
         * Ordinals are the wire format: UNKNOWN is 0 and FIRST is 1. The writer sends FIRST's
         * ordinal and the reader maps it back, so reordering these constants changes what both
         * sides accept.
         */
        UNKNOWN,
        FIRST;

        public static final String KEY_VERSION = "version";

        public static StreamVersion match(int ordinal)
        {
            final StreamVersion[] vs = values();
            // Out-of-range ordinals such as -1 or 5 give UNKNOWN.
            return (0 <= ordinal && ordinal < vs.length) ? vs[ordinal] : UNKNOWN;
        }

        public static StreamVersion match_uri(Uri uri)
        {
            if( null == uri ) return UNKNOWN;
            final String version = uri.getQueryParameter(KEY_VERSION);
            // No version parameter means the caller expects the first stream format.
            if( TextUtils.isEmpty(version) ) return FIRST;
            try
            {
                // A non-number such as "abc" fails to parse; the error is logged and the result is
                // UNKNOWN.
                return match(Integer.parseInt(version));
            }
            catch( Throwable e )
            {
                Log.e(TAG, e.getMessage(), e);
                return UNKNOWN;
            }
        }
    }

    public enum AssetPath
    {
        UNKNOWN(null),
        APPS("apps"),
        APP_ICON("app-icon"),
        APP_APK_FILES("app-apk-files");

        /**
         * Query parameter naming the app whose icon or APK paths are wanted.
         */
        public static final String KEY_PACKAGE = "package";

        private final String path;
        AssetPath(String s)
        {
            path = s;
        }

        /**
         * The path must equal "/" plus the constant's path. For example, "/app-icon" gives
         * APP_ICON, while "/app-icon/" or "/apps/x" give UNKNOWN.
         */
        public static AssetPath match(Uri uri)
        {
            final String path = (null != uri) ? uri.getPath() : null;
            if( TextUtils.isEmpty(path) ) return UNKNOWN;
            for( AssetPath p : values() )
                if( ("/" + p.path).equals(path) ) return p;
            return UNKNOWN;
        }
    }
    //</editor-fold>

    public abstract static class BasePipeDataWriter
        implements PipeDataWriter<Context>
    {
        /**
         * The private constructor limits subclasses to the writers nested in Apps.
         */
        private BasePipeDataWriter() { }

        /**
         * The header order, STREAM_ID as an object and then the version as an int, must match
         * read_and_verify_headers.
         */
        public static ObjectOutputStream make_object_output_stream_and_write_headers(Context context, ParcelFileDescriptor pfd) throws Throwable
        {
            // The key comes from the serving package's name; ProviderPackage derives its key from
            // the target package's name, so the two agree only when the reader targets this
            // package.
            final byte[] passphrase = context.getPackageName().getBytes();
            final byte[] iv = passphrase;
            // AutoCloseOutputStream closes the pipe descriptor when the stream chain is closed.
            final ObjectOutputStream oos = new ObjectOutputStream(Rw.make_encrypting_output_stream(new ParcelFileDescriptor.AutoCloseOutputStream(pfd), passphrase, iv));

            try
            {
                oos.writeObject(STREAM_ID);
                oos.writeInt(StreamVersion.FIRST.ordinal());
            }
            catch( Throwable e )
            {
                Log.e(TAG, e.getMessage(), e);
                // On a header failure the stream is closed and the error rethrown, so the caller
                // never gets a half-written stream.
                oos.close();
                throw e;
            }

            return oos;
        }
    }

    /**
     * Closing the pipe without writing anything ends the reader's stream; a failure to close is
     * only logged.
     */
    private static void close_stream_write_error_to_log(Closeable closeable)
    {
        try
        {
            closeable.close();
        }
        catch( Throwable e )
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public final static class PipeDataWriterForApps
        extends BasePipeDataWriter
    {
        private PipeDataWriterForApps() { }

        @Override
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Context context)
        {
            // Data is gathered before the stream is opened, so a failure here closes the pipe with
            // no header, and the reader fails when it reads the header.
            final ArrayList<AppInfo> apps;
            try
            {
                apps = list_apps(context);
            }
            catch( Throwable e )
            {
                Log.e(TAG, e.getMessage(), e);
                close_stream_write_error_to_log(output);
                return;
            }

            // Closing the object stream also closes the pipe through AutoCloseOutputStream.
            try(ObjectOutputStream oos = make_object_output_stream_and_write_headers(context, output) )
            {
                oos.writeObject(apps);
                oos.flush();
            }
            catch( Throwable e )
            {
                // writeDataToPipe cannot throw checked exceptions, so write errors are only logged
                // and the reader sees a cut-off stream.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public final static class PipeDataWriterForAppIcon
        extends BasePipeDataWriter
    {
        private PipeDataWriterForAppIcon() { }

        @Override
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Context context)
        {
            final byte[] png_image_buf;
            try
            {
                // The app is named by the package query parameter.
                final String package_name = uri.getQueryParameter(AssetPath.KEY_PACKAGE);
                png_image_buf = load_app_icon(context, package_name);
            }
            catch( Throwable e )
            {
                Log.e(TAG, e.getMessage(), e);
                close_stream_write_error_to_log(output);
                return;
            }

            // Written as one byte-array object; the reader casts it back to byte[].
            try(ObjectOutputStream oos = make_object_output_stream_and_write_headers(context, output) )
            {
                oos.writeObject(png_image_buf);
                oos.flush();
            }
            catch( Throwable e )
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public final static class PipeDataWriterForAppApkFiles
        extends BasePipeDataWriter
    {
        private PipeDataWriterForAppApkFiles() { }


        @Override
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Context context)
        {
            final ArrayList<String> apk_file_paths;
            try
            {
                // The app is named by the package query parameter.
                final String package_name = uri.getQueryParameter(AssetPath.KEY_PACKAGE);
                apk_file_paths = load_app_apk_files(context, package_name);
            }
            catch( Throwable e )
            {
                Log.e(TAG, e.getMessage(), e);
                close_stream_write_error_to_log(output);
                return;
            }

            try(ObjectOutputStream oos = make_object_output_stream_and_write_headers(context, output) )
            {
                // Written as one list object; the reader casts it back to ArrayList<String>.
                oos.writeObject(apk_file_paths);
                oos.flush();
            }
            catch( Throwable e )
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public final static class ProviderPackage
    {
        /**
         * Client for the Apps provider in the package named here; the authority and key are both
         * derived from that name.
         */
        private final String provider_package_name;
        private final String authority;

        private final Context context;
        private final byte[] passphrase;
        private final byte[] iv;

        public ProviderPackage(Context context, String package_name)
            throws RuntimeException
        {
            this.context = context.getApplicationContext();
            this.provider_package_name = package_name;
            try
            {
                final int flags = PackageManager.GET_DISABLED_COMPONENTS;
                final PackageManager pm = context.getPackageManager();
                // Reads this app's own Apps provider entry, including disabled components, to
                // learn its authority pattern.
                final ComponentName comp = new ComponentName(context, Apps.class);
                final ProviderInfo pi = pm.getProviderInfo(comp, flags);

                final String self_package_name = context.getPackageName();
                final String pi_authority = pi.authority;
                // The own authority must begin with the own package name, so that the prefix can
                // be swapped out below.
                if( (null == pi_authority) || !pi_authority.startsWith(self_package_name) ) throw Error.INVALID_SELF_AUTHORITY.make();

                // Swaps the own package prefix for the target's. For example, own package "a.b"
                // with authority "a.b.apps" and target "c.d" gives "c.d.apps".
                authority = package_name + pi.authority.substring(self_package_name.length());
            }
            catch( RuntimeException e ) { throw e; }
            catch( Throwable e ) { throw ThrowHelper.wrap(e); }

            // Same derivation as the writer side, which keys with its own package name.
            passphrase = package_name.getBytes();
            iv = passphrase;
        }

        public boolean is_installed_and_enabled()
        {
            // The own package counts as installed and enabled without a lookup.
            if( context.getPackageName().equals(provider_package_name) ) return true;

            try
            {
                final int flags = PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS;
                final PackageManager pm = context.getPackageManager();
                final ApplicationInfo info = pm.getApplicationInfo(provider_package_name, flags);
                // True only when the package is found and its enabled flag is set.
                return null != info && info.enabled;
            }
            catch( Throwable e )
            {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
        }

        public ArrayList<String> load_app_apk_files(String package_name) throws Throwable
        {
            final Uri.Builder builder = new_uri_builder(AssetPath.APP_APK_FILES);
            builder.appendQueryParameter(AssetPath.KEY_PACKAGE, package_name);
            // 512 KiB capacity value passed to connect and on to Rw.take.
            final int cap = 512 * 1024;
            try(ObjectInputStream in = connect(builder.build(), cap) )
            {
                // The header must be read before the payload because the writer sends it first.
                read_and_verify_headers(in);
                return (ArrayList<String>)in.readObject();
            }
        }

        public Bitmap load_app_icon(String package_name) throws Throwable
        {
            final Uri.Builder builder = new_uri_builder(AssetPath.APP_ICON);
            builder.appendQueryParameter(AssetPath.KEY_PACKAGE, package_name);
            final int cap = 512 * 1024;
            try(ObjectInputStream in = connect(builder.build(), cap) )
            {
                read_and_verify_headers(in);
                final byte[] png_buf = (byte[])in.readObject();
                // decodeByteArray returns null when the bytes are not a decodable image.
                return BitmapFactory.decodeByteArray(png_buf, 0, png_buf.length);
            }
        }

        public ArrayList<AppInfo> search_apps() throws Throwable
        {
            final Uri.Builder builder = new_uri_builder(AssetPath.APPS);
            // The app list gets a larger capacity value, 9 MiB, than single-app requests.
            final int cap = 9 * 1024 * 1024;
            try(ObjectInputStream in = connect(builder.build(), cap) )
            {
                read_and_verify_headers(in);
                return (ArrayList<AppInfo>)in.readObject();
            }
        }

        private ObjectInputStream connect(Uri uri, int capacity) throws Throwable
        {
            // Before any data is opened, the authority must resolve to a provider owned by the
            // expected package; otherwise FileNotFoundException is thrown.
            final ProviderInfo target = context.getPackageManager().resolveContentProvider(authority, 0);
            if( null == target || !provider_package_name.equals(target.packageName) )
                throw new FileNotFoundException(StringHelpers.concat("Provider not served by expected package: ", authority));
            // The layers are applied in order: the resolver stream, Rw decryption with the
            // target's key, Rw.take with the capacity, then object deserialization.
            return new ObjectInputStream
            (
                Rw.take(
                Rw.make_decrypting_input_stream
                (
                    context.getContentResolver().openInputStream(uri),
                    passphrase,
                    iv),
                capacity)
            );
        }

        private Uri.Builder new_uri_builder(AssetPath asset_path)
        {
            final Uri.Builder r = new Uri.Builder();
            r.scheme(ContentResolver.SCHEME_CONTENT);
            r.authority(authority);
            r.appendPath(asset_path.path);
            return r;
        }

        private static void read_and_verify_headers(ObjectInputStream in) throws Throwable
        {
            // A stream written with another key or by another writer fails this check with
            // INVALID_STREAM_ID, or with a read error.
            final byte[] stream_id = (byte[]) in.readObject();
            if( !Arrays.equals(STREAM_ID, stream_id) ) throw Error.INVALID_STREAM_ID.make();
            // Only a version that maps to UNKNOWN is rejected, so ordinal 1 (FIRST) passes.
            if( StreamVersion.UNKNOWN == StreamVersion.match(in.readInt()) ) throw Error.STREAM_VERSION_NOT_SUPPORTED.make();
        }
    }
}
