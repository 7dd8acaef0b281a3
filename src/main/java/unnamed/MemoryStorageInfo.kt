/*
 * Reads RAM figures from a fresh ActivityManager.MemoryInfo and storage figures from a new StatFs
 * on every call, so nothing is kept between calls. The constructor is private, which leaves
 * getInstance as the only way in.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs

/** RAM figures from ActivityManager, storage figures in bytes from StatFs. */
class MemoryStorageInfo private constructor() {
    /**
     * getMemoryInfo fills the object it is given, so also hands back that filled object.
     */
    private fun memoryInfo(context: Context) = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

    /** The percent of RAM in use. */
    fun getMemoryPercentage(context: Context): Int = memoryInfo(context).let { ((it.totalMem - it.availMem) * 100 / it.totalMem).toInt() }

    fun getAvailMem(context: Context): Long = memoryInfo(context).availMem

    fun getTotalMem(context: Context): Long = memoryInfo(context).totalMem

    fun getInternalMemorySize(): Long = StatFs(Environment.getDataDirectory().path).totalBytes

    /**
     * availableBytes leaves out blocks reserved for the system, unlike the freeBytes that
     * getSdUsage subtracts from the total.
     */
    fun getAvailableInternalMemorySize(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

    /** The bytes in use on shared storage. */
    fun getSdUsage(): Long = StatFs(Environment.getExternalStorageDirectory().path).let { it.totalBytes - it.freeBytes }

    /** The bytes available on shared storage. */
    fun getSdLave(): Long = StatFs(Environment.getExternalStorageDirectory().path).availableBytes

    companion object {
        private val instance = MemoryStorageInfo()

        /**
         * JvmStatic also lets Java call MemoryStorageInfo.getInstance() directly.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}
