// Stand-in for the Flutter engine embedding's MethodCall.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value of [key] in the arguments map, or null without arguments; throws ClassCastException if they are no map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
