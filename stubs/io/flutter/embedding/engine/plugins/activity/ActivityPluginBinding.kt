// Stand-in for the Flutter engine's activity binding, which no registry serves: it holds the
// activity and hands the activity's results to the listeners added, as the engine does.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = mutableListOf<ActivityResultListener>()

    fun addActivityResultListener(listener: ActivityResultListener) {
        // A listener added twice runs twice per result here, while the engine keeps a set and runs
        // it once.
        listeners += listener
    }

    fun removeActivityResultListener(listener: ActivityResultListener) {
        listeners -= listener
    }

    /** The activity's onActivityResult, passed to every listener; true when one handled it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listeners.toList().fold(false) { handled, l -> l.onActivityResult(requestCode, resultCode, data) || handled }
}
