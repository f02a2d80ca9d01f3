/*
 * Service states; the binder and callbacks carry the ordinal.
 */
package zone.trust.vpn2.constant

enum class Status {
    Stopped,
    Starting,
    Started,
    Stopping,
}
