package d.sp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a contract class (nested in a provider's table classes container) as one SQL table.
 * {@link d.sp.SimpleProvider} creates the table from the class's {@link Column} fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * The table name, which is also the first path segment of the table's content URIs.
     */
    String value();

    /**
     * The ORDER BY clause used when a query gives no sort order. Empty means none.
     */
    String defaultSortOrder() default "";
}
