package core

import app.core.Dv
import com.google.gson.JsonElement

/** Parses config options JSON; asObject() and setDefaultOutbound() are in zone/trust/vpn2/GsonMembers.kt. */
object ConfigJson {
    fun parse(text: String): JsonElement = Dv.x(text)
}
