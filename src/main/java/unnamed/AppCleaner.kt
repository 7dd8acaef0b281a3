/*
 * Builds the app and file answers, mostly as Gson JSON text. App lists filter PackageManager's
 * installed apps by the system flag, and the used lists also filter by foreground time over the
 * last week. The APK lists walk all of shared storage. Suspend jobs reply through answer on the
 * main thread. Uninstalls wait for an activity result, which a listener on the plugin binding
 * receives.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.didichuxing.doraemonkit.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Installed apps, APK files, phone junk, storage access and uninstalling. Lists are JSON text. */
class AppCleaner {
    /**
     * A file is junk when a folder named cache, .thumbnails, log or temp is among its parent
     * folders anywhere on shared storage, e.g. Android/data/com.app/cache/c.tmp is cache and
     * temp/y is temp.
     */
    private val junk = TypedFiles(listOf(""), mapOf("cache" to "cache", "thumbnail" to ".thumbnails", "log" to "log", "temp" to "temp"))

    /**
     * The white list is exactly the system apps; the not-white list holds all the others.
     */
    fun getWhiteListApps(context: Context, activity: Activity?): String = entries(context, apps(context, true))

    fun getNotWhiteListApps(context: Context, activity: Activity?): String = entries(context, apps(context, false))

    /**
     * Both used lists leave out system apps, so a busy system package is in neither.
     */
    fun getOftenUsedApps(context: Context, activity: Activity?): String = usedApps(context, true)

    fun getInfrequentlyUsedApps(context: Context, activity: Activity?): String = usedApps(context, false)

    /** Installed apps that are, or are not, system apps. */
    private fun apps(context: Context, system: Boolean): List<ApplicationInfo> =
        context.packageManager.getInstalledApplications(0).filter { it.isSystem == system }

    /**
     * Keeps the order of the list it is given and labels each app with loadLabel, e.g. COM.SYS for
     * com.sys in the tests.
     */
    private fun entries(context: Context, apps: List<ApplicationInfo>): String = Gson().toJson(apps.map {
        mapOf("packageName" to it.packageName, "appName" to it.loadLabel(context.packageManager).toString())
    })

    /** Not-system apps that were, or were not, in the foreground in the last 7 days, most used first. */
    private fun usedApps(context: Context, used: Boolean): String {
        val now = System.currentTimeMillis()
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Stats are aggregated per package over [now - WEEK, now]; a package with no use in that
        // window has no entry and so counts as 0 ms.
        val stats = usageStatsManager.queryAndAggregateUsageStats(now - WEEK, now)
        val foreground = { app: ApplicationInfo -> stats[app.packageName]?.totalTimeInForeground ?: 0L }
        // With com.some at 300 ms, com.often at 900 ms and the system app com.sys at 5000 ms, the
        // often list is com.often then com.some. The infrequent apps all have 0 ms and keep
        // install order, since the sort is stable.
        return entries(context, apps(context, false).filter { (foreground(it) > 0) == used }.sortedByDescending(foreground))
    }

    fun getInstallApkList(context: Context, activity: Activity?): String = apks(context, true)

    fun getUninstallApkList(context: Context, activity: Activity?): String = apks(context, false)

    /** APK files on shared storage whose package is, or is not, installed; an unreadable one is not. */
    private fun apks(context: Context, installed: Boolean): String {
        val pm = context.packageManager
        // The walk is lazy and recursive from the storage top. Only an exact lowercase apk
        // extension counts, and a file the archive parser can't read yields a null package.
        val apks = Environment.getExternalStorageDirectory().walk().filter { it.isFile && it.extension == "apk" }.mapNotNull { apk ->
            val packageName = pm.getPackageArchiveInfo(apk.path, 0)?.packageName
            // An unreadable APK counts as not installed, so it lands in the uninstall list; Gson
            // then leaves out its null packageName, giving only path and size.
            if ((packageName != null && isInstalled(pm, packageName)) != installed) null
            else mapOf("path" to apk.path, "packageName" to packageName, "size" to apk.length())
        }
        return Gson().toJson(apks.toList())
    }

