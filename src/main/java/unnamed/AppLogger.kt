/*
 * Sends debug-level logcat lines under one tag; debug and log do the same.
 */
package unnamed

import android.util.Log

object AppLogger {
    private const val TAG = "FlutterCleanUtil"

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    fun log(msg: String) {
        Log.d(TAG, msg)
    }
}
