// Stand-in for MMKV, whose native library loads on Android devices only: initialize makes its
// folder under the app's files and returns the path.
package com.tencent.mmkv

import android.content.Context
import java.io.File

enum class MMKVLogLevel { LevelError }

object MMKV {
    /**
     * logLevel is ignored and no native library loads, unlike the real MMKV.
     */
    @JvmStatic
    fun initialize(context: Context, logLevel: MMKVLogLevel): String =
        File(context.filesDir, "mmkv").apply { mkdirs() }.absolutePath
}
