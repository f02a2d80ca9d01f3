/*
 * Pairs a service status with an optional alert and message, both defaulting to null.
 */
package zone.trust.vpn2

import zone.trust.vpn2.constant.Alert
import zone.trust.vpn2.constant.Status

data class ServiceEvent(
    val status: Status, val alert: Alert? = null, val message: String? = null
)
