/*
 * Logs each answer through AppLogger, then returns it to Flutter as the result's success.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel

class ClearCacheFileCallback(private val result: MethodChannel.Result) : MsgListCleaner.Callback {

    override fun onResult(resultString: String) {
        AppLogger.log(resultString)
        result.success(resultString)
    }

}
