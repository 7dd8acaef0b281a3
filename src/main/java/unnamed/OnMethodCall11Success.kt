/*
 * Sends the stored string to the method channel result as a successful reply.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel

class OnMethodCall11Success(private val result: MethodChannel.Result, private val value: String) {

    fun run() {
        result.success(value)
    }

}
