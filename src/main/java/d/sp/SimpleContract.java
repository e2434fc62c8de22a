package d.sp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import d.sp.annotation.Table;

/**
 * Content URIs of the tables of a {@link SimpleProvider}:
 * <ul>
 * <li>content://{authority}/{table} for the table,</li>
 * <li>content://{authority}/{table}/{_id} for one row.</li>
 * </ul>
 * An instance describes one such URI, as matched by {@link SimpleProvider#getContract(Uri)}.
 */
public final class SimpleContract {

    /**
     * The value that {@link #getBooleanQueryParameter(Uri, String, boolean)} reads as true.
     */
    public static final String TRUE_AS_STRING = Boolean.toString(true);

    /**
     * The table class of the URI (annotated with {@link Table}).
     */
    public final Class<?> tableClass;

    /**
     * The table name.
     */
    public final String table;

    /**
     * Whether the URI names one row (of {@link #id}) rather than the table.
     */
    public final boolean item;

    /**
     * The row id of an item URI.
     */
    public final long id;

    SimpleContract(Class<?> tableClass, boolean item, long id) {
        this.tableClass = tableClass;
        this.table = getTableName(tableClass);
        this.item = item;
        this.id = id;
    }

    /**
     * The table name given by the class's {@link Table} annotation.
     *
     * @throws IllegalArgumentException if the class has no {@link Table} annotation.
     */
    static String getTableName(Class<?> tableClass) {
        Table table = tableClass.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException("Not a table class: " + tableClass.getName());
        }
        return table.value();
    }

    /**
     * The URI of a table, under the first authority of an authorities string such as "a;b".
     */
    public static Uri getContentUri(String authorities, Class<?> tableClass) {
        String authority = authorities;
        int i = authority.indexOf(';');
        if (i >= 0) {
            authority = authority.substring(0, i);
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(getTableName(tableClass))
                .build();
    }

    /**
     * The URI of a table of the provider class, whose authorities come from the manifest.
     */
    public static Uri getContentUri(Context context, Class<? extends ContentProvider> providerClass, Class<?> tableClass) {
        return getContentUri(SimpleProvider.getAuthorities(context, providerClass), tableClass);
    }

    /**
     * The URI of row {@code id} of a table of the provider class.
     */
    public static Uri getContentItemUri(Context context, Class<? extends ContentProvider> providerClass, Class<?> tableClass, long id) {
        return ContentUris.withAppendedId(getContentUri(context, providerClass, tableClass), id);
    }

    /**
     * The MIME type of one item served under the authorities.
     */
    public static String getContentItemType(String authorities) {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + authorities;
    }

    /**
     * The MIME type of a table served under the authorities.
     */
    static String getContentType(String authorities) {
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + authorities;
    }

    /**
     * Reads a boolean query parameter: absent gives {@code def}; "false" (any case) and "0" give
     * false; any other value gives true.
     */
    public static boolean getBooleanQueryParameter(Uri uri, String key, boolean def) {
        return uri.getBooleanQueryParameter(key, def);
    }
}
