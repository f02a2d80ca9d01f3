// Stand-in for the Flutter engine embedding's DartExecutor: holds the engine's in-process messenger.
package io.flutter.embedding.engine.dart

class DartExecutor {
    val binaryMessenger = DartMessenger()
}
