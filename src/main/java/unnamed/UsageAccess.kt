/*
 * Asks AppOpsManager whether this app's uid and package are allowed the usage-stats op; only
 * MODE_ALLOWED counts as held, so a default mode reads as false.
 */
package unnamed

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import com.didichuxing.doraemonkit.util.Utils

object UsageAccess {
    /** The app ops allow this app to read usage stats. */
    fun hasPermission(): Boolean {
        val app = Utils.getApp()
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName) == AppOpsManager.MODE_ALLOWED
    }
}
