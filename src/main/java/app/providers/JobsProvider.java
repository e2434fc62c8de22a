package app.providers;

import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTimingTable;

/**
 * Provider for the jobs table in jobs.sqlite. Rows come back most recently modified first unless
 * the caller sorts otherwise.
 */
public class JobsProvider extends SimpleProvider {

	@Override
    public String getDatabaseFileName() {
        return "jobs.sqlite";
    }


    @SuppressWarnings({ "unused", "WeakerAccess" })
    @Table(value = Jobs.TABLE_NAME, defaultSortOrder = "_date_modified DESC")
    public interface Jobs extends BaseTimingTable {
        // Also used by the @Table annotation, so changing it renames the SQL table.
        static final String TABLE_NAME = "jobs";

        /**
         * type of job, could be user defined.
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_TYPE = "type";

        /**
         * status of job, one of:
         * <p>{@link #STATUS_ON_GOING}</p>
         * <p>{@link #STATUS_DONE}</p>
         * <p>{@link #STATUS_FAILED}</p>
         * could be user defined in applications, see {@link #STATUS_USER_DEFINED}.
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_STATUS = "status";

        /**
         * resource given to the job.
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_RESOURCE = "resource";

        /**
         * error code if any (e.g. {@link #ERROR_USER_DEFINED}).
         */
        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = Jobs.ERROR_NONE)
        public static final String COLUMN_ERROR_CODE = "error_code";

        /**
         * a name that can help user identify this job.
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_NAME = "name";

        
        
        // Built-in error codes are zero or negative. Application codes begin at
        // ERROR_USER_DEFINED. ERROR_NONE is the column default, so a row inserted without an error
        // code reads 0.
        public static final int ERROR_INTERRUPTED = -3;
        public static final int ERROR_IO = -2;
        public static final int ERROR_UNKNOWN = -1;
        public static final int ERROR_NONE = 0;
        public static final int ERROR_USER_DEFINED = 1;
        
        // Statuses follow the same scheme: reserved values are zero or below, and
        // STATUS_USER_DEFINED marks where application values begin.
        public static final int STATUS_FAILED = -2;
        public static final int STATUS_ON_GOING = -1;
        public static final int STATUS_DONE = 0;
        public static final int STATUS_USER_DEFINED = 1;
    }
}
