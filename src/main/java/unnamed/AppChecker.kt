/*
 * Reads a package's ApplicationInfo flags to tell system apps apart; AppCleaner's app lists reuse
 * the isSystem extension.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo

class AppChecker {
    /** True when the installed [packageName] is a system app; throws NameNotFoundException when it isn't installed. */
    fun check(context: Context, packageName: String): Boolean =
        context.packageManager.getApplicationInfo(packageName, 0).isSystem
}

/**
 * Infix and binds tighter than !=, so the flags are masked before the comparison.
 */
internal val ApplicationInfo.isSystem: Boolean get() = flags and ApplicationInfo.FLAG_SYSTEM != 0
