/*
 * Gives its Flutter answer at once, so after the settings page opens the caller must ask again to
 * see the new state.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import io.flutter.plugin.common.MethodChannel

class UsagePermissionHelper {
    /** "1" when usage access is held; else opens its settings page and answers "0". */
    fun requestPermission(activity: Activity, result: MethodChannel.Result) {
        if (UsageAccess.hasPermission()) return result.success("1")
        activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        result.success("0")
    }
}
