// Stand-in for the Flutter engine embedding's MethodCodec: values pass in-process, so a codec only names the format.
package io.flutter.plugin.common

interface MethodCodec
