package zone.trust.vpn2.constant

/** Keys of the native settings in the FlutterSharedPreferences file. */
object SettingsKey {
    const val ALWAYS_ON_CONFIG_CONTENT = "always_on_config_content"
    const val ALWAYS_ON_CONFIG_OPTIONS = "always_on_config_options"
    const val ASKED_NOTIFIERS = "asked_notifiers"
    const val DEBUG_MODE = "debug_mode"
    const val DEFAULT_PROXY = "default_proxy"
    const val DISABLE_MEMORY_LIMIT = "disable_memory_limit"
    const val DYNAMIC_NOTIFICATION = "dynamic_notification"
    const val LOCALE = "locale"
    const val NOTIFICATION_TITLE = "notification_title"
    const val SERVICE_MODE = "service_mode"
    const val STARTED_BY_USER = "started_by_user"
    const val START_CORE_ON_STARTING_SERVICE = "start_core_on_starting_service"
    const val SYSTEM_PROXY_ENABLED = "system_proxy_enabled"
}
