/*
 * Bridges a Flutter method channel to Android platform state and system settings screens, such as
 * battery exemption, always-on VPN, notification access, unknown-app installs, installed packages,
 * network identity, sharing, haptics and crash hooks. onMethodCall matches each incoming method
 * string against Trigger.method and either replies at once or launches a system screen. Screens
 * opened for a result park the channel Result in the single pendingResult slot, which
 * onActivityResult later answers with the freshly read state. The notification runtime-permission
 * request uses its own slot, answered in onRequestPermissionsResult. Calls that need a screen
 * reply false whenever no Activity is currently attached through the ActivityAware callbacks.
 */
package zone.trust.vpn2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AppOpsManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.util.Base64

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMethodCodec
import io.nekohasekai.mobile.Mobile

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import zone.trust.vpn2.Application.Companion.application
import zone.trust.vpn2.Application.Companion.packageManager
import zone.trust.vpn2.bg.ServiceNotification
import zone.trust.vpn2.bg.VPNService

/**
 * Acts as the channel handler, plugin, activity-aware component and result listener at once, so
 * one instance owns the activity reference and both pending-result slots. Unqualified Settings in
 * this class refers to the app's own Settings type in this package; the platform settings class is
 * always written fully qualified.
 */
class PlatformSettingsHandler : MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Set only between activity attach and detach callbacks; every branch that launches an intent
     * reads it into a local first and replies false when it is null.
     */
    private var activity: Activity? = null

    private var channel: MethodChannel? = null

    /**
     * Single slot for a reply awaiting onActivityResult; only setPendingResult fills it and only
     * takePendingResult empties it, so at most one Dart call waits on a settings screen at a time.
     */
    private var pendingResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Binding the channel to a background task queue makes onMethodCall run off the main
        // thread, which is why shareFile hops to the UI thread before starting its chooser.
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            channelName,
            StandardMethodCodec.INSTANCE,
            flutterPluginBinding.binaryMessenger.makeBackgroundTaskQueue()
        )
        // Registering here means calls arrive even with no Activity attached; such calls fall into
        // the activity == null branches.
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    /**
     * The result and permission listeners must be registered on each binding, otherwise
     * onActivityResult and onRequestPermissionsResult would never see the request codes used
     * below.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * A configuration change hands over a new binding, so the listeners are registered again on it
     * just as in onAttachedToActivity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    @SuppressLint("BatteryLife", "ServiceCast")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            Trigger.IsIgnoringBatteryOptimizations.method -> {
                runCatching {
                    // Below API M there is no per-app battery exemption, so the call reports true
                    // there.
                    val ignoring = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Application.powerManager.isIgnoringBatteryOptimizations(application.packageName)
                    result.success(ignoring)
                }
            }

            // Resolution by API level: below N the answer is false; N through R compares the
            // secure setting "always_on_vpn_app" with this package; S and later ask the running
            // VPNService, falling back to Settings.alwaysOnVpnActive when no instance exists. If
            // the read throws, Q and later use the same service-then-flag chain and older releases
            // use the flag alone.
            Trigger.IsAlwaysOn.method -> {
                val value = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            VPNService.instance?.isAlwaysOn() ?: Settings.alwaysOnVpnActive
                        } else {
                            val current = android.provider.Settings.Secure.getString(
                                application.contentResolver,
                                "always_on_vpn_app",
                            )
                            current == application.packageName
                        }
                    } else false
                } catch (_: Exception) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        VPNService.instance?.isAlwaysOn() ?: Settings.alwaysOnVpnActive
                    } else {
                        Settings.alwaysOnVpnActive
                    }
                }
                result.success(value)
            }

            Trigger.OpenServiceNotificationSettings.method -> {
                // On a TV device no settings screen is opened; the call only reports whether the
                // service notification counts as visible.
                if (Settings.isAndroidTV(application.applicationContext)) {
                    result.success(isNotificationAccessEnabled())
                } else {
                    openServiceChannelSettings(result)
                }
            }

            Trigger.IsShowNotifications.method -> {
                runCatching {
                    result.success(isNotificationAccessEnabled())
                }
            }

            Trigger.IsInstallUnknownApp.method -> {
                runCatching {
                    result.success(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) packageManager.canRequestPackageInstalls() else true
                    )
                }
            }

            Trigger.RequestInstallUnknownApp.method -> {
                // Nothing to request before API O or when installs are already allowed, so the
                // reply is true without opening a screen.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()) {
                    result.success(true)
                    return
                }
                val currentActivity = activity ?: run {
                    result.success(false)
                    return
                }
                // The reply is held until onActivityResult sees REQUEST_INSTALL_UNKNOWN_APP and
                // answers with canRequestPackageInstalls at that moment.
                setPendingResult(result)
                val intent = Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${application.packageName}"),
                )
                currentActivity.startActivityForResult(intent, REQUEST_INSTALL_UNKNOWN_APP)
            }

            Trigger.RequestIgnoreBatteryOptimizations.method -> {
                // Matches ShowBatteryOptimizations: the request is only offered from API M on
                // non-TV devices, and otherwise replies false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.isAndroidTV(application.applicationContext)) {
                    result.success(false)
                    return
                }
                val currentActivity = activity
                if (currentActivity == null) {
                    result.success(false)
                    return
                }
                setPendingResult(result)
                // An app that is already exempt gets the general exemption list, because the
                // per-package request dialog only serves to grant an exemption; otherwise the
                // direct request dialog for this package is shown.
                val intent = if (Application.powerManager.isIgnoringBatteryOptimizations(application.packageName)) {
                    Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                } else {
                    Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${application.packageName}"),
                    )
                }
                val started = runCatching {
                    currentActivity.startActivityForResult(
                        intent,
                        REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    )
                    true
                }.getOrDefault(false)
                // If the screen could not be started, the parked reply is taken back out and
                // answered false, so the Dart call does not wait for an activity result that will
                // never come.
                if (!started) {
                    takePendingResult()?.let { pending -> runCatching { pending.success(false) } }
                }
            }

            Trigger.ShowBatteryOptimizations.method -> {
                result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.isAndroidTV(application.applicationContext))
            }

            // Autostart, background and HyperOS checks are delegated to the helpers below, each of
            // which replies itself.
            Trigger.OpenAutostartSettings.method -> {
                openAutostartSettings(result)
            }

            Trigger.IsMiuiAutostartEnabled.method -> {
                result.success(isMiuiAutostartEnabled())
            }

            Trigger.OpenMiuiBackgroundSettings.method -> {
                openMiuiBackgroundSettings(result)
            }

            Trigger.IsHyperOs.method -> {
                result.success(isHyperOs())
            }

            // The reply reports only whether the VPN settings screen was launched, not whether
            // always-on ends up enabled. Before N a string action with FLAG_ACTIVITY_NEW_TASK is
            // used instead of ACTION_VPN_SETTINGS.
            Trigger.RequestAlwaysOn.method -> {
                val currentActivity = activity ?: run {
                    result.success(false)
                    return
                }
                val launched = runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        currentActivity.startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS))
                    } else {
                        currentActivity.startActivity(
                            Intent("android.net.vpn.SETTINGS").apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            },
                        )
                    }
                    result.success(true)
                }
                // Reached when startActivity or the success reply inside the block threw, so the
                // caller still gets an answer.
                if (launched.isFailure) {
                    result.success(false)
                }
            }

            Trigger.GetForeignAlwaysOnApp.method -> {
                result.success(foreignAlwaysOnAppLabel())
            }

            // Decision order: TV replies false; an already visible service notification replies
            // true; on API 33 and later a missing POST_NOTIFICATIONS grant triggers the runtime
            // prompt; otherwise the service channel page opens when app notifications are on, and
            // the app notification page when they are off.
            Trigger.RequestShowNotifications.method -> {
                if (Settings.isAndroidTV(application.applicationContext)) {
                    result.success(false)
                    return
                }
                if (isNotificationAccessEnabled()) {
                    result.success(true)
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val granted = ContextCompat.checkSelfPermission(
                        application.applicationContext,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (!granted) {
                        val currentActivity = activity
                        if (currentActivity == null) {
                            result.success(false)
                            return
                        }
                        // Parked in its own slot rather than pendingResult, because the permission
                        // prompt answers through onRequestPermissionsResult, which reads only
                        // notificationPermissionResult.
                        notificationPermissionResult = result
                        ActivityCompat.requestPermissions(
                            currentActivity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            REQUEST_POST_NOTIFICATIONS_PERMISSION,
                        )
                        return
                    }
                }
                if (Application.notification.areNotificationsEnabled()) {
                    openServiceChannelSettings(result)
                } else {
                    openNotificationSettings(result)
                }
            }

            Trigger.ShowShowNotifications.method -> {
                runCatching {
                    result.success(
                        !Settings.isAndroidTV(application.applicationContext) &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    )
                }
            }

            Trigger.GetInstalledPackages.method -> {
                // Enumeration runs in a coroutine so the handler returns at once; the reply is
                // sent from the coroutine when the list is built.
                GlobalScope.launch {
                    runCatching {
                        val apps = buildList {
                            // API 33 takes the flags wrapped in PackageInfoFlags as a Long; older
                            // releases take the same GET_PERMISSIONS and
                            // MATCH_UNINSTALLED_PACKAGES bits as an Int.
                            val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                packageManager.getInstalledPackages(
                                    PackageManager.PackageInfoFlags.of(
                                        (PackageManager.GET_PERMISSIONS or PackageManager.MATCH_UNINSTALLED_PACKAGES).toLong(),
                                    ),
                                )
                            } else {
                                packageManager.getInstalledPackages(
                                    PackageManager.GET_PERMISSIONS or PackageManager.MATCH_UNINSTALLED_PACKAGES,
                                )
                            }
                            packages.forEach { packageInfo ->
                                val currentPackageName = packageInfo.packageName
                                // This app is left out. Among the rest, only packages that request
                                // INTERNET are listed, plus the package named "android", which is
                                // kept even without that permission.
                                if (currentPackageName != application.packageName) {
                                    val hasInternet =
                                        packageInfo.requestedPermissions?.contains(Manifest.permission.INTERNET) == true

                                    if (hasInternet || packageInfo.packageName == "android") {
                                        val applicationInfo = packageInfo.applicationInfo
                                        val appName = applicationInfo?.loadLabel(packageManager).toString()
                                        // FLAG_SYSTEM is tested with a mask, since flags holds
                                        // many bits; a missing ApplicationInfo counts as not a
                                        // system app.
                                        val isSystemApp = applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM

                                        // packagePath is always sent as an empty string from here.
                                        val data = AppItem(
                                            packageName = currentPackageName,
                                            packagePath = "",
                                            name = appName,
                                            isSystemApp = isSystemApp,
                                        )

                                        add(data)
                                    }
                                }
                            }
                            if (size > 1) sortBy { it.name }
                        }
                        // The list goes back as one JSON string built through AppItem's serialized
                        // names, not as a structured channel value.
                        result.success(gson.toJson(apps))
                    }
                }
            }

            Trigger.GetPackagesIcon.method -> {
                runCatching {
                    // Expects a map argument with a String under "packageName"; a wrong shape, an
                    // unknown package or a failed encode is replied as a channel error whose code
                    // is the exception class name.
                    val data = call.arguments as Map<*, *>
                    val packageName = data["packageName"] as String
                    val png64 = drawableToPng64(packageManager.getApplicationIcon(packageName))
                    result.success(png64)
                }.onFailure { result.error(it.javaClass.name, it.message, null) }
            }

            Trigger.GetSimCountries.method -> {
                runCatching {
                    val telephonyManager =
                        application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    // Yields zero, one or two ISO codes, SIM country first, then network country;
                    // nulls and blank values are dropped and equal codes are not merged, so the
                    // same code can appear twice.
                    val codes = listOfNotNull(
                        telephonyManager?.simCountryIso,
                        telephonyManager?.networkCountryIso,
                    ).filter { it.isNotBlank() }
                    result.success(codes)
                }
            }

            Trigger.GetNetworkKey.method -> {
                runCatching {
                    result.success(networkKey())
                }
            }

            Trigger.ShareFile.method -> {
                shareFile(call, result)
            }

            Trigger.ShareTargets.method -> {
                runCatching {
                    // A missing "mime" argument falls back to application/octet-stream; if the
                    // query throws, the reply is true.
                    val mime = call.argument<String>("mime") ?: "application/octet-stream"
                    result.success(hasShareTargets(mime))
                }.onFailure {
                    runCatching { result.success(true) }
                }
            }

            Trigger.VibrateConnectionLost.method -> {
                // Vibration errors are swallowed and the reply is null either way.
                runCatching { vibrateConnectionLost() }
                result.success(null)
            }

            Trigger.GetCrashLog.method -> {
                result.success(CrashHandler.crashLog)
            }

            Trigger.ClearCrashLog.method -> {
                CrashHandler.clearCrashLog()
                result.success(null)
            }

            Trigger.TriggerGoCrash.method -> {
                Mobile.triggerTestCrash()
                result.success(null)
            }

            Trigger.TriggerNativeCrash.method -> {
                // The reply is sent first, and the exception is then thrown on a fresh thread, so
                // it surfaces as uncaught there instead of in this handler.
                result.success(null)
                Thread {
                    throw RuntimeException("test native crash")
                }.start()
            }

            Trigger.GetAppShortcutSelected.method -> {
                result.success(ShortcutActions.getSelectedTag())
            }

            Trigger.ClearAppShortcutSelected.method -> {
                ShortcutActions.clearSelected(call.argument<String>("tag"))
                result.success(null)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Each handled request code takes the parked reply and answers it with the state read at this
     * moment, and returns true to claim the result; any other code returns false so other
     * listeners can handle it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> {
                takePendingResult()?.let { pending ->
                    // The optimization list, opened when already exempt, gives no OK; the state is read then.
                    runCatching { pending.success(resultCode == Activity.RESULT_OK || Application.powerManager.isIgnoringBatteryOptimizations(application.packageName)) }
                }
                return true
            }

            REQUEST_SHOW_NOTIFICATIONS -> {
                // Reached both from the app notification page and from the service channel page,
                // since both launch with REQUEST_SHOW_NOTIFICATIONS.
                takePendingResult()?.let { pending ->
                    runCatching { pending.success(isNotificationAccessEnabled()) }
                }
                return true
            }

            REQUEST_INSTALL_UNKNOWN_APP -> {
                takePendingResult()?.let { pending ->
                    runCatching { pending.success(packageManager.canRequestPackageInstalls()) }
                }
                return true
            }

            else -> return false
        }
    }

    /**
     * Holds only the reply for the POST_NOTIFICATIONS runtime prompt, separate from pendingResult.
     */
    private var notificationPermissionResult: MethodChannel.Result? = null

    /**
     * The slot is cleared before anything else. A grant with a visible notification replies true.
     * A grant without one, or a denial, hands the reply to openNotificationSettings, which parks
     * it in pendingResult until the settings screen returns.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != REQUEST_POST_NOTIFICATIONS_PERMISSION) return false
        // An empty grantResults array counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        val pending = notificationPermissionResult
        notificationPermissionResult = null
        if (granted) {
            if (pending != null) {
                if (isNotificationAccessEnabled()) {
                    pending.success(true)
                } else {
                    openNotificationSettings(pending)
                }
            }
        } else {
            pending?.let { openNotificationSettings(it) }
        }
        return true
    }

    /**
     * Read-and-clear, so each parked reply is answered at most once even if several results
     * arrive.
     */
    private fun takePendingResult(): MethodChannel.Result? {
        val result = pendingResult
        pendingResult = null
        return result
    }

    /**
     * A newer request replaces an older one, and the older one is answered false so its Dart call
     * still completes. The identity check covers reuse of one reply: when
     * openServiceChannelSettings fails and passes the same result to openNotificationSettings,
     * that result is re-parked rather than answered false and then answered again.
     */
    private fun setPendingResult(result: MethodChannel.Result) {
        val previous = takePendingResult()
        if (previous !== result) {
            runCatching { previous?.success(false) }
        }
        pendingResult = result
    }

    private fun isNotificationAccessEnabled(): Boolean {
        // From API O the check is whether the service notification is visible. Below O it falls to
        // NotificationManagerCompat.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceNotification.isNotificationVisible()
        } else {
            NotificationManagerCompat.from(application.applicationContext).areNotificationsEnabled()
        }
    }

    /**
     * The older string action is set first and replaced by the API O constant with
     * EXTRA_APP_PACKAGE; the "app_package" and "app_uid" extras are added in both cases.
     */
    private fun openNotificationSettings(result: MethodChannel.Result) {
        val currentActivity = activity ?: run {
            result.success(false)
            return
        }
        setPendingResult(result)
        val intent = Intent()
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, application.packageName)
        }
        intent.putExtra("app_package", application.packageName)
        intent.putExtra("app_uid", application.applicationInfo.uid)
        currentActivity.startActivityForResult(intent, REQUEST_SHOW_NOTIFICATIONS)
    }

    /**
     * Without an activity, or below API O where notification channels don't exist, this defers to
     * the app-wide notification page; a start failure also falls back there with the same result.
     */
    private fun openServiceChannelSettings(result: MethodChannel.Result) {
        val currentActivity = activity
        if (currentActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openNotificationSettings(result)
            return
        }
        setPendingResult(result)
        val intent = Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(
            android.provider.Settings.EXTRA_APP_PACKAGE,
            application.packageName,
        )
        intent.putExtra(
            android.provider.Settings.EXTRA_CHANNEL_ID,
            ServiceNotification.serviceChannelId,
        )
        val started = runCatching {
            currentActivity.startActivityForResult(intent, REQUEST_SHOW_NOTIFICATIONS)
        }
        if (started.isFailure) {
            openNotificationSettings(result)
        }
    }

    /**
     * Spawns getprop to read ro.mi.os.version.name and reports true for any non-blank output; a
     * failure to run or read the process gives false.
     */
    private fun isHyperOs(): Boolean {
        return runCatching {
            val process = Runtime.getRuntime().exec(arrayOf("getprop", "ro.mi.os.version.name"))
            val version = process.inputStream.bufferedReader().use { it.readText() }
            version.trim().length > 0
        }.getOrDefault(false)
    }

    /**
     * Calls AppOpsManager.checkOpNoThrow through reflection with op code 10008, this process's uid
     * and package. Any mode other than MODE_IGNORED or MODE_ERRORED, MODE_DEFAULT included, counts
     * as enabled. Null means the lookup itself failed, so the caller can tell an unknown state
     * from a disabled one.
     */
    private fun isMiuiAutostartEnabled(): Boolean? {
        return runCatching {
            val appOps = application.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val op = AppOpsManager::class.java
                .getMethod(
                    "checkOpNoThrow",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                )
                .invoke(appOps, 10008, Process.myUid(), application.packageName) as Int
            op != AppOpsManager.MODE_IGNORED && op != AppOpsManager.MODE_ERRORED
        }.getOrNull()
    }

    private fun openMiuiBackgroundSettings(result: MethodChannel.Result) {
        val currentActivity = activity ?: run {
            result.success(false)
            return
        }
        // The explicit component in MIUI_POWER_KEEPER_PACKAGE is given this app's package and
        // visible label as extras.
        val appLabel = application.applicationInfo.loadLabel(application.packageManager).toString()
        val powerKeeperIntent = Intent()
            .setClassName(
                MIUI_POWER_KEEPER_PACKAGE,
                MIUI_POWER_KEEPER_HIDDEN_APPS_ACTIVITY,
            )
            .putExtra("package_name", application.packageName)
            .putExtra("package_label", appLabel)
        val fallbackIntent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${application.packageName}"),
        )
        // The short-circuiting || tries the app details page only when the explicit component
        // failed to start, for example because it does not exist on the device; the reply is true
        // if either launched.
        val launchedMiui = runCatching { currentActivity.startActivity(powerKeeperIntent) }.isSuccess
        val launchedFallback = launchedMiui || runCatching { currentActivity.startActivity(fallbackIntent) }.isSuccess
        result.success(launchedFallback)
    }

    /**
     * Same pattern as openMiuiBackgroundSettings: the explicit autostart component first, then
     * this app's details page, replying whether either started.
     */
    private fun openAutostartSettings(result: MethodChannel.Result) {
        val currentActivity = activity ?: run {
            result.success(false)
            return
        }
        val miuiIntent = Intent()
            .setClassName(
                MIUI_SECURITY_CENTER_PACKAGE,
                MIUI_AUTOSTART_ACTIVITY,
            )
        val detailsIntent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${application.packageName}"),
        )
        val launchedMiui = runCatching { currentActivity.startActivity(miuiIntent) }.isSuccess
        val launchedFallback = launchedMiui || runCatching { currentActivity.startActivity(detailsIntent) }.isSuccess
        result.success(launchedFallback)
    }

    @Suppress("deprecation")
    private fun foreignAlwaysOnAppLabel(): String? {
        // Only API N through R read the secure setting here; on other levels the call returns null
        // without looking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return null
        return runCatching {
            val current = android.provider.Settings.Secure.getString(
                application.contentResolver,
                "always_on_vpn_app",
            )
            // The return leaves the whole function, since runCatching is inline: no setting, a
            // blank one, or this app itself all mean there is no other always-on app to name.
            if (current.isNullOrBlank() || current == application.packageName) return null
            val label = application.packageManager.getApplicationLabel(
                application.packageManager.getApplicationInfo(current, 0),
            ).toString()
            // A blank label becomes null, and an unknown package makes getApplicationInfo throw,
            // which getOrNull also turns into null.
            label.ifBlank { null }
        }.getOrNull()
    }

    @Suppress("Deprecation")
    private fun networkKey(): String {
        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "net"
        val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        } else null
        val caps = active?.takeIf { !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
            ?: cm.allNetworks
                .mapNotNull { cm.getNetworkCapabilities(it) }
                .firstOrNull {
                    !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            ?: return "net"
        return when {
            // Cellular is tested before Wi-Fi and Ethernet, so a network with several transports
            // gets the cellular key. An operator string "310260" gives "mnc310260", while "3102"
            // or a non-numeric value gives "mobile".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val telephonyManager =
                    application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                val operator = telephonyManager?.networkOperator.orEmpty()
                if (operator.length >= 5 && operator.all { it.isDigit() }) {
                    "mnc$operator"
                } else {
                    "mobile"
                }
            }
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
            else -> "net"
        }
    }

    private fun shareFile(call: MethodCall, result: MethodChannel.Result) {
        val currentActivity = activity ?: run {
            result.success(false)
            return
        }
        // A missing "path" replies false without opening anything.
        val path = call.argument<String>("path") ?: run {
            result.success(false)
            return
        }
        val mime = call.argument<String>("mime") ?: "application/octet-stream"
        val title = call.argument<String>("title")
        // Runs on the UI thread because the channel delivers calls on a background queue; the
        // reply is sent from inside this block once the chooser starts or the attempt fails.
        currentActivity.runOnUiThread {
            runCatching {
                // The authority string has to match a FileProvider declared by the app, and the
                // file has to lie under one of its configured paths, otherwise getUriForFile
                // throws and the reply is false.
                val uri = FileProvider.getUriForFile(currentActivity, "zone.trust.vpn2.fileprovider", File(path))
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = mime
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Setting the URI as ClipData as well as EXTRA_STREAM lets
                    // FLAG_GRANT_READ_URI_PERMISSION carry through the chooser to the chosen
                    // target.
                    clipData = ClipData.newRawUri("", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                currentActivity.startActivity(Intent.createChooser(intent, title))
                result.success(true)
            }.onFailure { runCatching { result.success(false) } }
        }
    }

    /**
     * Asks the package manager for activities accepting ACTION_SEND with the given MIME type; an
     * empty result is false.
     */
    private fun hasShareTargets(mime: String): Boolean {
        val probe = Intent(Intent.ACTION_SEND).apply { type = mime }
        val matches = Application.packageManager
            .queryIntentActivities(probe, 0)
        if (matches.isEmpty()) return false
        // Activities from com.android.frameworkpackagestubs don't count as share targets.
        return matches.any { it.activityInfo?.packageName != "com.android.frameworkpackagestubs" }
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap and returns its PNG
     * bytes as single-line Base64; the quality argument has no effect for lossless PNG. A drawable
     * without an intrinsic size makes createBitmap throw, which the icon caller returns as a
     * channel error.
     */
    private fun drawableToPng64(drawable: Drawable): String {
        val bitmap =
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val bytes = outputStream.toByteArray()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // Haptics for connection loss: a double-buzz attributed as a notification sound.
    private fun vibrateConnectionLost() {
        @Suppress("DEPRECATION")
        val vibrator = Application.application
            .getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!vibrator.hasVibrator()) return
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Timings are off 0 ms, on 250 ms, off 150 ms, on 250 ms; a repeat index of -1 plays
            // the pattern once.
            val effect = VibrationEffect.createWaveform(longArrayOf(0, 250, 150, 250), -1)
            vibrator.vibrate(effect, attributes)
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(longArrayOf(0, 250, 150, 250), -1, attributes)
        }
    }

    /**
     * Gson writes the annotated names, so one item looks like
     * {"package-name":"...","package-path":"","name":"...","is-system-app":false}; renaming a
     * property changes nothing on the wire, but changing a SerializedName does.
     */
    data class AppItem(
        @Suppress("PropertyName")
        @field:SerializedName("package-name")
        val packageName: String,
        @Suppress("PropertyName")
        @field:SerializedName("package-path")
        val packagePath: String,
        @Suppress("PropertyName")
        @field:SerializedName("name")
        val name: String,
        @Suppress("PropertyName")
        @field:SerializedName("is-system-app")
        val isSystemApp: Boolean,
    )

    @Suppress("LocalVariableName")
    companion object {
        /**
         * Must equal the channel name the Dart side opens, or no calls arrive.
         */
        const val channelName = "zone.trust.vpn2/platform"
        /**
         * Request codes differ from one another so onActivityResult and onRequestPermissionsResult
         * can route each returning screen or prompt to the right reply.
         */
        const val REQUEST_INSTALL_UNKNOWN_APP = 66
        const val REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 44
        const val REQUEST_SHOW_NOTIFICATIONS = 55
        const val REQUEST_POST_NOTIFICATIONS_PERMISSION = 67
        private const val MIUI_SECURITY_CENTER_PACKAGE = "com.miui.securitycenter"
        private const val MIUI_AUTOSTART_ACTIVITY =
            "com.miui.permcenter.autostart.AutoStartManagementActivity"
        private const val MIUI_POWER_KEEPER_PACKAGE = "com.miui.powerkeeper"
        private const val MIUI_POWER_KEEPER_HIDDEN_APPS_ACTIVITY =
            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"

        /**
         * Shared across all instances; only used here to serialize the AppItem list.
         */
        val gson = Gson()

        /**
         * Only the method string is matched in onMethodCall, and some differ from the entry names,
         * for example RequestAlwaysOn answers "toggle_always_on" and GetPackagesIcon answers
         * "get_package_icon".
         */
        enum class Trigger(val method: String) {
            IsIgnoringBatteryOptimizations("is_ignoring_battery_optimizations"),
            RequestIgnoreBatteryOptimizations("request_ignore_battery_optimizations"),
            ShowBatteryOptimizations("show_battery_optimizations"),
            OpenAutostartSettings("open_autostart_settings"),
            IsMiuiAutostartEnabled("is_miui_autostart_enabled"),
            OpenMiuiBackgroundSettings("open_miui_background_settings"),
            IsHyperOs("is_hyperos"),
            IsAlwaysOn("is_always_on"),
            GetForeignAlwaysOnApp("get_foreign_always_on_app"),
            GetAppShortcutSelected("get_app_shortcut_selected"),
            ClearAppShortcutSelected("clear_app_shortcut_selected"),
            RequestAlwaysOn("toggle_always_on"),
            IsShowNotifications("is_show_notifications"),
            OpenServiceNotificationSettings("open_service_notification_settings"),
            RequestShowNotifications("request_show_notifications"),
            ShowShowNotifications("show_show_notifications"),
            IsInstallUnknownApp("is_install_unknown_app"),
            RequestInstallUnknownApp("request_install_unknown_app"),
            GetInstalledPackages("get_installed_packages"),
            GetPackagesIcon("get_package_icon"),
            GetCrashLog("get_crash_log"),
            ClearCrashLog("clear_crash_log"),
            TriggerGoCrash("trigger_go_crash"),
            TriggerNativeCrash("trigger_native_crash"),
            GetSimCountries("get_sim_countries"),
            GetNetworkKey("get_network_key"),
            ShareFile("share_file"),
            ShareTargets("share_targets"),
            VibrateConnectionLost("vibrate_connection_lost"),
            ;
        }
    }

}
