/*
 * Binds Cfg to an Android Context so that files live in the app's files directory. default_
 * returns an instance with a fixed file name.
 */
package app.cfg

import android.content.Context
import java.io.File

public class ShitCfg(
    private val context: Context,
    file_name: String
) : Cfg(file_name) {
    override fun storage_directory(): File {
        return context.filesDir!!
    }

    public companion object {
        public fun default_(
            context: Context
        ): Cfg {
            return ShitCfg(context, "2cc0afb5-f075aa9d-a2774fe0-8713c8ab::file-name")
        }
    }
}
