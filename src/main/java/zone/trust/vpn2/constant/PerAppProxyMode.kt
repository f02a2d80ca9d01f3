package zone.trust.vpn2.constant

import androidx.annotation.Keep

/**
 * Keeps these constants from being removed or renamed during code shrinking.
 */
@Keep
object PerAppProxyMode {
    const val OFF = "off"

    /** Per-app proxy is set to include mode, meaning only the apps in the list use the proxy. */
    const val INCLUDE = "include"

    /** Per-app proxy is set to exclude mode, meaning the apps in the list bypass the proxy. */
    const val EXCLUDE = "exclude"
}
