package core

import android.app.Service
import app.core.ForegroundServiceCompat

object ForegroundCompat {
    /** Leaves the foreground and removes the notification, like stopForeground(true) before API 24. */
    fun detach(service: Service) = ForegroundServiceCompat.stopForeground(service)
}
