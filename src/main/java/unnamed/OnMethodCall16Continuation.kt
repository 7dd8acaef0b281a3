/*
 * Reports whether UsageAccess grants permission, encoded as the string "1" or "0", and turns any
 * exception into a channel error.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnMethodCall16Continuation(private val result: MethodChannel.Result) {

    suspend fun run() {
        try {
            if (UsageAccess.hasPermission()) {
                // The flag is sent as a string, not a Boolean: true becomes "1".
                result.success("1")
            } else {
                result.success("0")
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                OnMethodCall16Error(result).run()
            }
        }
    }

}
