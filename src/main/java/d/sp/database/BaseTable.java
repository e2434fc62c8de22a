package d.sp.database;

import android.provider.BaseColumns;

/**
 * A table with the {@link BaseColumns#_ID} primary key. Ids are never reused (AUTOINCREMENT), so a
 * stored id of a deleted row never points at a later row.
 */
public interface BaseTable extends BaseColumns {
}
