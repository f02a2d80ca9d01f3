/*
 * Each key carries the flutter. prefix that the Flutter shared_preferences plugin adds to
 * Dart-side names. For example, the Dart key debug-mode is stored as flutter.debug-mode, so a
 * constant here must keep the prefix to reach the same entry.
 */
package zone.trust.vpn2.constant

/** Keys of the settings in the FlutterSharedPreferences file, which the Dart side writes too. */
object SettingsKey {
    const val ALWAYS_ON_CONFIG_CONTENT = "flutter.always-on-config-content"
    const val ALWAYS_ON_CONFIG_OPTIONS = "flutter.always-on-config-options"
    const val ASKED_NOTIFIERS = "flutter.asked-notifiers"
    const val DEBUG_MODE = "flutter.debug-mode"
    const val DEFAULT_PROXY = "flutter.default-proxy"
    const val DISABLE_MEMORY_LIMIT = "flutter.disable-memory-limit"
    const val DYNAMIC_NOTIFICATION = "flutter.dynamic-notification"
    const val LOCALE = "flutter.locale"
    const val NOTIFICATION_TITLE = "flutter.notification-title"
    const val SERVICE_MODE = "flutter.service-mode"
    const val STARTED_BY_USER = "flutter.started-by-user"
    const val START_CORE_ON_STARTING_SERVICE = "flutter.start-core-on-starting-service"
    const val SYSTEM_PROXY_ENABLED = "flutter.system-proxy-enabled"
}
