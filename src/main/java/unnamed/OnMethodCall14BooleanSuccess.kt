/*
 * Logs a nullable Boolean, then replies with it; a null value is logged as the text "null" and
 * sent as null.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel

class OnMethodCall14BooleanSuccess(private val value: Boolean?, private val result: MethodChannel.Result) {

    fun run() {
        AppLogger.log(value.toString())
        result.success(value)
    }

}
