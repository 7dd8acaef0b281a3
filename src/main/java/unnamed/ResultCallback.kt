/*
 * Logs each answer through AppLogger, then passes it to Flutter as the result's success.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel

class ResultCallback(private val result: MethodChannel.Result) : MsgListCleaner.Callback {

    override fun onResult(resultString: String) {
        AppLogger.log(resultString)
        result.success(resultString)
    }

}