    private fun isInstalled(pm: PackageManager, packageName: String): Boolean = try {
        pm.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** [fileList] is a JSON array of paths; answers the bytes freed. */
    suspend fun clearApkList(fileList: String, context: Context, activity: Activity?, callback: MsgListCleaner.Callback) {
        val paths: List<String> = Gson().fromJson(fileList, object : TypeToken<List<String>>() {}.type)
        // Only files that really get deleted add to the answer, e.g. files of 70 and 80 bytes
        // answer "150", and a missing path adds 0.
        callback.answer(deleteAll(paths.map(::File)).toString())
    }

    suspend fun getPhoneCacheFile(context: Context, activity: Activity?, callback: MsgListCleaner.Callback) =
        callback.answer(junk.sizes())

    /**
     * An unknown type deletes nothing and answers "0".
     */
    suspend fun clearCacheFileByType(type: String, context: Context, activity: Activity?, callback: MsgListCleaner.Callback) =
        callback.answer(junk.clear(type).toString())

    /**
     * From Android R the all-files access of isExternalStorageManager is what counts; earlier it
     * is the WRITE_EXTERNAL_STORAGE grant of the app from Utils.getApp().
     */
    fun isHasSdCardPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else Utils.getApp().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** "1" when storage access is held; else asks for it and answers "0". */
    suspend fun requestStoragePermission(context: Context, activity: Activity?, callback: MsgListCleaner.Callback) = withContext(Dispatchers.Main) {
        if (isHasSdCardPermission()) return@withContext callback.onResult("1")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}"))
            // NEW_TASK lets the settings page start from a context that may not be an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            activity?.requestPermissions(permissions, STORAGE_REQUEST)
        }
        // The answer does not wait for the user's choice, so callers must ask again to learn the
        // outcome; with no activity on older versions nothing is asked at all.
        callback.onResult("0")
    }

    /** Starts the system uninstaller; answers "1" when the package is gone on its result, else "0". */
    fun uninstallApp(packageName: String, activity: Activity?, binding: ActivityPluginBinding?, callback: MsgListCleaner.Callback) {
        if (activity == null || binding == null) return callback.onResult("0")
        // The listener is added before the start, so the result can't arrive with nobody
        // listening; results with other request codes are left to other listeners.
        binding.addActivityResultListener(object : PluginRegistry.ActivityResultListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                if (requestCode != UNINSTALL_REQUEST) return false
                // Removing itself keeps one listener per call, so a later uninstall can't answer
                // this callback a second time.
                binding.removeActivityResultListener(this)
                // The outcome is judged by whether the package is still installed, not by
                // resultCode, so a cancelled uninstaller answers "0".
                callback.onResult(if (isInstalled(activity.packageManager, packageName)) "0" else "1")
                return true
            }
        })
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")).putExtra(Intent.EXTRA_RETURN_RESULT, true)
        activity.startActivityForResult(intent, UNINSTALL_REQUEST)
    }

    /** Uninstalls [packages] one after another; answers the JSON array of those removed. */
    fun uninstallApps(packages: List<String>, activity: Activity?, binding: ActivityPluginBinding?, callback: MsgListCleaner.Callback, removed: List<String> = emptyList()) {
        // Each step starts only after the previous answer; e.g. [com.often, com.rare] with only
        // com.rare removed answers ["com.rare"].
        if (packages.isEmpty()) return callback.onResult(Gson().toJson(removed))
        uninstallApp(packages[0], activity, binding) {
            uninstallApps(packages.drop(1), activity, binding, callback, if (it == "1") removed + packages[0] else removed)
        }
    }

    private companion object {
        const val UNINSTALL_REQUEST = 4101
        const val STORAGE_REQUEST = 4102
        /**
         * 604,800,000 ms.
         */
        const val WEEK = 7 * 24 * 60 * 60 * 1000L
    }
}
