/*
 * Tests the file jobs against a temporary folder made into the device's shared storage, filled
 * before each test with zero bytes in files of known sizes. Sizes are checked as exact JSON.
 * Clears are checked by the bytes answered and by which files remain. The APK lists are checked
 * with installed, not installed and unreadable archives.
 */
package unnamed

import android.content.pm.PackageInfo
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    @get:Rule
    val storage = TemporaryFolder()
    private lateinit var host: FlutterHost

    private fun put(path: String, size: Int) = File(storage.root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    /**
     * Answers the given paths that still exist, in the order given.
     */
    private fun exist(vararg paths: String) = paths.filter { File(storage.root, it).exists() }

    @Before
    fun setUp() {
        // Makes the temporary folder the storage that the cleaners walk.
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        host = FlutterHost()
        put("tencent/MicroMsg/u1/image2/a.jpg", 100)
        // Image files under both wx roots add up: 100 + 50 = 150.
        put("Android/data/com.tencent.mm/MicroMsg/u1/image2/b.jpg", 50)
        put("tencent/MicroMsg/u1/video/v.mp4", 30)
        put("tencent/MicroMsg/u1/voice2/x.amr", 7)
        // Download sits straight under a root, yet it still types the file as file.
        put("tencent/MicroMsg/Download/d.pdf", 11)
        // sns is no type, so these 1000 bytes are never sized or cleared.
        put("tencent/MicroMsg/u1/sns/s", 1000)
        put("tencent/MobileQQ/chatpic/p.jpg", 20)
        put("tencent/QQfile_recv/f.doc", 40)
        // MobileQQ in the path is no type; shortvideo makes this 60-byte file a video.
        put("Android/data/com.tencent.mobileqq/Tencent/MobileQQ/shortvideo/s.mp4", 60)
        put("tencent/MobileQQ/ptt/t.amr", 3)
        // Each of the next four files sits under one junk folder name, and none of the chat files
        // does.
        put("Android/data/com.app/cache/c.tmp", 5)
        put("DCIM/.thumbnails/t.jpg", 6)
        put("app/log/l.txt", 8)
        put("temp/y", 9)
    }

    @Test
    fun getWxFileSize() = assertEquals("""{"image":150,"video":30,"voice":7,"file":11}""", host.call("getWxFileSize"))

    @Test
    fun clearWxFileRemovesThatTypeOnly() {
        assertEquals("150", host.call("clearWxFile", mapOf("fileType" to "image")))
        assertEquals(listOf("tencent/MicroMsg/u1/video/v.mp4"), exist("tencent/MicroMsg/u1/image2/a.jpg", "Android/data/com.tencent.mm/MicroMsg/u1/image2/b.jpg", "tencent/MicroMsg/u1/video/v.mp4"))
    }

    @Test
    fun getQQFileSize() = assertEquals("""{"image":20,"video":60,"voice":3,"file":40}""", host.call("getQQFileSize"))

    @Test
    fun clearQQFileFreesNothingForAnUnknownType() {
        // An unknown type answers "0" and deletes nothing.
        assertEquals("0", host.call("clearQQFile", mapOf("fileType" to "sticker")))
        assertEquals("40", host.call("clearQQFile", mapOf("fileType" to "file")))
        assertEquals(listOf("tencent/MobileQQ/ptt/t.amr"), exist("tencent/QQfile_recv/f.doc", "tencent/MobileQQ/ptt/t.amr"))
    }

    /**
     * wx is 150 + 30 + 7 + 11 = 198 and qq is 20 + 60 + 3 + 40 = 123.
     */
    @Test
    fun getMsgListSize() = assertEquals("""{"wx":198,"qq":123}""", host.call("getMsgListSize"))

    @Test
    fun clearMsgListByTypeRemovesAllOfOneApp() {
        // Everything typed under the wx roots goes; sns and the qq files stay.
        assertEquals("198", host.call("clearMsgListByType", mapOf("clearType" to "wx")))
        assertEquals(listOf("tencent/MicroMsg/u1/sns/s", "tencent/MobileQQ/chatpic/p.jpg"), exist("tencent/MicroMsg/u1/voice2/x.amr", "tencent/MicroMsg/u1/sns/s", "tencent/MobileQQ/chatpic/p.jpg"))
    }

    @Test
    fun getPhoneCacheFile() = assertEquals("""{"cache":5,"thumbnail":6,"log":8,"temp":9}""", host.call("getPhoneCacheFile"))

    @Test
    fun clearCacheFileByType() {
        assertEquals("9", host.call("clearCacheFileByType", mapOf("clearType" to "temp")))
        assertEquals(listOf("app/log/l.txt"), exist("temp/y", "app/log/l.txt"))
    }

    @Test
    fun apkListsSplitByInstalledPackage() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.in" })
        // bad.apk gets no archive info, so its package reads as null.
        val apks = listOf("in.apk" to "com.in", "out.apk" to "com.out", "bad.apk" to null).map { (name, pkg) ->
            put("Download/$name", 70).path.also { path -> pkg?.let { pm.setPackageArchiveInfo(path, PackageInfo().apply { packageName = it }) } }
        }
        // Sets compare the entries, as the walk order isn't fixed.
        val json = { reply: Any? -> JsonParser.parseString(reply as String).asJsonArray.toSet() }
        val expected = """[{"path":"${apks[0]}","packageName":"com.in","size":70}]"""
        assertEquals(json(expected), json(host.call("getInstallApkList")))
        val others = """[{"path":"${apks[1]}","packageName":"com.out","size":70},{"path":"${apks[2]}","size":70}]"""
        assertEquals(json(others), json(host.call("getUninstallApkList")))
    }

    @Test
    fun clearApkList() {
        val apks = listOf(put("Download/a.apk", 70), put("Download/b.apk", 80), put("Download/c.apk", 90))
        // Only the two listed files go: 70 + 80 = 150.
        assertEquals("150", host.call("clearApkList", mapOf("fileList" to """["${apks[0]}","${apks[1]}"]""")))
        assertEquals(listOf(apks[2]), apks.filter(File::exists))
    }
}
