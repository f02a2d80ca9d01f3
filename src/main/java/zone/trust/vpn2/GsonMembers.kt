package zone.trust.vpn2

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Short names for Gson members, used with app.core's Cc, Dv and td (see app/core/Json.kt).

fun Gson.e(value: Any?): String = toJson(value)

fun JsonElement.e(): JsonObject = asJsonObject

fun JsonElement.d(): JsonArray = asJsonArray

fun JsonElement.f(): String = asString

fun JsonElement.b(): Boolean = asBoolean

fun JsonObject.h(name: String): JsonElement? = get(name)

/** Live views: a put or remove changes the object or array itself. */
val JsonObject.c: MutableMap<String, JsonElement> get() = asMap()

val JsonArray.c: MutableList<JsonElement> get() = asList()

/** Makes [tag] the default outbound of config options. */
fun JsonObject.g(tag: String) = addProperty("default-proxy", tag)

// core.ConfigJson's names for the same members.
fun JsonElement.asObject(): JsonObject = e()

fun JsonObject.setDefaultOutbound(tag: String) = g(tag)
