/*
 * Serves a SQLite database of verified JAR files and the signer certificate hashes found in each.
 * A query on the JarFiles table with generate_hint=true is post-processed: its rows are copied
 * into an in-memory cursor with an extra virtual column naming a known company signer. The signer
 * lookup queries JarFileCerts for all ids in the result and matches each SHA-512 against
 * CompanyApkCerts.COMPANIES.
 */
package app.providers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import app.R;
import app.utils.AppSettings;
import app.utils.CompanyApkCerts;

import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.database.BaseTimingTable;
import d.sp.utils.Strings;

public class VerificationJarFilesProvider extends SimpleProvider {

	/**
	 * Boolean query parameter; when absent or false, the plain cursor from the superclass is
	 * returned.
	 */
	public static final String PARAM_GENERATE_HINT = "generate_hint";

	@Override
    public String getDatabaseFileName() {
        return "verification-jar-files.sqlite";
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c;
		
		c = super.query(uri, projection, selection, selectionArgs, sortOrder);
		
		// Hints are built only for the JarFiles table and only when the result includes _id, since
		// ids are the key for the certificate lookup.
		if (SimpleContract.getBooleanQueryParameter(uri, PARAM_GENERATE_HINT, false) 
				&& (getContract(uri).tableClass == JarFiles.class)
				&& (null != c) && (c.getColumnIndex(BaseColumns._ID) >= 0)) {
			c = generateHints(c);
			// The replacement cursor has no notification uri of its own, so it is set again for
			// change observers.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		
		return c;
	}
	
	private Cursor generateHints(final Cursor c) {
		String cert;
		String n;
		long id;
		Cursor names;
		
		// create cursor with new column
		final int old_column_count = c.getColumnCount();
		// The same columns as the input, plus the virtual signer hint appended last.
		final String[] column_names = new String[old_column_count + 1];
		System.arraycopy(c.getColumnNames(), 0, column_names, 0, old_column_count);
		column_names[old_column_count] = JarFiles.VIRTUAL_COLUMN_SIGNER_HINT;
		MatrixCursor final_cursor = new MatrixCursor(column_names);
		
		try {
			// An empty input skips all work and returns a cursor with the extended columns but no
			// rows.
			if (c.moveToFirst()) {
				
				final int v_id = c.getColumnIndex(BaseColumns._ID);
				final int 
					v_date_created = c.getColumnIndex("_date_created"),
					v_date_modified = c.getColumnIndex("_date_modified"),
					v_uri = c.getColumnIndex(JarFiles.COLUMN_URI),
					v_result = c.getColumnIndex(JarFiles.COLUMN_RESULT),
					v_display_name = c.getColumnIndex(JarFiles.COLUMN_DISPLAY_NAME)
					;
				
				// generate query
				StringBuilder args = new StringBuilder(Strings.join(JarFileCerts.COLUMN_JAR_FILE_ID, "IN", Character.valueOf('(')));
				// Builds an IN list from every id, with the last row closing the parenthesis; e.g.
				// ids 4 and 9 end the clause with "4,9)".
				do {
					args.append(Long.toString(c.getLong(v_id)));
					args.append(c.isLast()? ')': ',');
				} while (c.moveToNext());
				
				LongSparseArray<String> signer_names = new LongSparseArray<String>();
				// The certificate URI carries no generate_hint parameter, so this nested query
				// takes the plain path.
				names = query(
						SimpleContract.getContentUri(getContext(), VerificationJarFilesProvider.class, JarFileCerts.class), 
						new String[] {JarFileCerts.COLUMN_JAR_FILE_ID, JarFileCerts.COLUMN_CERT_SHA512}, 
						args.toString(), null, null);
				try {
					if ((null != names) && names.moveToFirst()) {
						final int x_jar_file_id = names.getColumnIndex(JarFileCerts.COLUMN_JAR_FILE_ID),
									x_sha = names.getColumnIndex(JarFileCerts.COLUMN_CERT_SHA512);
						do {
							id = names.getLong(x_jar_file_id);
							// Once an id has a matched company, its later certificate rows are
							// skipped; an id with no match keeps being checked against its
							// remaining certificates.
							if (signer_names.indexOfKey(id) < 0) {
								cert = names.getString(x_sha);
								
								companies:
								for (CompanyApkCerts ci : CompanyApkCerts.COMPANIES) {
									for (String x : ci.certSha512s) {
										if (x.equals(cert)) {
											signer_names.put(id, getContext().getString(ci.resName));
											// Stops at the first company whose hash list contains
											// the certificate.
											break companies;
										}
									}
								}
							}

						} while (names.moveToNext());
					}
				} finally {
					if (null != names) {
						names.close();
					}
				}
				
				// the result is not used
				AppSettings.isProAccount(getContext());
				
				// Rewinds to copy rows, since the id pass above left the cursor past the last row.
				c.moveToFirst();
				do {
					final MatrixCursor.RowBuilder rb = final_cursor.newRow();
					id = c.getLong(v_id);

					
					// Values are added in column order, each matched by name to the source column
					// it is read from.
					for (int i = 0; i < old_column_count + 1; ++i) {
						if (BaseColumns._ID.equals(column_names[i])) {
							rb.add(Long.valueOf(id));
						} else if ("_date_created".equals(column_names[i])) {
							rb.add(Long.valueOf(c.getLong(v_date_created)));
						} else if ("_date_modified".equals(column_names[i])) {
							rb.add(Long.valueOf(c.getLong(v_date_modified)));
						} else if (JarFiles.COLUMN_URI.equals(column_names[i])) {
							rb.add(c.getString(v_uri));
						} else if (JarFiles.COLUMN_RESULT.equals(column_names[i])) {
							rb.add(Integer.valueOf(c.getInt(v_result)));
						} else if (JarFiles.COLUMN_DISPLAY_NAME.equals(column_names[i])) {
							rb.add(c.getString(v_display_name));
						} else if (JarFiles.VIRTUAL_COLUMN_SIGNER_HINT.equals(column_names[i])) {
							n = signer_names.get(id);
							// Jars without a matched company get null rather than a formatted
							// string.
							rb.add(TextUtils.isEmpty(n) ? null : getContext().getString(R.string.ptext__by_x, n));
						}
					}
				} while (c.moveToNext());
			}
		} finally {
			// The source cursor is closed in every case, and only the matrix cursor is returned.
			c.close();
		}
		return final_cursor;
	}
	
	@SuppressWarnings({ "unused", "WeakerAccess" })
    @Table(value = JarFiles.TABLE_NAME, defaultSortOrder = "_date_modified DESC")
    public interface JarFiles extends BaseTimingTable {
		static final String TABLE_NAME = "jar_files";
		
		public static final int RESULT_SIGNED_AND_MODIFIED = -2, RESULT_NOT_SIGNED = -1, RESULT_SIGNED = 0;
		
		
        /**
         * file uri
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_URI = "uri";

		// Not annotated as a column, so it exists only in hinted query results, never in the
		// table.
		public static final String VIRTUAL_COLUMN_SIGNER_HINT = "__virtual__signer_hint";
		
		/**
		 * file verification result: {@link #RESULT_SIGNED}, {@link #RESULT_NOT_SIGNED} or
		 * {@link #RESULT_SIGNED_AND_MODIFIED}.
		 */
		@Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_RESULT = "result";

		/**
		 * file display name.
		 */
		@Column(type = Column.Type.TEXT)
        public static final String COLUMN_DISPLAY_NAME = "display_name";
    }

	@SuppressWarnings({ "unused", "WeakerAccess" })
    @Table(JarFileCerts.TABLE_NAME)
    public interface JarFileCerts extends BaseTable {
		// Each row links one certificate hash to a jar_files row by its _id, and one jar may have
		// several rows.
		static final String TABLE_NAME = "jar_file_certs";
        /**
         * id of the file in the jar_files table
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_JAR_FILE_ID = "jar_file_id";

        /**
         * jar file signer certificate SHA512
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_CERT_SHA512 = "cert_sha512";
	}
}
