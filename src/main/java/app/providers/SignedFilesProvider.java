/*
 * Keeps a SQLite database of signed output files and of the keystores used to sign them, with
 * schema upgrades and a seeded default keystore row. On creation the database gets one keystore
 * row built from a bundled raw resource, but only if its alias certificate can be read and has a
 * positive expiry. Keystore and alias passwords are stored encrypted with a key taken from
 * SimpleSettings.getUid and written as Base36 text. decryptPassword must therefore run with the
 * same settings uid that encryptPassword used. Upgrades add columns step by step according to the
 * old version.
 */
package app.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import app.R;
import app.services.DbUpdater;

import d.jrae.Base36;
import d.jrae.JrAE;
import d.res.Ru;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTimingTable;
import d.sp.simplesettings.SimpleSettingsProvider;
import d.sp.utils.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SignedFilesProvider extends SimpleProvider {

	@Override
    public String getDatabaseFileName() {
        return "signed-files.sqlite";
    }

	@Override
    public int getDatabaseVersion() {
        // Raising this number makes onDatabaseUpgrade run on existing databases, and each new
        // version needs a matching branch there.
        return 3;
    }

	@Override
	public void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onDatabaseUpgrade(db, oldVersion, newVersion);
		boolean version2Upgrade = false;
		boolean version3Upgrade = false;
		
		// Picks the steps from the old version: 1 runs both, 2 runs only the version-3 step, and
		// any other value runs none. Example: upgrading from 1 to 3 first adds the sha1 column,
		// then the display-name column.
		switch (oldVersion) {
			case 1:
				// version 3 requires both 2 and 3 specific upgrades..
				version2Upgrade = true;
				version3Upgrade = true;
				break;
			case 2:
				version3Upgrade = true;
				break;
		}
		if (version2Upgrade) {
			// SQLite only allows adding a NOT NULL column when it has a non-null default, hence
			// the empty-string default for rows that already exist.
			db.execSQL(Strings.join("ALTER", "TABLE", KeystoreFiles.TABLE_NAME, "ADD", 
					"COLUMN", KeystoreFiles.COLUMN_SHA1, "TEXT", "NOT", "NULL", "DEFAULT", 
					DatabaseUtils.sqlEscapeString("")));
			DbUpdater.run(getContext());
		}
		if (version3Upgrade) {
			// The new column is nullable, so existing signed-file rows simply get null display
			// names.
			db.execSQL(Strings.join("ALTER", "TABLE", SignedFiles.TABLE_NAME, "ADD", 
					"COLUMN", SignedFiles.COLUMN_ZIP_URI_DISPLAY_NAME, "TEXT"));
		}
	}

	private void addDefaultKeystoreFileToDatabase(SQLiteDatabase database) {
		// getAliasExpirationDate reads the keystore through a ContentResolver, so the raw resource
		// is addressed as a URI rather than by resource id.
		Uri keyUri = Ru.getResNameUri(getContext(), R.raw.jks__debugging);

		final char[] pass = KeystoreFiles.DEFAULT_PASSWORD;
		final String alias = KeystoreFiles.DEFAULT_ALIAS;
		final Context context = getContext();
		
		long alias_expiration_date;
		// The keystore password and the alias password are the same value here, so one char array
		// is passed for both.
		try {
			alias_expiration_date = KeystoreFiles.getAliasExpirationDate(context, keyUri,
					KeystoreFiles.DEFAULT_TYPE,
					pass, alias, pass);
		} catch (Throwable t) {
			// Any failure, including a missing resource or a wrong entry type, leaves the table
			// without a default row instead of failing database creation.
			Log.e("APKS#201/7.4.4", t.getMessage(), t);
			return;
		}
		
		if (alias_expiration_date <= 0) {
			// invalid keystore
			return;
		}

		ContentValues values = new ContentValues();
		// A fixed id, so on a freshly created database the default keystore sits at DEFAULT_ID.
		values.put(BaseColumns._ID, KeystoreFiles.DEFAULT_ID);
		values.put("_date_created", System.currentTimeMillis());
		values.put("_date_modified", System.currentTimeMillis());
		values.put(KeystoreFiles.COLUMN_ALIAS, KeystoreFiles.DEFAULT_ALIAS);
		values.put(KeystoreFiles.COLUMN_URI, keyUri.toString());
		values.put(KeystoreFiles.COLUMN_TYPE, KeystoreFiles.DEFAULT_TYPE);
		// Encrypting with the current settings uid ties the stored value to that uid;
		// decryptPassword recovers the plain password only with the same one.
		values.put(KeystoreFiles.COLUMN_ENCRYPTED_PASSWORD, 
				new String(KeystoreFiles.encryptPassword(getContext(), pass)));
		values.put(KeystoreFiles.COLUMN_ALIAS, KeystoreFiles.DEFAULT_ALIAS);
		values.put(KeystoreFiles.COLUMN_ENCRYPTED_ALIAS_PASSWORD, 
				new String(KeystoreFiles.encryptPassword(getContext(), pass)));
		values.put(KeystoreFiles.COLUMN_ALIAS_EXPIRATION_DATE, alias_expiration_date);
		values.put(KeystoreFiles.COLUMN_SHA1, KeystoreFiles.DEFAULT_KEYSTORE_SHA1);
		
		database.insert(KeystoreFiles.TABLE_NAME, null, values);
	}

	@Override
	public void onAfterDatabaseCreated(SQLiteDatabase database) {
		super.onAfterDatabaseCreated(database);
		// Runs only on first creation; databases that reach this version through onDatabaseUpgrade
		// get no default row from here.
		addDefaultKeystoreFileToDatabase(database);
	}

	@SuppressWarnings({ "unused", "WeakerAccess" })
    @Table(value = SignedFiles.TABLE_NAME, defaultSortOrder = "_date_modified DESC")
    public interface SignedFiles extends BaseTimingTable {
        static final String TABLE_NAME = "signed_files";

        /**
         * the column id of keystore file
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_KEYSTORE_FILE_ID = "keystore_file_id";

        /**
         * the zip file (which has the apk output) uri
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_ZIP_URI = "zip_uri";
        
        /**
         * zip file display name
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_ZIP_URI_DISPLAY_NAME = "zip_uri_display_name";
        
        /**
         * the apk output uri
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_OUTPUT_URI = "output_uri";

    }

	@SuppressWarnings({"WeakerAccess", "unused"})
    @Table(value = KeystoreFiles.TABLE_NAME, defaultSortOrder = "_date_modified DESC")
    public static final class KeystoreFiles implements BaseTimingTable {

        private KeystoreFiles() {}

        // Used as both the keystore and the alias password for the bundled keystore, and turned
        // into DEFAULT_ALIAS below.
        public static final char[] DEFAULT_PASSWORD = new char[] {'d', 'e', 'b', 'u', 'g', 'g', 'i', 'n', 'g'};
        public static final String DEFAULT_ALIAS = new String(DEFAULT_PASSWORD);
        public static final String DEFAULT_KEYSTORE_FILE_NAME = "default-apk-signer-keystore.p12";
        public static final String DEFAULT_KEYSTORE_SHA1 = "1780e4befa2943106c3c745aa074378608e01850";


        // Reverses encryptPassword: the Base36 text is turned back into bytes, decrypted with the
        // uid as both key arguments, and rebuilt into chars with the platform default charset.
        public static char[] decryptPassword(Context context, char[] encryptedPassword) throws RuntimeException {
            byte[] deviceSpecificKey = SimpleSettingsProvider.SimpleSettings.getUid(context);
            return new String(JrAE.decrypt(deviceSpecificKey, deviceSpecificKey, Base36.toBytes(new String(encryptedPassword)), null)).toCharArray();
        }

        public static char[] encryptPassword(Context context, char[] password) throws RuntimeException {
        	byte[] deviceSpecificKey = SimpleSettingsProvider.SimpleSettings.getUid(context);
        	// The password becomes bytes in the platform default charset and is encrypted with the
        	// uid as both key arguments. The result is written as Base36 so it fits a TEXT column.
        	return Base36.toBase36(JrAE.encrypt(deviceSpecificKey, deviceSpecificKey, new String(password).getBytes())).toCharArray();
        }

        public static long getAliasExpirationDate(Context context, Uri keyUri, String type, 
        			char[] kpass, String alias, char[] apass) 
        		throws IOException, KeyStoreException, NoSuchAlgorithmException, 
        		UnrecoverableEntryException, CertificateException {
        	
        	InputStream in = context.getContentResolver().openInputStream(keyUri);
        	try {
        		KeyStore keystore = KeyStore.getInstance(type);
        		// Loading with the given type (for example PKCS12) throws if the stream holds
        		// another format or the password does not match.
        		keystore.load(in, kpass);
        		
        		// Throws ClassCastException when the alias is not a private-key entry; callers
        		// that catch Throwable treat that as no usable keystore.
        		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) 
        				keystore.getEntry(alias, new KeyStore.PasswordProtection(apass));
        		// Returns the certificate's notAfter as epoch milliseconds, the unit stored in
        		// COLUMN_ALIAS_EXPIRATION_DATE.
        		return ((X509Certificate) entry.getCertificate()).getNotAfter().getTime();
        		
        	} finally {
        		// The stream is closed even when loading or entry lookup throws.
        		in.close();
        	}
        }

        public static final String TABLE_NAME = "keystore_files";
        public static final long DEFAULT_ID = 1;
        public static final String DEFAULT_TYPE = "PKCS12";

        /**
         * the alias in keystore
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_ALIAS = "alias";

        /**
         * keystore uri
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_URI = "uri";

        /**
         * keystore type (e.g. PKCS12 or JKS)
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_TYPE = "type";

        /**
         * encrypted keystore password
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_ENCRYPTED_PASSWORD = "encrypted_password";

        /**
         * encrypted alias password
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_ENCRYPTED_ALIAS_PASSWORD = "encrypted_alias_password";

        /**
         * alias expiration date (epoch millis).
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_ALIAS_EXPIRATION_DATE = "alias_expiration_date";
        
        /**
         * keystore file SHA1
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_SHA1 = "sha1";

    }
}
