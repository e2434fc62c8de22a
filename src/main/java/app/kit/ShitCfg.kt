/*
 * Gives Java callers a static way to get app.cfg.ShitCfg's default Cfg.
 */
package app.kit

import android.content.Context
import app.cfg.Cfg

object ShitCfg {
    @JvmStatic
    fun make_default(context: Context): Cfg {
        return app.cfg.ShitCfg.default_(context)
    }
}
