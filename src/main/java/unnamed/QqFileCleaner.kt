/*
 * Sizes and clears the qq files under three storage roots, typing each file by a chatpic,
 * shortvideo, ptt or QQfile_recv folder in its path.
 */
package unnamed

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

object QqFileCleaner {
    /**
     * QQfile_recv is both a root and a type folder, so every file under that root is of type file.
     */
    internal val files = TypedFiles(
        listOf("tencent/MobileQQ", "tencent/QQfile_recv", "Android/data/com.tencent.mobileqq/Tencent"),
        mapOf("image" to "chatpic", "video" to "shortvideo", "voice" to "ptt", "file" to "QQfile_recv"),
    )

    suspend fun getQqFileSize(context: Context, activity: Activity, binding: ActivityPluginBinding?, callback: MsgListCleaner.Callback) =
        callback.answer(files.sizes())

    suspend fun clearQqFile(context: Context, fileType: String?, callback: MsgListCleaner.Callback) =
        callback.answer(files.clear(fileType).toString())
}
