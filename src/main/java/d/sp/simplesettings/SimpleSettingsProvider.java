/*
 * Keeps string settings as key/value rows in a SQLite table reached through a content provider,
 * with typed and encrypted accessors layered on top. The provider picks its database file name
 * and, when the database is first created, seeds one uid row holding random bytes. The nested
 * SimpleSettings class holds static helpers that query, update, insert and delete rows through the
 * ContentResolver, using a content URI built from an authorities string. The X methods encrypt on
 * write and decrypt on read with a key derived from that uid row, so they need the row to exist
 * and stay unchanged. Overloads come in three tiers: explicit authorities, a provider class whose
 * authorities are looked up, and the default SimpleSettingsProvider class.
 */
package d.sp.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import d.jrae.Base36;
import d.jrae.JrAE;
import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.SynchronizedProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTimingTable;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import unnamed.ThrowHelpers;

public class SimpleSettingsProvider extends SynchronizedProvider
{
    /**
     * Used only when the base class reports no file name of its own.
     */
    public static final String DEFAULT_DATABASE_FILE_NAME = "simple-settings.8f0c7dd3-8671-464d-982e-fa8d93658938.sqlite";



    @Override
    public String getDatabaseFileName ()
    {
        // TextUtils.isEmpty covers both null and "", so either result falls back to the default
        // name.
        String databaseFileName = super.getDatabaseFileName();

        if (TextUtils.isEmpty(databaseFileName)) {
            return DEFAULT_DATABASE_FILE_NAME;
        }

        return databaseFileName;
    }

    @Override
    public Class<?>[] getTableClassesContainers ()
    {
        // Lists this class as the container to scan for tables; the nested SimpleSettings class is
        // the one carrying the @Table annotation.
        return new Class[] {SimpleSettingsProvider.class};
    }

    @Override
    public void onAfterDatabaseCreated (SQLiteDatabase database)
    {
        // The base class runs first, before the default row is inserted into the simple_settings
        // table.
        super.onAfterDatabaseCreated(database);

        // default rows
        final long now = System.currentTimeMillis();
        ContentValues values;

        values = new ContentValues();
        values.put(SimpleSettings.COLUMN_KEY,           SimpleSettings.KEY_UID);
        // 512 random bytes from SecureRandom.getSeed, stored as Base36 text. This runs only when
        // the database is created, so the uid stays fixed afterwards and every X value written
        // later is bound to it.
        values.put(SimpleSettings.COLUMN_VALUE,         Base36.toBase36(SecureRandom.getSeed(512)));
        // Both timing columns get the same instant, so created and modified match for the seeded
        // row.
        values.put("_date_created",    now);
        values.put("_date_modified",   now);
        database.insert(SimpleSettings.TABLE_NAME, null, values);
    }



    /**
     * Static-only helper class; the private constructor keeps it from being instantiated.
     */
    @Table(SimpleSettings.TABLE_NAME)
    public static class SimpleSettings implements BaseTimingTable
    {
        private SimpleSettings()
        {
        }


        public static final String TABLE_NAME           = "simple_settings";

        @Column(notNull = true, type = Column.Type.TEXT)
        public static final String COLUMN_KEY           = "key";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE         = "value";


        /**
         * Shared prefix for keys this class reserves for itself; KEY_UID is built from it, so
         * caller keys should not start with it.
         */
        public static final String KEY_PREFIX           = "8ceade41-9d23-45b6-ae22-fe4f163f0c7d_";
        public static final String KEY_UID              = KEY_PREFIX + "uid";



        /**
         * The key is quoted with sqlEscapeString and written into the selection, so no selection
         * arguments are passed. Returns the number of rows removed, which is 0 when the key is
         * absent and more than 1 if the key appears on several rows.
         */
        public static int deleteKey (Context context, String authorities, String key)
        {
            Uri uri = SimpleContract.getContentUri(authorities, SimpleSettings.class);
            String selection = COLUMN_KEY + " = " + DatabaseUtils.sqlEscapeString(key);
            return context.getContentResolver().delete(uri, selection, null);
        }

