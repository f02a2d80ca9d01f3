package zone.trust.vpn2.constant

enum class Alert {
    RequestVPNPermission,
    EmptyConfiguration,
    StartService,
}
