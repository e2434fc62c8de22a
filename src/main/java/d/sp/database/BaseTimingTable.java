package d.sp.database;

/**
 * A {@link BaseTable} whose rows carry their creation and last modification times (epoch
 * millis). {@link d.sp.SimpleProvider} fills them on insert and update when the values lack them.
 */
public interface BaseTimingTable extends BaseTable {

    String _DATE_CREATED = "_date_created";

    String _DATE_MODIFIED = "_date_modified";
}
