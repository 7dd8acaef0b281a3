/*
 * Writes the stored string to AppLogger before completing the channel call with that same string.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel

class OnMethodCall13Success(private val value: String, private val result: MethodChannel.Result) {

    fun run() {
        AppLogger.log(value)
        result.success(value)
    }

}
