/*
 * Robolectric tests drive the plugin through FlutterHost, whose call takes a method name and
 * optional arguments and returns what the plugin answered: a value, NotImplemented, or a Failure
 * with code and message. Each test gets a fresh host, and the memory test sets the shadowed memory
 * and disk figures before reading them back.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.os.Environment
import com.didichuxing.doraemonkit.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val host = FlutterHost()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startFollowsTheActivityAndTheEngine() {
        // While detached from the activity, uninstall answers "0". After reattaching, finishing
        // the started activity with RESULT_OK makes it answer "1". Once off the engine,
        // getPlatformVersion is not implemented.
        host.plugin.onDetachedFromActivityForConfigChanges()
        assertEquals("0", host.call("uninstallApp", mapOf("packageName" to "com.gone")))
        host.plugin.onReattachedToActivityForConfigChanges(host.binding)
        assertEquals("1", host.call("uninstallApp", mapOf("packageName" to "com.gone")) { host.finishStarted(Activity.RESULT_OK) })
        host.plugin.onDetachedFromEngine(host.engineBinding)
        assertEquals(NotImplemented, host.call("getPlatformVersion"))
    }

    @Test
    fun getPlatformVersion() = assertEquals("Android 15", host.call("getPlatformVersion"))

    @Test
    fun initializeStartsMmkvAndUtils() {
        assertEquals(null, host.call("initialize"))
        assertTrue(File(app.filesDir, "mmkv").isDirectory)
        assertSame(app, Utils.getApp())
    }

    @Test
    fun otherMethodsAreNotImplemented() = assertEquals(NotImplemented, host.call("noSuchMethod"))

    @Test
    fun failingWorkAnswersItsError() =
        assertEquals(Failure("ERROR", "Failed to get infrequently used apps"), host.call("clearApkList", mapOf("fileList" to "not a list")))

    @Test
    fun memoryAndStorageFigures() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4000; availMem = 1000 })
        // registerStats takes block count, free blocks and available blocks, and ShadowStatFs
        // counts 4096-byte blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 60, 50)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 80, 70)
        val names = listOf("getMemoryPercentage", "getAvailMem", "getTotalMem", "getInternalMemorySize", "getAvailableInternalMemorySize", "getSdUsage", "getSdLave")
        // Worked values: (4000 − 1000) / 4000 gives 75 percent, and SD usage is 200 − 80 = 120
        // used blocks. The internal and SD free figures come from the available blocks.
        assertEquals(listOf<Any>(75, 1000L, 4000L, 100 * 4096L, 50 * 4096L, 120 * 4096L, 70 * 4096L), names.map { host.call(it) })
    }
}
