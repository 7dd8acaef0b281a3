/*
 * Completes a Flutter method channel call successfully with the stored string.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel

class OnMethodCall10Success(private val result: MethodChannel.Result, private val value: String) {

    fun run() {
        result.success(value)
    }

}
