/*
 * A call's Result writes into a local reply that starts as NoReply. await keeps running the main
 * looper and an idle hook until that changes or time runs out, so answers the cleaners post to the
 * main thread arrive. finishStarted closes one activity started for a result by handing its result
 * to the activity binding, where the plugin's listeners see it.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * These compare by value, so tests can assert on a reply directly.
 */
data class Failure(val code: String, val message: String?)
data object NotImplemented
data object NoReply

/** Does the Flutter engine's part under Robolectric: creates and attaches the plugin, and sends Dart's calls. */
class FlutterHost {
    /**
     * It runs before the properties below, so the storage exists before the plugin attaches.
     */
    init {
        // Robolectric's device lists no external storage until one is added, and Environment needs one.
        ShadowEnvironment.addExternalDir("shared")
    }

    val messenger = BinaryMessenger()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val binding = ActivityPluginBinding(activity)
    val engineBinding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    /**
     * Attaches to the engine before the activity.
     */
    val plugin = FlutterCleanUtilPlugin().apply {
        onAttachedToEngine(engineBinding)
        onAttachedToActivity(binding)
    }

    /** Sends a call on "flutter_clean_util" and returns its reply: the success value, a Failure, NotImplemented or NoReply. */
    fun call(method: String, arguments: Any? = null, seconds: Int = 5, idle: () -> Unit = {}): Any? =
        await(seconds, idle) { messenger.send("flutter_clean_util", MethodCall(method, arguments), it) }

    /** The activity started for a result, if any, closes with [resultCode] once [closing] has seen its intent. */
    fun finishStarted(resultCode: Int, closing: (Intent) -> Unit = {}) {
        // Taking the entry removes it, so each started activity is closed once; with none started,
        // nothing happens.
        shadowOf(activity).nextStartedActivityForResult?.let {
            // closing runs before the result, so it can change what the listener reads, such as
            // removing a package.
            closing(it.intent)
            binding.onActivityResult(it.requestCode, resultCode, null)
        }
    }

    /** Runs the main looper, then [idle], until [send]'s Result is answered, for [seconds] at most. */
    fun await(seconds: Int = 5, idle: () -> Unit = {}, send: (MethodChannel.Result) -> Unit): Any? {
        var reply: Any? = NoReply
        send(object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Failure(errorCode, errorMessage) }
            override fun notImplemented() { reply = NotImplemented }
        })
        // With 0 seconds the loop never runs, and the reply is whatever send set at once, else
        // NoReply.
        val end = System.currentTimeMillis() + seconds * 1000
        while (reply == NoReply && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            idle()
            // The pause gives work on other threads time to post its answer.
            Thread.sleep(5)
        }
        return reply
    }
}
