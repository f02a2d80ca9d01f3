package zone.trust.vpn2

object AbstractService {
    suspend fun runUrlTest(groupTag: String) = UrlTestAction(groupTag).run()
}
