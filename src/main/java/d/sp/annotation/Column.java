package d.sp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static String field of a {@link Table} class as one column; the field's value is the
 * column name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * SQLite storage classes used by the contracts.
     */
    enum Type {
        INTEGER,
        TEXT,
    }

    Type type();

    boolean notNull() default false;

    /**
     * When true, the column gets {@link #defaultValueAsLong()} as its SQL DEFAULT.
     */
    boolean hasDefaultValue() default false;

    long defaultValueAsLong() default 0L;
}
