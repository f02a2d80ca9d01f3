/*
 * Drives the app from a script of steps. Each non-blank line that does not start with # is split
 * into at most four words. The first word picks the step, and the others become channel names,
 * JSON arguments or intent extras. Steps go through Host for Flutter calls, permission and screen
 * answers and package installs, or they read Robolectric's shadows to print what the app opened,
 * notified, published or located. The whole script runs as one JUnit test, started by main with an
 * optional path.
 */
package zone.trust.vpn2.example

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutManager
import android.location.LocationManager
import com.google.gson.GsonBuilder
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start: launches the app under Robolectric and plays the Dart side and the host from a file
 * of steps (see example/steps.txt), printing each reply and event.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = zone.trust.vpn2.Application::class)
class StartExample {
    // Numbers as the Flutter codec hands them: Int, Long, or Double when written with a point.
    private val gson = GsonBuilder().setObjectToNumberStrategy { reader ->
        reader.nextString().let { it.toIntOrNull() ?: it.toLongOrNull() ?: it.toDouble() }
    }.create()

    /** A JSON value, or the raw text after a leading ' (a string argument). */
    private fun json(text: String?): Any? = when {
        // Blank or missing text gives null, so a step without its argument word sends no
        // arguments.
        text.isNullOrBlank() -> null
        // A leading quote keeps the rest as text even if it reads as JSON, so '42 gives the string
        // 42, not the number.
        text.startsWith("'") -> text.substring(1)
        else -> gson.fromJson(text, Any::class.java)
    }

    /**
     * Only a JSON object adds extras. Booleans stay booleans, every number becomes a double and
     * anything else becomes its string, so {"n":3} puts 3.0 under n.
     */
    private fun extras(intent: Intent, text: String?) {
        (json(text) as? Map<*, *>)?.forEach { (key, value) ->
            when (value) {
                is Boolean -> intent.putExtra(key as String, value)
                is Number -> intent.putExtra(key as String, value.toDouble())
                else -> intent.putExtra(key as String, value.toString())
            }
        }
    }

    @Test
    fun run() {
        // The path comes from the steps system property, which main sets from its first argument.
        // Otherwise it is resolved against the working directory.
        val file = File(System.getProperty("steps") ?: "example/steps.txt")
        Host.launch()
        println("started ${Host.activity.get().javaClass.name}")
        for (raw in file.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // limit = 4 keeps the last word whole, so a JSON argument may hold spaces: call ch m
            // {"a": 1} gives call, ch, m and {"a": 1}.
            val parts = line.split(Regex("\\s+"), limit = 4)
            val app = Host.app
            // A step missing a required word throws IndexOutOfBoundsException and ends the test.
            // The package step splits the line again without the limit, so every permission word
            // is kept, and it treats the word system as the flag.
            when (parts[0]) {
                "call" -> println("  " + (Host.call(parts[1], parts[2], json(parts.getOrNull(3))) { println("  reply to ${parts[2]}: $it") }
                    ?: if (Host.waitsForUser) "waiting for the user; the reply is printed when it comes" else "null (no reply came)"))
                "listen" -> Host.messenger.listen(parts[1], json(parts.getOrNull(2))) { println("  event ${parts[1]}: $it") }
                "cancel" -> Host.messenger.cancel(parts[1], null)
                "handle" -> Host.messenger.setDartHandler(parts[1]) { call, result ->
                    println("  dart ${parts[1]} ${call.method} ${call.arguments}")
                    // Each Dart-side call is answered with null so the native caller gets a reply.
                    result.success(null)
                }
                "run" -> Host.run(parts[1].toLong())
                "back" -> Host.activity.get().onBackPressedDispatcher.onBackPressed()
                "pref" -> app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString(parts[1], parts.getOrNull(2) ?: "").commit()
                "grant", "deny" -> Host.permission(parts[1], parts[0] == "grant")
                "result" -> if (!Host.answerScreen(if (parts[1] == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED)) println("  no screen waits for a result")
                "package" -> line.split(Regex("\\s+")).drop(3).let { Host.installPackage(parts[1], parts[2], it - "system", "system" in it) }
                "service" -> app.startService(Intent(parts[2]).setComponent(ComponentName(app, parts[1])).also { extras(it, parts.getOrNull(3)) })
                "broadcast" -> app.sendBroadcast(Intent(parts[1]).setPackage(app.packageName).also { extras(it, parts.getOrNull(2)) })
                "activity" -> {
                    // The first argument names the activity class and the second is the action.
                    val intent = Intent(parts[2]).setComponent(ComponentName(app, parts[1])).also { extras(it, parts.getOrNull(3)) }
                    // This controller is not stored in Host.activity, so Host's screen and
                    // permission checks keep watching the launched MainActivity.
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildActivity(Class.forName(parts[1]) as Class<android.app.Activity>, intent).setup()
                }
                "opened" -> while (true) {
                    // Each started activity is taken off the queue, so a later opened step prints
                    // only newer ones.
                    val intent = shadowOf(app).nextStartedActivity ?: break
                    println("  opened ${intent.action ?: ""} ${intent.component?.className ?: ""} ${intent.data ?: ""} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
                }
                "notifications" -> shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.forEach { n ->
                    val e = n.extras
                    // These are the standard Notification extras for title, text and inbox lines,
                    // and a missing one prints null.
                    println("  notification ${e.getCharSequence("android.title")} | ${e.getCharSequence("android.text")} | ${e.getCharSequenceArray("android.textLines")?.toList()} | ${n.actions?.map { it.title }}")
                }
                "shortcuts" -> app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.forEach {
                    println("  shortcut ${it.id} ${it.shortLabel} ${it.intent?.extras?.keySet()?.associateWith { k -> it.intent?.extras?.get(k) }}")
                }
                "location" -> println("  location ${app.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(parts[1])}")
                else -> println("  unknown step")
            }
        }
        // A last run lets work started by the final step finish before the test ends.
        Host.run(100)
    }
}

/**
 * Runs the test outside a build tool. Each failure's trace is printed, and the exit code is 0 only
 * when the test passed.
 */
fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("steps", it) }
    val result = JUnitCore.runClasses(StartExample::class.java)
    result.failures.forEach { println(it.trace) }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
