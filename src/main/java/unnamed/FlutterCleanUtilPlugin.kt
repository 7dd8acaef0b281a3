/*
 * Bridges Flutter to the Android helpers WxFileCleaner, QqFileCleaner, MsgListCleaner, AppCleaner
 * and MemoryStorageInfo over the "flutter_clean_util" method channel. Attaching to the engine
 * stores the application context and registers this object as the handler. The activity callbacks
 * keep activity, activityBinding and application in step with the current Activity and clear them
 * on detach. onMethodCall dispatches on the method name: quick queries reply inline, while slower
 * work runs in a fresh IO coroutine. That work replies either through
 * withContext(Dispatchers.Main) or through a callback wrapper around the Result handed to the
 * helper.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import com.didichuxing.doraemonkit.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the engine-level context and the activity-level state, which change on separate
 * lifecycles, and answers each channel call by passing that state to a helper object.
 */
class FlutterCleanUtilPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Assigned only in onAttachedToEngine, so onDetachedFromEngine throws
     * UninitializedPropertyAccessException if it runs first.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null until an activity attaches. It is passed on unchanged to the Wx and QQ size queries and
     * to both uninstall branches, which may receive null after a detach.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Application context from the engine binding, so it outlives any Activity. Every cleaner
     * branch and initLibraries read it, and reading it before onAttachedToEngine throws.
     */
    internal lateinit var context: Context
    /**
     * Nullable because it is filled from two sources and cleared by onDetachedFromActivity.
     * initLibraries passes whatever value it holds at call time.
     */
    private var application: Application? = null
    /**
     * Many branches pass this field as-is, so helpers may see null when no activity is attached.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Stored before the channel handler is set, so no call can reach onMethodCall with context
        // uninitialised.
        context = flutterPluginBinding.applicationContext
        // The safe cast leaves application null instead of throwing if the engine context is not
        // an Application.
        application = flutterPluginBinding.applicationContext as? Application
        // The channel name must match the one used on the Dart side, or calls never reach this
        // handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_clean_util")
        // From here on, incoming calls are delivered to onMethodCall on the platform thread.
        channel.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        // Replaces the value taken from the engine context with the activity's own application.
        application = binding.activity.application
    }

    /**
     * Also clears application, which onAttachedToActivity sets again.
     */
    override fun onDetachedFromActivity() {
        // After this runs, getWxFileSize and getQQFileSize fail with IllegalStateException and
        // requestAppUsagePermission replies with an error, until an activity attaches again.
        activity = null
        application = null
        activityBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Config-change detach uses the same cleanup. onReattachedToActivityForConfigChanges
        // restores activity, activityBinding and application.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        // onAttachedToActivity assigns the same binding again and also restores activity and
        // application.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; context, activity and any coroutines already launched are
        // left as they are.
        channel.setMethodCallHandler(null)
    }

    /**
     * Called only from the "initialize" branch, so anything relying on MMKV or Utils depends on
     * Dart calling "initialize" first.
     */
    private fun initLibraries() {
        // MMKV uses the application context and logs only at error level.
        MMKV.initialize(context, MMKVLogLevel.LevelError)
        // If no activity has attached and the engine context was not an Application, this receives
        // null.
        Utils.init(application)
    }

    /**
     * Runs on the platform thread. Each branch must answer its Result at most once, and unknown
     * names fall through to notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                // Build.VERSION.RELEASE is the user-visible release string, for example "13".
                result.success("Android ${Build.VERSION.RELEASE}")
            }

            "initialize" -> {
                // Runs synchronously on the platform thread, so success(null) is sent only after
                // both libraries have initialised.
                initLibraries()
                result.success(null)
            }

            "getWxFileSize" -> {
                // A new scope is created per call and never stored, so the job is not cancelled
                // when the plugin detaches.
                CoroutineScope(Dispatchers.IO).launch {
                    // The catch sees exceptions thrown synchronously by the cleaner call, and a
                    // missing activity. Failures reported later go through the callback wrapper.
                    try {
                        activity?.let {
                            // The activity is passed here as non-null. Its value is read when the
                            // coroutine runs, not when the call arrived.
                            WxFileCleaner.getWxFileSize(context, it, activityBinding, ResultCallback(result))
                        } ?: throw IllegalStateException("No activity attached")
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            // The reply does not carry the caught exception.
                            MethodCallError(result).run()
                        }
                    }
                }
            }

            "clearWxFile" -> {
                // call.argument returns null when the key is absent, and the nullable value is
                // passed straight to clearWxFile.
                val fileType = call.argument<String>("fileType")
                // Logged on the platform thread before the background job starts.
                AppLogger.debug("文件类型==$fileType")
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Takes the context only. The reply comes through ResultCallback, and the
                        // catch handles only exceptions thrown synchronously.
                        WxFileCleaner.clearWxFile(context, fileType, ResultCallback(result))
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            MethodCallError(result).run()
                        }
                    }
                }
            }

            "getWhiteListApps" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // The helper runs on the IO thread, and activity may be null here.
                        val whiteListApps = AppCleaner().getWhiteListApps(context, activity)
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            // The returned value is sent on the main thread as the channel's
                            // success payload.
                            result.success(whiteListApps)
                        }
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            MethodCallError(result).run()
                        }
                    }
                }
            }

            "getNotWhiteListApps" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val notWhiteListApps = AppCleaner().getNotWhiteListApps(context, activity)
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            result.success(notWhiteListApps)
                        }
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            // Each list query uses its own error class, so Dart can tell which
                            // query failed.
                            NotWhiteListAppsError(result).run()
                        }
                    }
                }
            }

            "getInstallApkList" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val installApkList = AppCleaner().getInstallApkList(context, activity)
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            result.success(installApkList)
                        }
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            InstallApkListError(result).run()
                        }
                    }
                }
            }

            "getUninstallApkList" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val uninstallApkList = AppCleaner().getUninstallApkList(context, activity)
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            result.success(uninstallApkList)
                        }
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            UninstallApkListError(result).run()
                        }
                    }
                }
            }

            "clearApkList" -> {
                // The argument is read on the platform thread, but the null check happens inside
                // the coroutine. clearApkList runs only when fileList is present.
                val fileList = call.argument<String>("fileList")
                CoroutineScope(Dispatchers.IO).launch {
                    if (fileList != null) {
                        try {
                            // Completion and failure reported later by the helper go through
                            // ResultCallback.
                            AppCleaner().clearApkList(fileList, context, activity, ResultCallback(result))
                        } catch (e: Exception) {
                            // 在主线程中回调结果
                            withContext(Dispatchers.Main) {
                                OnMethodCall14Error(result).run()
                            }
                        }
                    }
                }
            }

            "requestAppUsagePermission" -> {
                // The Result is handed to UsagePermissionHelper, which is responsible for
                // answering it while an activity is attached.
                activity?.let { UsagePermissionHelper().requestPermission(it, result) }
                    ?: result.error("requestAppUsagePermissionError", "No activity attached", null)
            }

            "requestStoragePermission" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Requesting a permission starts from the IO coroutine, and the outcome
                        // comes back through ResultCallback.
                        AppCleaner().requestStoragePermission(context, activity, ResultCallback(result))
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            StoragePermissionError(result).run()
                        }
                    }
                }
            }

            "isHasSdCardPermission" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Unlike the other AppCleaner calls, this one takes no context or
                        // activity.
                        val isHasSdCardPermission = AppCleaner().isHasSdCardPermission()
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            result.success(isHasSdCardPermission)
                        }
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            // An exception is reported as false rather than as an error, so Dart
                            // treats a failed check the same as a missing permission.
                            result.success(false)
                        }
                    }
                }
            }

            "getPhoneCacheFile" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Results come back through PhoneCacheFileCallback rather than a
                        // return value.
                        AppCleaner().getPhoneCacheFile(context, activity, PhoneCacheFileCallback(result))
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            PhoneCacheFileError(result).run()
                        }
                    }
                }
            }

            "clearCacheFileByType" -> {
                // As in clearApkList, the helper is skipped when clearType is absent.
                val clearType = call.argument<String>("clearType")
                CoroutineScope(Dispatchers.IO).launch {
                    if (clearType != null) {
                        try {
                            // The reply comes through ClearCacheFileCallback rather than the
                            // generic ResultCallback.
                            AppCleaner().clearCacheFileByType(clearType, context, activity, ClearCacheFileCallback(result))
                        } catch (e: Exception) {
                            // 在主线程中回调结果
                            withContext(Dispatchers.Main) {
                                ClearCacheFileError(result).run()
                            }
                        }
                    }
                }
            }

            "getMsgListSize" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Only the activity is passed here, not the context, so a null activity
                        // reaches the helper unchanged.
                        MsgListCleaner.getMsgListSize(activity, ResultCallback(result))
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            // A fixed code and message are sent and the exception details are
                            // dropped.
                            result.error("cleanQqMsgListError", "cleanQqMsgListError", null)
                        }
                    }
                }
            }

            "clearMsgListByType" -> {
                val clearType = call.argument<String>("clearType")
                CoroutineScope(Dispatchers.IO).launch {
                    if (clearType != null) {
                        try {
                            MsgListCleaner.clearMsgListByType(clearType, activity, ResultCallback(result))
                        } catch (e: Exception) {
                            // 在主线程中回调结果
                            withContext(Dispatchers.Main) {
                                // The exception message appears both in the text and in the
                                // details. If e.message is null, the text reads
                                // "clearMsgListByTypeError: null".
                                result.error("clearMsgListByTypeError", "clearMsgListByTypeError: ${e.message}", e.message)
                            }
                        }
                    }
                }
            }

            "getMemoryPercentage" -> result.success(MemoryStorageInfo.getInstance().getMemoryPercentage(context))
            "getSdUsage" -> result.success(MemoryStorageInfo.getInstance().getSdUsage())
            "getAvailMem" -> result.success(MemoryStorageInfo.getInstance().getAvailMem(context))
            "getTotalMem" -> result.success(MemoryStorageInfo.getInstance().getTotalMem(context))
            "getInternalMemorySize" -> result.success(MemoryStorageInfo.getInstance().getInternalMemorySize())
            "getAvailableInternalMemorySize" -> result.success(MemoryStorageInfo.getInstance().getAvailableInternalMemorySize())
            "getSdLave" -> result.success(MemoryStorageInfo.getInstance().getSdLave())

            "getOftenUsedApps" -> {
                // The often-used and infrequently-used branches both reply with MethodCallError.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Runs on the IO thread with a possibly null activity, like the other list
                        // queries.
                        val oftenUsedApps = AppCleaner().getOftenUsedApps(context, activity)
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            result.success(oftenUsedApps)
                        }
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            MethodCallError(result).run()
                        }
                    }
                }
            }

            "getInfrequentlyUsedApps" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Same flow as getOftenUsedApps: the value is returned directly and the
                        // reply is sent on the main thread.
                        val infrequentlyUsedApps = AppCleaner().getInfrequentlyUsedApps(context, activity)
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            result.success(infrequentlyUsedApps)
                        }
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            // Gives the same error reply as getOftenUsedApps, so Dart cannot tell
                            // from the reply which of the two failed.
                            MethodCallError(result).run()
                        }
                    }
                }
            }

            "uninstallApps" -> {
                // packages is a JSON string array. For example, "[\"a.b\",\"c.d\"]" parses to a
                // list of two names.
                val packages = call.argument<String>("packages")
                // The anonymous TypeToken subclass keeps the generic List<String> type, which
                // erasure would otherwise lose at runtime, so Gson builds a list of strings.
                val packagesType = object : TypeToken<List<String>>() {}.type
                // Parsing runs synchronously on the platform thread, so a large list delays this
                // handler until parsing finishes.
                val packagesList: List<String> = Gson().fromJson(packages, packagesType)
                // This branch runs directly on the platform thread with no coroutine. The reply
                // comes through ResultCallback.
                AppCleaner().uninstallApps(packagesList, activity, activityBinding, ResultCallback(result))
            }

            "uninstallApp" -> {
                // 安全地获取 packageName 参数
                val packageName = call.argument<String>("packageName")
                // The uninstall request is made only when packageName is present.
                if (packageName != null) {
                    // Runs on the platform thread without a coroutine and passes the activity
                    // binding, presumably so the helper can observe the uninstall outcome before
                    // replying through ResultCallback.
                    AppCleaner().uninstallApp(packageName, activity, activityBinding, ResultCallback(result))
                }
            }

            "getQQFileSize" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        activity?.let {
                            // Same flow as getWxFileSize: a missing activity is turned into an
                            // exception, which the catch below answers.
                            QqFileCleaner.getQqFileSize(context, it, activityBinding, ResultCallback(result))
                        } ?: throw IllegalStateException("No activity attached")
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            MethodCallError(result).run()
                        }
                    }
                }
            }

            "clearQQFile" -> {
                val fileType = call.argument<String>("fileType")
                AppLogger.debug("文件类型==$fileType")
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Like clearWxFile, this takes a possibly null fileType and replies
                        // through ResultCallback.
                        QqFileCleaner.clearQqFile(context, fileType, ResultCallback(result))
                    } catch (e: Exception) {
                        // 在主线程中回调结果
                        withContext(Dispatchers.Main) {
                            MethodCallError(result).run()
                        }
                    }
                }
            }

            else -> {
                // Tells Dart that the method name matched none of the branches above.
                result.notImplemented()
            }
        }
    }
}
