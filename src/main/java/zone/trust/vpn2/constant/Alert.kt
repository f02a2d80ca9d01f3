/*
 * Reasons a start fails, sent to callbacks as ordinals.
 */
package zone.trust.vpn2.constant

enum class Alert {
    EmptyConfiguration,
    StartService,
}
