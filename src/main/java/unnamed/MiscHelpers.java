/*
 * Unrelated static helpers: colour component reads, a one-level file-tree walk, a
 * foreground-service start, and a generic rethrow that lets checked exceptions escape undeclared.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public abstract class MiscHelpers
{
    /**
     * Reads component index 3 as alpha; getBlueComponent reads index 2 as blue. This fits a
     * three-component model such as RGB, where alpha comes after the colour components.
     */
    public static float getAlphaComponent( Color color ) {
        return color.getComponent(3);
    }

    public static float getBlueComponent( Color color ) {
        return color.getComponent(2);
    }

    public static void walkTree( Path path, Set options, FileVisitor visitor )
    {
        try
        {
            // Depth 1 limits the walk to path and its direct entries. Any exception, including the
            // checked IOException, is rethrown unchanged through rethrow without being declared.
            Files.walkFileTree( path, options, 1, visitor );
        }
        catch ( Throwable e )
        {
            throw rethrow( e );
        }
    }

    public static void startForegroundIntent( Context context, Intent intent )
    {
        context.startForegroundService( intent );
    }

    // Throws any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
