package d.sp;

import android.database.Cursor;
import android.util.Log;

/**
 * A collection of static helper methods to work with cursors.
 */
public final class Cursors {
    
    /**
     * Initializes a new instance of that class.
     */
    private Cursors() {}
    
    /**
     * Returns the number of rows inside a cursor.
     * 
     * @param c The cursor to work with.
     * 
     * @return The number of rows.
     */
    public static int getCount(Cursor c) {
        if (c != null) {
            if (!c.isClosed()) {
                try {
                    return c.getCount();
                }
                catch (Throwable ex) {
                    Log.e("D::SP::0.3.0+d",
                          ex.getMessage(), ex);
                }
            }
        }
        
        return 0;
    }
}
