package app.core

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

// Gson under the names its callers use. The short member names (e(), d(), c, h(), f(), b(), g())
// are in zone/trust/vpn2/GsonMembers.kt, the package of every caller, so no import is needed.
typealias Cc = Gson
typealias JsonCodec = Gson
typealias Dd = JsonPrimitive
typealias td = JsonArray
typealias Dl = com.google.gson.annotations.SerializedName
typealias SerializedName = com.google.gson.annotations.SerializedName

object Dv {
    fun x(text: String): JsonElement = JsonParser.parseString(text)
}
