/*
 * Fails the Flutter result with code ERROR, one fixed message, no details.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel

class InstallApkListError(private val result: MethodChannel.Result) {

    fun run() {
        result.error("ERROR", "Failed to get infrequently used apps", null)
    }

}