        /**
         * Falls back to def only when the key is missing or its value is null or empty. Any other
         * text goes to Boolean.parseBoolean, which gives true only for "true" in any letter case,
         * so a stored "yes" yields false, not def.
         */
        public static boolean getBoolean (Context context, String authorities, String key, boolean def)
        {
            String value = getValue(context, authorities, key, null);

            if (TextUtils.isEmpty(value)) {
                return def;
            }

            return Boolean.parseBoolean(value);
        }

        /**
         * Reads only the first matching row; returns -1 when there is no row or the resolver
         * returns a null cursor.
         */
        public static long getDateCreated (Context context, String authorities, String key)
        {
            Uri uri = SimpleContract.getContentUri(authorities, SimpleSettings.class);
            String[] projection = new String[]{
                "_date_created",
            };
            String selection = COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(key);
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);

            // The finally block closes the cursor on every path, including the early return and
            // any exception thrown while reading.
            try {
                if (cursor != null  &&  cursor.moveToFirst()) {
                    return cursor.getLong(cursor.getColumnIndex("_date_created"));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return -1L;
        }

        /**
         * Same lookup as getDateCreated but on _date_modified; -1 signals that no row matched.
         */
        public static long getDateModified (Context context, String authorities, String key)
        {
            Uri uri = SimpleContract.getContentUri(authorities, SimpleSettings.class);
            String[] projection = new String[]{
                "_date_modified",
            };
            String selection = COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(key);
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);

            try {
                if (cursor != null  &&  cursor.moveToFirst()) {
                    return cursor.getLong(cursor.getColumnIndex("_date_modified"));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return -1L;
        }

        /**
         * def covers only a missing or empty value; text that is not a number makes
         * Double.parseDouble throw NumberFormatException.
         */
        public static double getDouble (Context context, String authorities, String key, double def)
        {
            String value = getValue(context, authorities, key, null);

            if (TextUtils.isEmpty(value)) {
                return def;
            }

            return Double.parseDouble(value);
        }

        public static float getFloat (Context context, String authorities, String key, float def)
        {
            String value = getValue(context, authorities, key, null);

            if (TextUtils.isEmpty(value)) {
                return def;
            }

            return Float.parseFloat(value);
        }

        /**
         * A stored "42" gives 42, while "1.5" or a value beyond int range makes Integer.parseInt
         * throw instead of returning def.
         */
        public static int getInt (Context context, String authorities, String key, int def)
        {
            String value = getValue(context, authorities, key, null);

            if (TextUtils.isEmpty(value)) {
                return def;
            }

            return Integer.parseInt(value);
        }

        public static long getLong (Context context, String authorities, String key, long def)
        {
            String value = getValue(context, authorities, key, null);

            if (TextUtils.isEmpty(value)) {
                return def;
            }

            return Long.parseLong(value);
        }

        /**
         * Reads the seeded uid row and decodes it from Base36 text back to bytes.
         */
        @SuppressWarnings("ConstantConditions")
        public static final byte[] getUid (Context context, String authorities)
            throws NullPointerException
        {
            String v36 = getValue(context, authorities, KEY_UID,    null);
            byte[] uid = Base36.toBytes(v36);

            // An empty decode is not treated as a valid uid; ThrowHelpers.throwNullPointer is
            // called, and the method declares NullPointerException for this case.
            if (uid.length != 0) {
                return uid;
            }

            ThrowHelpers.throwNullPointer("It's NOT null, but " + "empty" + ".");
            return null;
        }

        /**
         * def is returned only when no row matches. A row that exists but holds a null value
         * returns null, because getString yields null for a SQL NULL column.
         */
        public static String getValue (Context context, String authorities, String key, String def)
        {
            Uri uri = SimpleContract.getContentUri(authorities, SimpleSettings.class);
            String[] projection = new String[]{
                COLUMN_VALUE,
            };
            String selection = COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(key);
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);

            try {
                if (cursor != null  &&  cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return def;
        }

        /**
         * Same default rules as getBoolean, but applied to the decrypted text from getXValue.
         */
        public static boolean getXBoolean (Context context, String authorities, String key, boolean def)
        {
            String xvalue = getXValue(context, authorities, key);

            if (TextUtils.isEmpty(xvalue)) {
                return def;
            }

            return Boolean.parseBoolean(xvalue);
        }

        public static double getXDouble (Context context, String authorities, String key, double def)
        {
            String xvalue = getXValue(context, authorities, key);

            if (TextUtils.isEmpty(xvalue)) {
                return def;
            }

            return Double.parseDouble(xvalue);
        }

        public static float getXFloat (Context context, String authorities, String key, float def)
        {
            String xvalue = getXValue(context, authorities, key);

            if (TextUtils.isEmpty(xvalue)) {
                return def;
            }

            return Float.parseFloat(xvalue);
        }

        public static int getXInt (Context context, String authorities, String key, int def)
        {
            String xvalue = getXValue(context, authorities, key);

            if (TextUtils.isEmpty(xvalue)) {
                return def;
            }

            return Integer.parseInt(xvalue);
        }

        public static long getXLong (Context context, String authorities, String key, long def)
        {
            String xvalue = getXValue(context, authorities, key);

            if (TextUtils.isEmpty(xvalue)) {
                return def;
            }

            return Long.parseLong(xvalue);
        }

        /**
         * Reverses setXValue: decodes the Base36 text to bytes, then decrypts them with a key
         * computed from the uid. Returns null for a missing, null or empty value, and after
         * logging when the digest algorithm is unavailable.
         */
        public static String getXValue (Context context, String authorities, String key)
        {
            String value = getValue(context, authorities, key,    null);

            if (TextUtils.isEmpty(value)) {
                return null;
            }

            try {
                String algorithm = "MD5";
                int opmode = 1;
                // The key comes from passing the uid through JrAE.digest with the named algorithm,
                // so it changes if the uid row changes, and values written under an older uid will
                // not decrypt to the same text.
                byte[] key_ = JrAE.digest(algorithm, getUid(context, authorities));
                byte[] plaintext = Base36.toBytes(value);
                byte[] ciphertext_ = JrAE.decrypt(context, opmode, key_, plaintext, null);
                      // Builds the String with the platform default charset, matching the getBytes
                      // call in setXValue.
                      String xvalue = new String(ciphertext_);

                return xvalue;
            } catch (NoSuchAlgorithmException e) {
                Log.e("D::SP::0.3.0+d", e.getMessage(), e);
            }

            return null;
        }

        /**
         * Tries an update first; only when no row was changed does it add the key column and
         * insert, giving upsert behaviour. With duplicate keys the update rewrites every matching
         * row.
         */
        public static void setValue (Context context, String authorities, String key, String value)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VALUE,    value);
            Uri uri = SimpleContract.getContentUri(authorities, SimpleSettings.class);
            String selection = COLUMN_KEY + " = " + DatabaseUtils.sqlEscapeString(key);
            if (context.getContentResolver().update(uri, values, selection, null) <= 0) {
                // The key is added only for the insert; the update leaves the key column alone and
                // changes just the value.
                values.put(COLUMN_KEY,  key);
                context.getContentResolver().insert(uri, values);
            }
        }

        /**
         * A null value is stored as plain null without encryption, so getXValue later returns null
         * for it.
         */
        public static void setXValue (Context context, String authorities, String key, String xvalue)
        {
            if (xvalue == null) {
                setValue(context, authorities, key, xvalue);
                return;
            }

            String value;

            // Order matters: encrypt the platform-charset bytes, then Base36-encode, then store
            // through setValue. getXValue undoes these steps in reverse.
            try {
                String algorithm = "MD5";
                int opmode = 1;
                byte[] key_ = JrAE.digest(algorithm, getUid(context, authorities));
                byte[] plaintext = xvalue.getBytes();
                byte[] ciphertext_ = JrAE.encrypt(context, opmode, key_, plaintext);
                      value = Base36.toBase36(ciphertext_);
            } catch (NoSuchAlgorithmException e) {
                Log.e("D::SP::0.3.0+d", e.getMessage(), e);
                return;
            }

            setValue(context, authorities, key, value);
        }

        /**
         * Converts the object with toString, keeping null as null, and hands it to the String
         * overload rather than calling itself again.
         */
        public static void setValue (Context context, String authorities, String key, Object value)
        {
            setValue(context, authorities, key, value == null ? (String) null : value.toString());
        }

        public static void setXValue (Context context, String authorities, String key, Object value)
        {
            setXValue(context, authorities, key, value == null ? (String) null : value.toString());
        }



        /**
         * Looks up the authorities registered for the provider class p, then delegates to the
         * authorities overload. Every method that takes a provider class works the same way.
         */
        public static boolean getXBoolean (Context context, Class<? extends SimpleSettingsProvider> p, String key, boolean def)
        {
            return getXBoolean(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        public static double getXDouble (Context context, Class<? extends SimpleSettingsProvider> p, String key, double def)
        {
            return getXDouble(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        public static float getXFloat (Context context, Class<? extends SimpleSettingsProvider> p, String key, float def)
        {
            return getXFloat(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        public static int getXInt (Context context, Class<? extends SimpleSettingsProvider> p, String key, int def)
        {
            return getXInt(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        public static long getXLong (Context context, Class<? extends SimpleSettingsProvider> p, String key, long def)
        {
            return getXLong(context, SimpleProvider.getAuthorities(context, p), key, def);
        }



        public static boolean getBoolean (Context context, Class<? extends SimpleSettingsProvider> p, String key, boolean def)
        {
            return getBoolean(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        public static double getDouble (Context context, Class<? extends SimpleSettingsProvider> p, String key, double def)
        {
            return getDouble(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        public static float getFloat (Context context, Class<? extends SimpleSettingsProvider> p, String key, float def)
        {
            return getFloat(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        public static int getInt (Context context, Class<? extends SimpleSettingsProvider> p, String key, int def)
        {
            return getInt(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        public static long getLong (Context context, Class<? extends SimpleSettingsProvider> p, String key, long def)
        {
            return getLong(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        /**
         * Resolves the authorities of p and then reads the uid stored under them, so separate
         * provider classes can each hold their own uid.
         */
        public static final byte[] getUid (Context context, Class<? extends SimpleSettingsProvider> p)
            throws NullPointerException
        {
            return getUid(context, SimpleProvider.getAuthorities(context, p));
        }



        public static int deleteKey (Context context, Class<? extends SimpleSettingsProvider> p,
                String key)
        {
            return deleteKey(context, SimpleProvider.getAuthorities(context, p), key);
        }

        public static void setValue (Context context, Class<? extends SimpleSettingsProvider> p,
                String key, String value)
        {
            setValue(context, SimpleProvider.getAuthorities(context, p), key, value);
        }

        public static long getDateCreated (Context context, Class<? extends SimpleSettingsProvider> p,
                String key)
        {
            return getDateCreated(context, SimpleProvider.getAuthorities(context, p), key);
        }

        public static long getDateModified (Context context, Class<? extends SimpleSettingsProvider> p,
                String key)
        {
            return getDateModified(context, SimpleProvider.getAuthorities(context, p), key);
        }

        public static String getValue (Context context, Class<? extends SimpleSettingsProvider> p,
                String key)
        {
            // The null default means a missing key yields null.
            return getValue(context, p, key, null);
        }

        public static String getValue (Context context, Class<? extends SimpleSettingsProvider> p,
                String key, String def)
        {
            return getValue(context, SimpleProvider.getAuthorities(context, p), key, def);
        }

        public static String getXValue (Context context, Class<? extends SimpleSettingsProvider> p,
                String key)
        {
            return getXValue(context, SimpleProvider.getAuthorities(context, p), key);
        }

        public static void setXValue (Context context, Class<? extends SimpleSettingsProvider> p,
                String key, String xvalue)
        {
            setXValue(context, SimpleProvider.getAuthorities(context, p), key, xvalue);
        }

        public static void setValue (Context context, Class<? extends SimpleSettingsProvider> p,
                String key, Object value)
        {
            // Passes the string form to the String overload for provider classes, which then
            // resolves authorities.
            setValue(context, p, key, value == null ? (String) null : value.toString());
        }

        public static void setXValue (Context context, Class<? extends SimpleSettingsProvider> p,
                String key, Object value)
        {
            setXValue(context, p, key, value == null ? (String) null : value.toString());
        }



        /**
         * The overloads without a provider class or authorities all target SimpleSettingsProvider
         * itself.
         */
        public static int deleteKey (Context context, String key)
        {
            return deleteKey(context, SimpleSettingsProvider.class, key);
        }

        public static long getDateCreated (Context context, String key)
        {
            return getDateCreated(context, SimpleSettingsProvider.class, key);
        }

        public static long getDateModified (Context context, String key)
        {
            return getDateModified(context, SimpleSettingsProvider.class, key);
        }

        public static final byte[] getUid (Context context)
            throws NullPointerException
        {
            return getUid(context, SimpleSettingsProvider.class);
        }

        public static String getValue (Context context, String key)
        {
            // Delegates with a null default, so a missing key yields null here too.
            return getValue(context, key, null);
        }

        public static String getValue (Context context, String key, String def)
        {
            return getValue(context, SimpleSettingsProvider.class, key, def);
        }

        public static String getXValue (Context context, String key)
        {
            return getXValue(context, SimpleSettingsProvider.class, key);
        }

        public static void setValue (Context context, String key, Object value)
        {
            // Reaches the String overload below, which then goes through the default provider
            // class.
            setValue(context, key, value == null ? (String) null : value.toString());
        }

        public static void setXValue (Context context, String key, Object value)
        {
            // Goes to the provider-class Object overload, which converts the value and then
            // encrypts it.
            setXValue(context, SimpleSettingsProvider.class, key, value);
        }

        public static void setValue (Context context, String key, String value)
        {
            setValue(context, SimpleSettingsProvider.class, key, value);
        }

        public static void setXValue (Context context, String key, String xvalue)
        {
            setXValue(context, SimpleSettingsProvider.class, key, xvalue);
        }



        /**
         * Decrypted reads against the default provider; the def rules are the same as in the
         * authorities overloads.
         */
        public static boolean getXBoolean (Context context, String key, boolean def)
        {
            return getXBoolean(context, SimpleSettingsProvider.class, key, def);
        }

        public static double getXDouble (Context context, String key, double def)
        {
            return getXDouble(context, SimpleSettingsProvider.class, key, def);
        }

        public static float getXFloat (Context context, String key, float def)
        {
            return getXFloat(context, SimpleSettingsProvider.class, key, def);
        }

        public static int getXInt (Context context, String key, int def)
        {
            return getXInt(context, SimpleSettingsProvider.class, key, def);
        }

        public static long getXLong (Context context, String key, long def)
        {
            return getXLong(context, SimpleSettingsProvider.class, key, def);
        }



        /**
         * Plain, unencrypted typed reads against the default provider; a stored value that cannot
         * be parsed still throws rather than returning def.
         */
        public static boolean getBoolean (Context context, String key, boolean def)
        {
            return getBoolean(context, SimpleSettingsProvider.class, key, def);
        }

        public static double getDouble (Context context, String key, double def)
        {
            return getDouble(context, SimpleSettingsProvider.class, key, def);
        }

        public static float getFloat (Context context, String key, float def)
        {
            return getFloat(context, SimpleSettingsProvider.class, key, def);
        }

        public static int getInt (Context context, String key, int def)
        {
            return getInt(context, SimpleSettingsProvider.class, key, def);
        }

        public static long getLong (Context context, String key, long def)
        {
            return getLong(context, SimpleSettingsProvider.class, key, def);
        }
    }
}
