/*
 * Blanks every saved config string in Settings and clears the shortcut selection, then answers the
 * Flutter call with true; any thrown error returns its class name and message.
 */
package zone.trust.vpn2

import io.flutter.plugin.common.MethodChannel

class ClearSavedConfigAction(private val result: MethodChannel.Result) {
    suspend operator fun invoke() {
        try {
            Settings.alwaysOnConfigContent = ""
            Settings.alwaysOnConfigOptions = ""
            Settings.activeConfigContent = ""
            Settings.configOptions = ""
            ShortcutActions.clearSelected(null)
            result.success(true)
        } catch (e: Throwable) {
            result.error(e.javaClass.name, e.message, null)
        }
    }
}
