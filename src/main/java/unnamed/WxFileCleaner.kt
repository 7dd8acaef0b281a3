/*
 * Sizes and clears the wx files under two storage roots, typing each file by an image2, video,
 * voice2 or Download folder in its path.
 */
package unnamed

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

object WxFileCleaner {
    /**
     * Files under other folders, such as sns, belong to no type and are never counted or cleared.
     */
    internal val files = TypedFiles(
        listOf("tencent/MicroMsg", "Android/data/com.tencent.mm/MicroMsg"),
        mapOf("image" to "image2", "video" to "video", "voice" to "voice2", "file" to "Download"),
    )

    suspend fun getWxFileSize(context: Context, activity: Activity, binding: ActivityPluginBinding?, callback: MsgListCleaner.Callback) =
        callback.answer(files.sizes())

    suspend fun clearWxFile(context: Context, fileType: String?, callback: MsgListCleaner.Callback) =
        callback.answer(files.clear(fileType).toString())
}
