package app.core

import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import zone.trust.vpn2.constant.Status

/** checkSelfPermission and registerReceiver (ContextCompat's) and requestPermissions. */
typealias PermissionCompat = ActivityCompat

/** The service state, watched by the activity. */
typealias ServiceStatus = MutableLiveData<Status>

object ServiceStarter {
    fun start(context: Context, intent: Intent) = ContextCompat.startForegroundService(context, intent)
}

object ForegroundServiceCompat {
    /** Leaves the foreground and removes the notification. */
    fun stopForeground(service: Service) =
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
}
