// Stand-in for the Flutter engine embedding's StandardMethodCodec (no encoding is done in-process).
package io.flutter.plugin.common

class StandardMethodCodec private constructor() : MethodCodec {
    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}
