/*
 * MethodHandler connects a Flutter method channel to the native core (`Mobile`), the VPN and proxy
 * services, and shared `Settings`. After `onAttachedToEngine` registers it, `onMethodCall` matches
 * each call's method name to a handler and launches that handler in the injected coroutine scope,
 * which replies through the call's `MethodChannel.Result`. Most handlers are one-line hand-offs to
 * action classes or core calls that turn thrown errors into channel errors. The URL-test helpers
 * are the stateful part: they read the running service's status, poll for the `command.sock` file
 * as the sign that the command server is up, and can launch a warmup engine with TUN and the
 * system proxy turned off when nothing is running.
 */
package zone.trust.vpn2

import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import io.nekohasekai.mobile.Mobile
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import zone.trust.vpn2.bg.ProxyService
import zone.trust.vpn2.bg.VPNService
import zone.trust.vpn2.constant.Status

/**
 * Handlers run as coroutines in `scope`, so they keep running after `onMethodCall` returns; if the
 * scope is cancelled first, pending calls get no reply.
 */
class MethodHandler(
    private val scope: CoroutineScope,
) : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        const val TAG = "A/MethodHandler"
        const val channelName = "zone.trust.vpn2/method"

        /**
         * Each `method` string is compared with the incoming `call.method`, so it has to match the
         * name the Dart side sends; any name not listed here gets `notImplemented`.
         */
        enum class Trigger(val method: String) {
            Setup("setup"),
            ParseConfig("parse_config"),
            ParseContent("parse_content"),
            changeVpnOptions("change_vpn_options"),
            GenerateConfig("generate_config"),
            Start("start"),
            Stop("stop"),
            Restart("restart"),
            StartWarmup("start_warmup"),
            SelectOutbound("select_outbound"),
            GetServiceState("get_service_state"),
            StoppedByUser("stopped_by_user"),
            UrlTest("url_test"),
            ResetCachedGroupsStatus("reset_cached_groups_status"),
            ImportRuleSets("import_rule_sets"),
            ClearLogs("clear_logs"),
            GenerateWarpConfig("generate_warp_config"),
            ClearSavedConfig("clear_saved_config"),
            StartDesyncRelay("start_desync_relay"),
            StopDesyncRelay("stop_desync_relay"),
            DesyncRelayStats("desync_relay_stats"),
            StartTransportProxies("start_transport_proxies"),
            StopTransportProxy("stop_transport_proxy"),
            TransportSeedInfo("transport_seed_info"),
        }
    }

    /**
     * Null until the engine attaches; only used to register and clear the call handler.
     */
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, channelName).also {
                it.setMethodCallHandler(this)
            }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Detaching stops calls from reaching this handler; the channel reference itself stays
        // set.
        channel?.setMethodCallHandler(null)
    }

    /**
     * Returns the options string unchanged if it is blank or cannot be parsed as a JSON object,
     * including when parsing throws. Example: groupTag " Auto-EU " is trimmed and lowercased to
     * "auto-eu", which starts with "auto-", so it is passed to `setDefaultOutbound`; a tag like
     * "proxy" leaves the default outbound as it was.
     */
    fun buildWarmupOptions(options: String, groupTag: String): String {
        if (options.isBlank()) return options
        return try {
            val singBoxOptions = JsonParser.parseString(options).asJsonObject
            val normalizedTag = groupTag.trim()
            if (normalizedTag.lowercase().startsWith("auto-")) {
                singBoxOptions.setDefaultOutbound(normalizedTag.lowercase())
            }
            // The warmup engine must not enable TUN or set the system proxy.
            singBoxOptions.asMap().put("enable-tun", JsonPrimitive(false))
            singBoxOptions.asMap().put("enable-tun-service", JsonPrimitive(false))
            singBoxOptions.asMap().put("set-system-proxy", JsonPrimitive(false))
            // `put` replaces any existing values, so the three switches are false whatever the
            // stored options said.
            singBoxOptions.toString()
        } catch (_: Throwable) {
            options
        }
    }

    /**
     * Checks the VPN service before the proxy service, and a missing instance counts as absent.
     * Example: VPN Stopped and proxy Started gives Started; both missing or both Stopped gives
     * Stopped.
     */
    fun currentServiceStatus(): Status {
        val bgStatus = VPNService.instance?.currentStatus
        val proxyStatus = ProxyService.instance?.currentStatus
        return when {
            bgStatus != null && bgStatus != Status.Stopped -> bgStatus
            proxyStatus != null && proxyStatus != Status.Stopped -> proxyStatus
            else -> Status.Stopped
        }
    }

    /**
     * Polls every 100 ms for `command.sock` in the app files directory and treats its existence as
     * readiness, returning true as soon as it appears.
     */
    suspend fun waitForCommandServerReady(
        timeoutMs: Long = 3_500L,
        failFastOnStopped: Boolean = true,
    ): Boolean {
        val commandSocket = File(Application.application.filesDir, "command.sock")
        val deadline = System.currentTimeMillis() + timeoutMs
        // Fail-fast needs an active state to have been seen first. A service still Stopped on the
        // first polls, because it has not launched yet, is not taken as a failure and is waited on
        // until the deadline.
        var sawActiveStartup = false
        while (System.currentTimeMillis() < deadline) {
            if (commandSocket.exists()) return true
            val status = currentServiceStatus()
            if (status != Status.Stopped && status != Status.Stopping) {
                sawActiveStartup = true
            }
            if (failFastOnStopped && sawActiveStartup &&
                (status == Status.Stopped || status == Status.Stopping)
            ) {
                return false
            }
            delay(100)
        }
        // A last check after the deadline catches a socket created during the final 100 ms delay.
        return commandSocket.exists()
    }

    /**
     * Returns whether a command server is available for a URL test, starting a warmup engine from
     * the saved config if no service is running.
     */
    suspend fun ensureCommandServerForUrlTest(groupTag: String): Boolean {
        val current = currentServiceStatus()
        when (current) {
            Status.Stopped, Status.Stopping -> {
                // A warmup can only be built from a saved config and saved options, so without
                // both there is nothing to start.
                if (Settings.activeConfigContent.isBlank() || Settings.configOptions.isBlank()) {
                    return false
                }
                // The flag and the warmup request are set before `startWarmupService`, so they are
                // already in place when the service starts.
                Settings.saveConfig = false
                Settings.registerWarmupRequest(groupTag)
                val warmupOptions = buildWarmupOptions(Settings.configOptions, groupTag)
                MainActivity.instance.startWarmupService(Settings.activeConfigContent, warmupOptions)
                // Waits up to 7 s without failing fast, so a warmup that briefly reports Stopped
                // or Stopping still gets the full window.
                return waitForCommandServerReady(timeoutMs = 7_000L, failFastOnStopped = false)
            }

            else -> {
                // While a warmup engine is running, the group is recorded against it.
                if (Settings.warmupMode) {
                    Settings.registerWarmupRequest(groupTag)
                }
                // A short 1.2 s check comes first. If it fails, a service still Starting gets 5 s
                // more (6.2 s in total) and any other active state gets the default 3.5 s.
                if (waitForCommandServerReady(timeoutMs = 1_200L)) {
                    return true
                }
                return if (current == Status.Starting) {
                    waitForCommandServerReady(timeoutMs = 5_000L)
                } else {
                    waitForCommandServerReady()
                }
            }
        }
    }

    /**
     * Reads "default-proxy" and keeps it only when it is an "auto-" tag. Example: " Auto-US "
     * gives "auto-us"; "direct", a missing key, a non-string value or bad JSON gives null.
     */
    fun extractDefaultProxyTag(options: String): String? {
        if (options.isBlank()) return null
        return try {
            (JsonParser.parseString(options).asJsonObject.get("default-proxy"))
                ?.asString
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.startsWith("auto-") }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Matches case-insensitively on the message text; a null message becomes empty and never
     * matches.
     */
    private fun isServiceNotAttachedError(error: Throwable): Boolean {
        val text = error.message?.lowercase().orEmpty()
        return text.contains("service not attached") || text.contains("service not ready")
    }

    /**
     * Whether the options enable TUN (enable-tun or enable-tun-service).
     */
    fun isVpnCapableOptions(options: String): Boolean {
        // Blank input, unparsable JSON and non-boolean values all give false.
        if (options.isBlank()) return false
        return try {
            val opts = JsonParser.parseString(options).asJsonObject
            val enableTun = opts.get("enable-tun")?.asBoolean == true
            enableTun || opts.get("enable-tun-service")?.asBoolean == true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Makes up to 8 attempts; the `return` inside `repeat` is a non-local return that ends the
     * whole function on success.
     */
    suspend fun sendUrlTestWithRetry(groupTag: String) {
        var lastError: Throwable? = null
        repeat(8) { attempt ->
            if (Settings.warmupMode) {
                Settings.registerWarmupRequest(groupTag)
                return
            }
            try {
                withContext(Dispatchers.IO) {
                    UrlTestAction(groupTag).run()
                }
                return
            } catch (err: Exception) {
                lastError = err
                // Errors other than "service not attached/ready" are rethrown at once, and so is
                // the error from the eighth attempt.
                if (!isServiceNotAttachedError(err) || attempt + 1 >= 8) throw err
                val status = currentServiceStatus()
                val serviceLikelyDown =
                    status == Status.Stopped || status == Status.Stopping
                // If the service looks down, a warmup is started; if that fails, the original
                // error is what the caller sees.
                if (serviceLikelyDown) {
                    if (!ensureCommandServerForUrlTest(groupTag)) {
                        throw err
                    }
                } else {
                    // A running engine only gets time to open its command socket; it is not restarted.
                    waitForCommandServerReady(timeoutMs = 1_200L, failFastOnStopped = false)
                }
                // Linear backoff: attempt 0 waits 120 ms, attempt 6 waits 840 ms.
                delay((attempt + 1) * 120L)
            }
        }
        throw lastError ?: IllegalStateException("urlTest failed: service not attached")
    }

    /**
     * Runs on the platform thread and returns at once. Handlers that call the core or touch files
     * are launched on `Dispatchers.IO`; the others use the scope's own dispatcher.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            Trigger.Setup.method -> {
                scope.launch(Dispatchers.IO) { handleSetup(result) }
            }

            Trigger.ParseConfig.method -> {
                scope.launch(Dispatchers.IO) { handleParseConfig(result, call) }
            }

            Trigger.ParseContent.method -> {
                scope.launch(Dispatchers.IO) { handleParseContent(result, call) }
            }

            Trigger.changeVpnOptions.method -> {
                // Passes this handler through so the options code can reach its helpers.
                scope.launch { handleChangeVpnOptions(result, call, this@MethodHandler) }
            }

            Trigger.GenerateConfig.method -> {
                scope.launch(Dispatchers.IO) { handleGenerateConfig(result, call) }
            }

            Trigger.Start.method -> {
                scope.launch { handleStart(result, call) }
            }

            Trigger.Stop.method -> {
                scope.launch { handleStop(result) }
            }

            Trigger.Restart.method -> {
                scope.launch(Dispatchers.IO) { handleRestart(result, call) }
            }

            Trigger.SelectOutbound.method -> {
                scope.launch { handleSelectOutbound(call, this@MethodHandler, result) }
            }

            Trigger.StartWarmup.method -> {
                scope.launch { handleStartWarmup(result, call, this@MethodHandler) }
            }

            Trigger.GetServiceState.method -> {
                scope.launch { handleGetServiceState(result, this@MethodHandler) }
            }

            Trigger.ClearSavedConfig.method -> {
                scope.launch(Dispatchers.IO) { handleClearSavedConfig(result) }
            }

            Trigger.StoppedByUser.method -> {
                // Answered synchronously from `Settings` without a coroutine.
                result.success(Settings.stoppedByUser)
            }

            Trigger.UrlTest.method -> {
                scope.launch {
                    handleUrlTest(call, this@MethodHandler, result)
                }
            }

            Trigger.ImportRuleSets.method -> {
                scope.launch(Dispatchers.IO) { handleImportRuleSets(result, call) }
            }

            Trigger.ResetCachedGroupsStatus.method -> {
                scope.launch(Dispatchers.IO) { handleResetCachedGroupsStatus(result) }
            }

            Trigger.ClearLogs.method -> {
                scope.launch { handleClearLogs(result) }
            }

            Trigger.GenerateWarpConfig.method -> {
                scope.launch(Dispatchers.IO) { handleGenerateWarpConfig(result, call) }
            }

            Trigger.StartDesyncRelay.method -> {
                scope.launch(Dispatchers.IO) { handleStartDesyncRelay(result, call) }
            }

            Trigger.StopDesyncRelay.method -> {
                scope.launch(Dispatchers.IO) { handleStopDesyncRelay(result) }
            }

            Trigger.DesyncRelayStats.method -> {
                scope.launch(Dispatchers.IO) { handleDesyncRelayStats(result, call) }
            }

            Trigger.StartTransportProxies.method -> {
                scope.launch(Dispatchers.IO) { handleStartTransportProxies(result, call) }
            }

            Trigger.StopTransportProxy.method -> {
                scope.launch(Dispatchers.IO) { handleStopTransportProxy(result) }
            }

            Trigger.TransportSeedInfo.method -> {
                scope.launch(Dispatchers.IO) { handleTransportSeedInfo(result) }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * This handler and several below only hand off to action classes or helper functions, which
     * send the reply themselves.
     */
    private suspend fun handleSetup(result: MethodChannel.Result) = SetupAction(result)()

    private suspend fun handleParseConfig(result: MethodChannel.Result, call: MethodCall) {
        try {
            // These are unchecked casts. A missing or mistyped `path` or `tempPath` throws, and
            // the error is reported as PARSE_CONFIG; `debug` defaults to false.
            val args = call.arguments as Map<*, *>
            Mobile.parse(args["path"] as String, args["tempPath"] as String, args["debug"] as Boolean? ?: false)
            // An empty string signals success; the parsed result is not returned.
            result.success("")
        } catch (e: Throwable) {
            result.error("PARSE_CONFIG", e.message, null)
        }
    }

    private suspend fun handleParseContent(result: MethodChannel.Result, call: MethodCall) = parseContent(result, call)

    private suspend fun handleChangeVpnOptions(result: MethodChannel.Result, call: MethodCall, handler: MethodHandler) =
        handler.saveConfigOptions(result, call)

    private suspend fun handleGenerateConfig(result: MethodChannel.Result, call: MethodCall) = buildConfigFromCall(result, call)

    private suspend fun handleStart(result: MethodChannel.Result, call: MethodCall) = applyConfig(result, call)

    private suspend fun handleStop(result: MethodChannel.Result) = StopServiceAction(result).run()

    private suspend fun handleRestart(result: MethodChannel.Result, call: MethodCall) = ReloadServiceAction(call, result).run()

    private suspend fun handleSelectOutbound(call: MethodCall, handler: MethodHandler, result: MethodChannel.Result) =
        SelectOutboundCall(call, handler, result).run()

    private suspend fun handleStartWarmup(result: MethodChannel.Result, call: MethodCall, handler: MethodHandler) =
        StartWarmupAction(result, call, handler)()

    private suspend fun handleGetServiceState(result: MethodChannel.Result, handler: MethodHandler) =
        GetServiceStateAction(result, handler)()

    private suspend fun handleClearSavedConfig(result: MethodChannel.Result) = ClearSavedConfigAction(result)()

    private suspend fun handleUrlTest(call: MethodCall, handler: MethodHandler, result: MethodChannel.Result) =
        UrlTestCall(call, handler, result)()

    private suspend fun handleImportRuleSets(result: MethodChannel.Result, call: MethodCall) =
        ImportRuleSetsAction(result, call)()

    /**
     * Errors from the core are reported under their own code so Dart can tell the calls apart.
     */
    private suspend fun handleResetCachedGroupsStatus(result: MethodChannel.Result) {
        try {
            Mobile.resetCachedGroupsStatus()
            result.success(true)
        } catch (e: Throwable) {
            result.error("RESET_CACHED_GROUPS_STATUS", e.message, null)
        }
    }

    private suspend fun handleClearLogs(result: MethodChannel.Result) {
        try {
            // The core's stderr goes to this file since setup.
            File(Application.application.filesDir, "stderr2.log").takeIf { it.exists() }?.writeText("")
            result.success(true)
        } catch (e: Throwable) {
            result.error("CLEAR_LOGS", e.message, null)
        }
    }

    private suspend fun handleGenerateWarpConfig(result: MethodChannel.Result, call: MethodCall) {
        try {
            // Missing keys are passed to the core as empty strings.
            val args = call.arguments as Map<*, *>
            result.success(
                Mobile.generateWarpConfig(
                    args["license-key"] as String? ?: "",
                    args["previous-account-id"] as String? ?: "",
                    args["previous-access-token"] as String? ?: "",
                )
            )
        } catch (e: Throwable) {
            result.error("GENERATE_WARP_CONFIG", e.message, null)
        }
    }

    private suspend fun handleStartDesyncRelay(result: MethodChannel.Result, call: MethodCall) {
        try {
            // The arguments must be a single String; anything else throws a ClassCastException,
            // which is reported as START_DESYNC_RELAY.
            result.success(Mobile.startDesyncRelay(call.arguments as String))
        } catch (e: Throwable) {
            result.error("START_DESYNC_RELAY", e.message, null)
        }
    }

    private suspend fun handleStopDesyncRelay(result: MethodChannel.Result) = stopDesyncRelay(result)

    private suspend fun handleDesyncRelayStats(result: MethodChannel.Result, call: MethodCall) = desyncRelayStats(result, call)

    private suspend fun handleStartTransportProxies(result: MethodChannel.Result, call: MethodCall) {
        try {
            // `config` and `port` are required. `port` accepts any Number and is converted with
            // `toLong`, `options` falls back to the saved `Settings.configOptions`, and `debug`
            // and `ipv6` default to false.
            val args = call.arguments as Map<*, *>
            result.success(
                Mobile.startTransportProxies1(
                    args["config"] as String,
                    (args["port"] as Number).toLong(),
                    args["options"] as String? ?: Settings.configOptions,
                    args["debug"] as Boolean? ?: false,
                    args["ipv6"] as Boolean? ?: false,
                    null,
                )
            )
        } catch (e: Throwable) {
            result.error("START_TRANSPORT_PROXIES", e.message, null)
        }
    }

    private suspend fun handleStopTransportProxy(result: MethodChannel.Result) {
        try {
            // Reports true once the core call returns without throwing.
            Mobile.stopTransportProxy1()
            result.success(true)
        } catch (e: Throwable) {
            result.error("STOP_TRANSPORT_PROXY", e.message, null)
        }
    }

    private suspend fun handleTransportSeedInfo(result: MethodChannel.Result) {
        try {
            // The core's reply is passed straight back to Dart.
            result.success(Mobile.transportSeedInfo1())
        } catch (e: Throwable) {
            result.error("TRANSPORT_SEED_INFO", e.message, null)
        }
    }
}
