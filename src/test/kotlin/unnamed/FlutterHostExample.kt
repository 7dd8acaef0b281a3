/*
 * Sets this machine's memory and disk figures on Robolectric's shadows, then sends each call line
 * through one FlutterHost, in order. A line is a method name, optionally followed by a space and a
 * JSON object of arguments.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.os.Environment
import com.google.gson.Gson
import com.sun.management.OperatingSystemMXBean
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Paths

/**
 * Starts the plugin as the Flutter engine does and sends it the calls given as
 * -Dcalls='getPlatformVersion;clearWxFile {"fileType":"image"}', printing each reply and the
 * activities it started. -Dsdcard=DIR makes DIR the device's shared storage; the device's RAM and
 * storage figures are this machine's. The user cancels each system uninstaller that a call starts.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    @Test
    fun run() {
        System.getProperty("sdcard")?.let { ShadowEnvironment.setExternalStorageDirectory(Paths.get(it).toAbsolutePath()) }
        val os = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        // Available RAM is taken as the machine's free memory.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = os.totalMemorySize; availMem = os.freeMemorySize })
        for (dir in listOf(Environment.getDataDirectory(), Environment.getExternalStorageDirectory())) {
            // The nearest existing folder upward supplies the disk figures, since the device's
            // directory may not exist on this machine.
            val disk = generateSequence(dir) { it.parentFile }.first(File::exists)
            // Counts are in 4096-byte blocks, e.g. a 500 GB disk registers 122,070,312 blocks.
            ShadowStatFs.registerStats(dir, (disk.totalSpace / 4096).toInt(), (disk.freeSpace / 4096).toInt(), (disk.usableSpace / 4096).toInt())
        }
        val host = FlutterHost()
        for (line in System.getProperty("calls", "getPlatformVersion").split(';').map(String::trim).filter(String::isNotEmpty)) {
            // E.g. clearWxFile {"fileType":"image"} sends clearWxFile with a map holding fileType
            // image; a line with no space sends null arguments.
            val arguments = line.substringAfter(' ', "").takeIf(String::isNotBlank)?.let { Gson().fromJson(it, Map::class.java) }
            val reply = host.call(line.substringBefore(' '), arguments) { host.finishStarted(Activity.RESULT_CANCELED) }
            // Drains the started list; break ends the loop once the list is empty.
            while (true) println("  started " + (shadowOf(host.activity).nextStartedActivity ?: break))
            println("$line -> $reply")
        }
    }
}
