package zone.trust.vpn2

import com.google.gson.JsonObject

/** Makes [tag] the default outbound of config options. */
fun JsonObject.setDefaultOutbound(tag: String) = addProperty("default-proxy", tag)
