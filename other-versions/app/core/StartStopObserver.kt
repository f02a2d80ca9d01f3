/*
 * Mirrors lifecycle start and stop into the tracker's isStarted flag: ON_START sets it true,
 * ON_STOP false, and every other event leaves it unchanged.
 */
package app.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class StartStopObserver(private val owner: ForegroundTracker) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        when {
            event === Lifecycle.Event.ON_START -> owner.isStarted = true
            event === Lifecycle.Event.ON_STOP -> owner.isStarted = false
            else -> Unit
        }
    }
}
