package d.sp;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.database.BaseTimingTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A content provider backed by one SQLite database. Its tables are the {@link Table} classes
 * nested in {@link #getTableClassesContainers()}, with the columns of their {@link Column} fields;
 * the URIs are those of {@link SimpleContract}. Every change notifies the table's URI, which is
 * the notification URI of the cursors that queries return.
 */
public abstract class SimpleProvider extends ContentProvider {

    /**
     * A boolean query parameter: when true, a query runs its selection as a raw SQL statement,
     * with the selection arguments (the URI must still name a table of the provider).
     */
    public static final String PARAM_USE_RAW_SQL = "4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql";

    private final Object helperLock = new Object();
    private SQLiteOpenHelper databaseHelper;
    private Map<String, Class<?>> tables;

    /**
     * The URIs to notify at the end of the batch running on this thread, if any.
     */
    private final ThreadLocal<Set<Uri>> pendingNotifications = new ThreadLocal<Set<Uri>>();

    /**
     * The manifest's information about a provider of this package, or null if it is not
     * declared (or not enabled, unless flags ask for disabled ones).
     */
    public static ProviderInfo getProviderInfo(Context context, Class<? extends ContentProvider> providerClass, int flags) {
        try {
            return context.getPackageManager().getProviderInfo(new ComponentName(context, providerClass), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The authorities of a provider, as the manifest declares them.
     *
     * @throws IllegalArgumentException if the provider is not declared.
     */
    public static String getAuthorities(Context context, Class<? extends ContentProvider> providerClass) {
        ProviderInfo info = getProviderInfo(context, providerClass, 0);
        if (info == null) {
            throw new IllegalArgumentException("Provider not declared: " + providerClass.getName());
        }
        return info.authority;
    }

    /**
     * The database file name. The default, null, keeps the database in memory.
     */
    public String getDatabaseFileName() {
        return null;
    }

    /**
     * The database version; raising it runs {@link #onDatabaseUpgrade}.
     */
    public int getDatabaseVersion() {
        return 1;
    }

    /**
     * The classes whose nested {@link Table} classes are the tables. Default: this provider's
     * class.
     */
    public Class<?>[] getTableClassesContainers() {
        return new Class<?>[] {getClass()};
    }

    /**
     * Called once, after the tables of a new database have been created, inside the same
     * transaction.
     */
    public void onAfterDatabaseCreated(SQLiteDatabase database) {
    }

    /**
     * Called when the database file has an older version than {@link #getDatabaseVersion()}.
     * The default changes nothing.
     */
    public void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Matches a URI of this provider.
     *
     * @throws IllegalArgumentException if the URI names no table (or row) of this provider.
     */
    public SimpleContract getContract(Uri uri) {
        List<String> segments = uri.getPathSegments();
        Class<?> tableClass = segments.isEmpty() ? null : getTables().get(segments.get(0));
        if (tableClass != null) {
            if (segments.size() == 1) {
                return new SimpleContract(tableClass, false, 0);
            }
            if (segments.size() == 2) {
                try {
                    return new SimpleContract(tableClass, true, Long.parseLong(segments.get(1)));
                } catch (NumberFormatException e) {
                    // falls through to the refusal
                }
            }
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        SimpleContract contract;
        try {
            contract = getContract(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String authority = uri.getAuthority();
        return (contract.item ? SimpleContract.getContentItemType(authority) : SimpleContract.getContentType(authority))
                + '.' + contract.table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SimpleContract contract = getContract(uri);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor c;
        if (SimpleContract.getBooleanQueryParameter(uri, PARAM_USE_RAW_SQL, false)) {
            c = db.rawQuery(selection, selectionArgs);
        } else {
            if (contract.item) {
                selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {Long.toString(contract.id)});
            }
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = contract.tableClass.getAnnotation(Table.class).defaultSortOrder();
            }
            c = db.query(contract.table, projection, selection, selectionArgs, null, null,
                         TextUtils.isEmpty(sortOrder) ? null : sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SimpleContract contract = getContract(uri);
        if (contract.item) {
            throw new IllegalArgumentException("Insert needs a table URI: " + uri);
        }
        long id = insert(getDatabaseHelper().getWritableDatabase(), contract, values);
        if (id < 0) {
            return null;
        }
        Uri tableUri = getTableUri(uri, contract);
        notifyChange(tableUri);
        return ContentUris.withAppendedId(tableUri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SimpleContract contract = getContract(uri);
        if (contract.item) {
            throw new IllegalArgumentException("Insert needs a table URI: " + uri);
        }
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (insert(db, contract, v) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(getTableUri(uri, contract));
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SimpleContract contract = getContract(uri);
        ContentValues v = (values == null) ? new ContentValues() : new ContentValues(values);
        if (BaseTimingTable.class.isAssignableFrom(contract.tableClass) && !v.containsKey(BaseTimingTable._DATE_MODIFIED)) {
            v.put(BaseTimingTable._DATE_MODIFIED, System.currentTimeMillis());
        }
        if (contract.item) {
            selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {Long.toString(contract.id)});
        }
        int count = getDatabaseHelper().getWritableDatabase().update(contract.table, v, selection, selectionArgs);
        if (count > 0) {
            notifyChange(getTableUri(uri, contract));
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SimpleContract contract = getContract(uri);
        if (contract.item) {
            selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {Long.toString(contract.id)});
        }
        int count = getDatabaseHelper().getWritableDatabase().delete(contract.table, selection, selectionArgs);
        if (count > 0) {
            notifyChange(getTableUri(uri, contract));
        }
        return count;
    }

    /**
     * Runs the operations in one transaction: all of them take effect or none. Observers are
     * notified once per changed table, after the commit.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        Set<Uri> uris = new LinkedHashSet<Uri>();
        ContentProviderResult[] results;
        pendingNotifications.set(uris);
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            pendingNotifications.remove();
        }
        ContentResolver resolver = getContext().getContentResolver();
        for (Uri uri : uris) {
            resolver.notifyChange(uri, null);
        }
        return results;
    }

    @Override
    public void shutdown() {
        synchronized (helperLock) {
            if (databaseHelper != null) {
                databaseHelper.close();
                databaseHelper = null;
            }
        }
    }

    private SQLiteOpenHelper getDatabaseHelper() {
        synchronized (helperLock) {
            if (databaseHelper == null) {
                databaseHelper = new DatabaseHelper(getContext(), getDatabaseFileName(), getDatabaseVersion());
            }
            return databaseHelper;
        }
    }

    /**
     * Table name to table class, from the containers' nested classes.
     */
    private Map<String, Class<?>> getTables() {
        synchronized (helperLock) {
            if (tables == null) {
                Map<String, Class<?>> map = new HashMap<String, Class<?>>();
                for (Class<?> container : getTableClassesContainers()) {
                    for (Class<?> c : container.getDeclaredClasses()) {
                        Table table = c.getAnnotation(Table.class);
                        if (table != null) {
                            map.put(table.value(), c);
                        }
                    }
                }
                tables = map;
            }
            return tables;
        }
    }

    /**
     * Inserts a row; a timing table's dates default to now. Returns the row id, or -1 if the
     * insert failed.
     */
    private static long insert(SQLiteDatabase db, SimpleContract contract, ContentValues values) {
        ContentValues v = (values == null) ? new ContentValues() : new ContentValues(values);
        if (BaseTimingTable.class.isAssignableFrom(contract.tableClass)) {
            long now = System.currentTimeMillis();
            if (!v.containsKey(BaseTimingTable._DATE_CREATED)) {
                v.put(BaseTimingTable._DATE_CREATED, now);
            }
            if (!v.containsKey(BaseTimingTable._DATE_MODIFIED)) {
                v.put(BaseTimingTable._DATE_MODIFIED, now);
            }
        }
        return db.insert(contract.table, null, v);
    }

    private static Uri getTableUri(Uri uri, SimpleContract contract) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(uri.getAuthority())
                .appendPath(contract.table)
                .build();
    }

    private void notifyChange(Uri uri) {
        Set<Uri> pending = pendingNotifications.get();
        if (pending != null) {
            pending.add(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * The CREATE TABLE statement of a table class. Names come from the contract's constants.
     */
    static String createTableSql(Class<?> tableClass) {
        List<String> columns = new ArrayList<String>();
        if (BaseTable.class.isAssignableFrom(tableClass)) {
            columns.add(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        }
        if (BaseTimingTable.class.isAssignableFrom(tableClass)) {
            columns.add(BaseTimingTable._DATE_CREATED + " INTEGER NOT NULL");
            columns.add(BaseTimingTable._DATE_MODIFIED + " INTEGER NOT NULL");
        }
        for (Field f : tableClass.getDeclaredFields()) {
            Column column = f.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) {
                throw new IllegalStateException("A column must be a static String field: " + f);
            }
            String name;
            try {
                f.setAccessible(true);
                name = (String) f.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            StringBuilder sb = new StringBuilder(name).append(' ').append(column.type().name());
            if (column.notNull()) {
                sb.append(" NOT NULL");
            }
            if (column.hasDefaultValue()) {
                sb.append(" DEFAULT ").append(column.defaultValueAsLong());
            }
            columns.add(sb.toString());
        }
        return "CREATE TABLE " + SimpleContract.getTableName(tableClass) + " (" + TextUtils.join(", ", columns) + ")";
    }

    private final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Class<?> tableClass : getTables().values()) {
                String sql = createTableSql(tableClass);
                if (Sp.DEBUG) Log.d("D::SP::0.3.0+d", sql);
                db.execSQL(sql);
            }
            onAfterDatabaseCreated(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onDatabaseUpgrade(db, oldVersion, newVersion);
        }
    }
}
