// Stand-in for the Flutter engine embedding's FlutterFragmentActivity: a ComponentActivity that owns a FlutterEngine.
package io.flutter.embedding.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : ComponentActivity() {
    /** The engine made in onCreate, null before it and after onDestroy. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(this)
    }

    /** Called in onCreate before the activity attaches; add the plugins here. Registers the app's Flutter packages' plugins. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(app.core.AppShortcutsMenuPlugin())
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        flutterEngine?.plugins?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
