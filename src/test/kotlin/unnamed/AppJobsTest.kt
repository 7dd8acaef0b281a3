/*
 * Tests the app jobs through FlutterHost calls, with one system package and three others installed
 * before each test, besides the test app itself. Usage stats, app-op modes and installed packages
 * are set on Robolectric shadows, and the JSON answers are reduced to package names. Each
 * uninstall is answered by closing the started uninstaller through finishStarted, after removing
 * the package when it is the one meant to go.
 */
package unnamed

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import com.google.gson.JsonParser
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/**
 * GlobalScope needs this opt-in.
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(app.packageManager)
    private lateinit var host: FlutterHost

    @Before
    fun setUp() {
        host = FlutterHost()
        // With zero seconds the call is not waited on, and any reply is dropped.
        host.call("initialize", seconds = 0)
        for ((name, flags) in listOf("com.sys" to ApplicationInfo.FLAG_SYSTEM, "com.often" to 0, "com.some" to 0, "com.rare" to 0)) {
            packages.installPackage(PackageInfo().apply {
                packageName = name
                // The label is the upper-case name, so com.sys shows as COM.SYS.
                applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags; nonLocalizedLabel = name.uppercase() }
            })
        }
    }

    private fun names(reply: Any?) = JsonParser.parseString(reply as String).asJsonArray.map { it.asJsonObject["packageName"].asString }

    /**
     * Sets the app-op mode for this uid and package, which the storage and usage checks read.
     */
    private fun allow(op: String, mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, Process.myUid(), app.packageName, mode)

    @Test
    fun getWhiteListApps() = assertEquals("""[{"packageName":"com.sys","appName":"COM.SYS"}]""", host.call("getWhiteListApps"))

    /**
     * Compared as a set, since the order is the install list's; the test app itself is not a
     * system app.
     */
    @Test
    fun getNotWhiteListApps() =
        assertEquals(setOf("com.often", "com.some", "com.rare", app.packageName), names(host.call("getNotWhiteListApps")).toSet())

    @Test
    fun usedAppsSplitByForegroundTimeThisWeek() {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // The times fall inside the last week; com.sys has the most, but it is a system app, so it
        // is in neither list.
        for ((name, time) in listOf("com.some" to 300L, "com.often" to 900L, "com.sys" to 5000L)) {
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(name)
                .setFirstTimeStamp(now - 1000).setLastTimeStamp(now - 10).setTotalTimeInForeground(time).build())
        }
        assertEquals(listOf("com.often", "com.some"), names(host.call("getOftenUsedApps")))
        // com.rare and the test app have no stats, so they are infrequent.
        assertEquals(setOf("com.rare", app.packageName), names(host.call("getInfrequentlyUsedApps")).toSet())
    }

    @Test
    fun storageAccess() {
        // The settings intent asserted below comes from the Android R and later branch.
        allow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_IGNORED)
        assertEquals(false, host.call("isHasSdCardPermission"))
        assertEquals("0", host.call("requestStoragePermission"))
        // Looked for on the application's started list, not the activity's.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
        allow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED)
        assertEquals(true, host.call("isHasSdCardPermission"))
        // Once allowed, the request answers "1" without opening anything.
        assertEquals("1", host.call("requestStoragePermission"))
    }

    @Test
    fun usageAccess() {
        allow(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED)
        assertEquals("0", host.call("requestAppUsagePermission"))
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
        // host.await runs the main looper until the launched job answers; without usage access the
        // answer is "0", and "1" once access is allowed.
        assertEquals("0", host.await { result -> GlobalScope.launch { OnMethodCall16Continuation(result).run() } })
        allow(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED)
        assertEquals("1", host.call("requestAppUsagePermission"))
        assertEquals("1", host.await { result -> GlobalScope.launch { OnMethodCall16Continuation(result).run() } })
    }

    /** The system uninstaller closing: [removed] goes if it is the package asked for. */
    private fun uninstaller(removed: String): () -> Unit = {
        host.finishStarted(Activity.RESULT_OK) {
            assertEquals(Intent.ACTION_DELETE, it.action)
            // A package other than the one named stays installed, so its uninstall answers "0".
            if (it.data!!.schemeSpecificPart == removed) packages.removePackage(removed)
        }
    }

    @Test
    fun uninstallApp() = assertEquals("1", host.call("uninstallApp", mapOf("packageName" to "com.rare"), idle = uninstaller("com.rare")))

    /**
     * Packages arrive as JSON text; com.often's uninstaller closes without removing it, so only
     * com.rare is answered.
     */
    @Test
    fun uninstallAppsAnswersThoseRemoved() =
        assertEquals("""["com.rare"]""", host.call("uninstallApps", mapOf("packages" to """["com.often","com.rare"]"""), idle = uninstaller("com.rare")))

    @Test
    fun systemAppCheck() {
        val check = { name: String -> host.await { result -> GlobalScope.launch { OnMethodCall14Continuation(name, host.plugin, result).run() } } }
        assertEquals(true, check("com.sys"))
        assertEquals(false, check("com.often"))
        // A package that isn't installed answers the ERROR failure rather than false.
        assertEquals(Failure("ERROR", "Failed to get infrequently used apps"), check("com.none"))
    }
}
