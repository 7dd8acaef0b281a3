/*
 * Sums and clears the TypedFiles of WxFileCleaner and QqFileCleaner by key, and declares the
 * Callback that carries every answer in this code.
 */
package unnamed

import android.app.Activity
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The chat apps' files together: "wx" for WeChat, "qq" for QQ. */
object MsgListCleaner {
    fun interface Callback {
        fun onResult(resultString: String)
    }

    /**
     * The map order fixes the JSON key order, e.g. {"wx":198,"qq":123} in the tests.
     */
    private val apps = mapOf("wx" to WxFileCleaner.files, "qq" to QqFileCleaner.files)

    suspend fun getMsgListSize(activity: Activity?, callback: Callback) =
        callback.answer(Gson().toJson(apps.mapValues { it.value.total() }))

    /**
     * An unknown key frees nothing and answers "0".
     */
    suspend fun clearMsgListByType(type: String, activity: Activity?, callback: Callback) =
        callback.answer((apps[type]?.clearAll() ?: 0L).toString())
}

/** Answers on the main thread, as Flutter needs. */
internal suspend fun MsgListCleaner.Callback.answer(resultString: String) =
    withContext(Dispatchers.Main) { onResult(resultString) }
