/*
 * Bridges the "geo_mock" method channel to MockLocationController so Dart can set, move and stop a
 * mocked position, and can ask whether GPS is on and whether this app works as a mock location
 * source. Channel and controller are built on engine attach, while the activity binding exists
 * only while an activity is attached. Calls lacking fine location park their result and call in
 * pendingResult and pendingCall, then request the permission, leaving the answer to the
 * PermissionResultListener built around this plugin. MockLocationController's static mockActive
 * and mockPending flags decide when provider setup is skipped.
 */
package app.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class GeoMockPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  /**
   * Null whenever no activity is attached, and the permission paths then answer NO_ACTIVITY
   * instead of requesting.
   */
  private var activityBinding: ActivityPluginBinding? = null
  /**
   * Built in onAttachedToEngine; each use goes through a null check, and without it the GPS check
   * and hasMockLocationProvider report false.
   */
  private var controller: MockLocationController? = null
  /**
   * Public so the permission listener can reach them. A non-null pendingResult marks a request in
   * flight, and any second caller needing the permission is turned away until then.
   */
  var pendingResult: MethodChannel.Result? = null
  var pendingCall: MethodCall? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "geo_mock")
    channel.setMethodCallHandler(this)
    controller = MockLocationController(context)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
    // The listener gets this plugin so the parked call can be found when the permission answer
    // arrives.
    binding.addRequestPermissionsResultListener(PermissionResultListener(this))
  }

  override fun onDetachedFromActivity() {
    activityBinding = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activityBinding = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "checkIfAppIsMockProvider" -> {
        // Without fine location, the call is parked in pendingResult until the permission answer;
        // request code 200 marks this method (300 and 100 below).
        val fineGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fineGranted) {
          // One request at a time: a second caller is refused rather than taking the first one's slot.
          if (pendingResult != null) return result.error("PERMISSION_REQUEST_IN_PROGRESS", "A location permission request is already running", null)
          activityBinding?.activity?.let {
            pendingResult = result
            pendingCall = call
            ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 200)
          } ?: result.error("NO_ACTIVITY", "No activity available", null)
        } else {
          // Answers true at once if this app is already mocking (active or pending) or is the
          // selected mock app; only otherwise does the probe run, and the probe itself pushes test
          // locations.
          val active = (controller?.let { MockLocationController.mockActive || MockLocationController.mockPending } == true) || isMockAppSelected()
          if (active) result.success(true) else result.success(hasMockLocationProvider())
        }
      }

      "setMockLocation" -> {
        val lat = call.argument<Double>("latitude")
        val lng = call.argument<Double>("longitude")
        if (lat != null && lng != null) {
          val fineGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          if (!fineGranted) {
            if (pendingResult != null) return result.error("PERMISSION_REQUEST_IN_PROGRESS", "A location permission request is already running", null)
            activityBinding?.activity?.let {
              pendingResult = result
              pendingCall = call
              ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 300)
            } ?: result.error("NO_ACTIVITY", "No activity available", null)
          } else {
            // Because of ||, provider setup runs only when neither flag is set; if setup returns
            // false, start is never called.
            val ready = controller?.let { MockLocationController.mockActive || MockLocationController.mockPending } == true || controller?.setupTestProviders() == true
            val ok = if (ready) {
              try {
                controller?.start(lat, lng)
                true
              } catch (e: Exception) {
                // A throw from start and a failed setup both reach Dart as success(false), not as
                // an error.
                false
              }
            } else false
            result.success(ok)
          }
        } else {
          // Either coordinate missing gives INVALID_ARGUMENTS before any permission check.
          result.error("INVALID_ARGUMENTS", "latitude/longitude required", null)
        }
      }

      "updateMockLocation" -> {
        val lat = call.argument<Double>("latitude")
        val lng = call.argument<Double>("longitude")
        if (lat != null && lng != null) {
          // Unlike setMockLocation, this does no permission check or provider setup; any exception
          // from update becomes false.
          val ok = try {
            controller?.update(lat, lng)
            true
          } catch (e: Exception) {
            false
          }
          result.success(ok)
        } else {
          result.error("INVALID_ARGUMENTS", "latitude/longitude required", null)
        }
      }

      "stopMockLocation" -> {
        val ok = try {
          controller?.stopMocking()
          true
        } catch (e: Exception) {
          false
        }
        result.success(ok)
      }

      "checkIfGPSEnabled" -> {
        val fineGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fineGranted) {
          if (pendingResult != null) return result.error("PERMISSION_REQUEST_IN_PROGRESS", "A location permission request is already running", null)
          activityBinding?.activity?.let {
            pendingResult = result
            pendingCall = call
            ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 100)
          } ?: result.error("NO_ACTIVITY", "No activity available", null)
        } else {
          // Reports false both when GPS is off and when there is no controller.
          val enabled = controller?.isGpsEnabled() == true
          result.success(enabled)
        }
      }

      "openGPSSettings" -> {
        val ok = try {
          // FLAG_ACTIVITY_NEW_TASK is required because the context is the application context, not
          // an activity.
          context.startActivity(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
          )
          true
        } catch (e: Exception) {
          false
        }
        result.success(ok)
      }

      "openSelectMockAppSettings" -> {
        var opened = false
        // These are tried in order, from the standard developer options action through explicit
        // settings components to general settings screens, so the most specific screen a device
        // offers wins.
        val candidates = listOf(
          Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
          Intent().apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); setClassName("com.android.settings", "com.android.settings.DevelopmentSettings") },
          Intent().apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); setClassName("com.android.settings", "com.android.settings.Settings\$SystemDashboardActivity"); putExtra(":settings:show_fragment", "com.android.settings.applications.DevelopmentSettings") },
          Intent().apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.DevelopmentSettingsActivity") },
          Intent(Settings.ACTION_APPLICATION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
          Intent(Settings.ACTION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
        )
        for (intent in candidates) {
          try {
            // Candidates that no installed activity resolves are skipped, and a throw from
            // startActivity falls through to the next one.
            if (intent.resolveActivity(context.packageManager) != null) {
              context.startActivity(intent)
              opened = true
              break
            }
          } catch (e: Exception) {
            // try the next candidate
            continue
          }
        }
        result.success(opened)
      }

      else -> result.notImplemented()
    }
  }

  /**
   * True only when the secure "mock_location_app" setting names this package; a missing value or
   * any exception while reading gives false.
   */
  private fun isMockAppSelected(): Boolean {
    return try {
      val sourceApp = Settings.Secure.getString(context.contentResolver, "mock_location_app")
      sourceApp != null && sourceApp == context.packageName
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Probes whether mock locations from this app are accepted. Unless mocking is already active, it
   * sets up test providers, pushes a location into the GPS and network providers, then scans every
   * provider's last known location for a mock flag. Afterwards it clears mockPending and stops
   * mocking if it was not active before. A missing controller or any exception gives false.
   */
  private fun hasMockLocationProvider(): Boolean {
    val mockController = controller ?: return false
    return try {
      var ready = true
      if (!MockLocationController.mockActive) {
        if (mockController.setupTestProviders()) {
          mockController.pushLocation(LocationManager.GPS_PROVIDER)
          mockController.pushLocation(LocationManager.NETWORK_PROVIDER)
          // This marks mocking as pending while the probe runs; the flag is cleared again after
          // the scan.
          MockLocationController.mockPending = true
        } else {
          // If setup is refused, the scan is skipped and the method returns false.
          ready = false
        }
      }
      var found = false
      if (ready) {
        val lm = mockController.locationManager
        for (p in lm.allProviders) {
          val loc = lm.getLastKnownLocation(p)
          // Location.isMock exists from API 31 (S), and older versions use the deprecated
          // isFromMockProvider. A null last location counts as not mock.
          val isMock = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            loc?.isMock == true
          } else {
            @Suppress("DEPRECATION")
            loc?.isFromMockProvider == true
          }
          if (isMock) {
            found = true
            break
          }
        }
      }
      MockLocationController.mockPending = false
      // This also runs when setup failed, since mockActive is still false then.
      if (!MockLocationController.mockActive) mockController.stopMocking()
      found
    } catch (e: Exception) {
      false
    }
  }
}
