/*
 * Runs an AppChecker check on a package name in the calling coroutine, then switches to the main
 * thread to send the Boolean outcome or an error.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnMethodCall14Continuation(
    private val value: String?,
    private val plugin: FlutterCleanUtilPlugin,
    private val result: MethodChannel.Result
) {

    suspend fun run() {
        try {
            // A null value skips the check entirely, so the reply is null rather than true or
            // false.
            val isSystemApp = value?.let {
                AppChecker().check(plugin.context, it)
            }

            // Method channel replies are delivered on the main thread, so both outcomes switch
            // there before completing the result.
            withContext(Dispatchers.Main) {
                OnMethodCall14BooleanSuccess(isSystemApp, result).run()
            }

        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                OnMethodCall14Error(result).run()
            }
        }
    }

}
