/*
 * Runs an Android foreground service that drives a MockLocationController from intents. START and
 * UPDATE read lat and lon extras, pass them to the controller and broadcast them inside the app
 * package, while STOP ends mocking, leaves the foreground state and stops the service. Android
 * calls onCreate first, which sets the lateinit helper that onStartCommand and onDestroy rely on
 * and posts the foreground notification. The companion builds that ongoing, low-priority
 * notification, registering its channel on API 26 and above.
 */
package zone.trust.geo_mock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.core.ChannelInitializer
import app.core.MockLocationController
import app.core.NotificationBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Foreground service that manages the mock location provider and keeps the
 * notification UI updated.
 */
class GeoMockService : Service() {

    /**
     * Reading this before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var helper: MockLocationController
    /**
     * SupervisorJob keeps one failing child from cancelling the others; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * startForeground needs a non-zero id.
     */
    private val NOTIFICATION_ID = 2
    /**
     * The companion reads this through service.channelId.
     */
    private val channelId = "service"

    /**
     * Returning null means the service cannot be bound and is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        helper = MockLocationController(this)
        // Any exception from startForeground is swallowed, so the service keeps running without
        // foreground state.
        try {
            startForeground(NOTIFICATION_ID, buildNotification(this))
        } catch (_: Exception) { }
    }

    override fun onDestroy() {
        helper.stopMocking()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Handles start/update/stop commands.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or an unknown action matches no branch and only
        // returns START_STICKY.
        when (intent?.action) {
            "zone.trust.geo_mock.START" -> {
                // Missing extras default to 0.0, so START without coordinates uses 0.0, 0.0.
                val lat = intent.getDoubleExtra("lat", 0.0)
                val lon = intent.getDoubleExtra("lon", 0.0)
                MockLocationController.start(helper, lat, lon)
                sendLocationBroadcast(lat, lon)

            }
            "zone.trust.geo_mock.UPDATE" -> {
                val lat = intent.getDoubleExtra("lat", 0.0)
                val lon = intent.getDoubleExtra("lon", 0.0)
                MockLocationController.update(helper, lat, lon)
                sendLocationBroadcast(lat, lon)
            }
            "zone.trust.geo_mock.STOP" -> {
                helper.stopMocking()
                // API 24 and above leaves the foreground through ServiceCompat, and older
                // releases use the boolean stopForeground, where true also removes the
                // notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                } else {
                    @Suppress("DEPRECATION")
                    stopForeground(true)
                }
                // stopSelf leads to onDestroy, which calls stopMocking a second time.
                stopSelf()
            }
        }
        // Asks the system to recreate the service after it is killed; the restart delivers a null
        // intent, so nothing is mocked until a new command.
        return START_STICKY
    }

    /**
     * Broadcasts the current coordinates with the notification update action.
     *
     * @param lat latitude
     * @param lon longitude
     */
    fun sendLocationBroadcast(lat: Double, lon: Double) {
        val intent = Intent("zone.trust.geo_mock.UPDATE_NOTIFICATION").apply {
            // For 52.5 and 13.4 the text reads "GeoMock active: 52.5, 13.4".
            putExtra("extra_geo_text", "GeoMock active: $lat, $lon")
            putExtra("extra_geo_lat", lat)
            putExtra("extra_geo_lon", lon)
            // Restricts delivery to receivers in this app's own package.
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

    companion object {
        /**
         * Creates the notification channel when needed and builds the foreground notification.
         */
        @JvmStatic
        fun buildNotification(service: GeoMockService): Notification {
            val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = service.channelId
            // NotificationChannel exists only from API 26, so older versions skip channel setup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelInitializer.prepareChannel()
                val channel: NotificationChannel = ChannelInitializer.createChannel(channelId)
                ChannelInitializer.configureChannel(channel)
                ChannelInitializer.applyChannelOptions(channel)
                ChannelInitializer.finalizeChannel(channel)
                manager.createNotificationChannel(channel)
            }
            val builder = NotificationBuilder(service, channelId)
            builder.notification.icon = android.R.drawable.ic_menu_mylocation
            builder.contentTitle = NotificationBuilder.limitLength("GeoMock Location")
            builder.contentText = NotificationBuilder.limitLength("GeoMock: Waiting for location")
            builder.priority = NotificationCompat.PRIORITY_MIN
            builder.category = Notification.CATEGORY_SERVICE
            builder.silent = true
            builder.setFlag(Notification.FLAG_ONGOING_EVENT)
            builder.showWhen = false
            builder.groupKey = "service_group"
            builder.groupSummary = false
            // The concatenation yields "geo:0.0,0.0?q=0.0,0.0(Current+location)", independent of
            // any coordinates sent later.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:" + 0.0 + "," + 0.0 + "?q=" + 0.0 + "," + 0.0 + "(Current+location)")
            )
            // Needed because the activity is started from a service context, not from an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // FLAG_IMMUTABLE is mandatory from API 31; FLAG_UPDATE_CURRENT makes a matching
            // PendingIntent with request code 0 take this intent's extras.
            builder.contentIntent = PendingIntent.getActivity(
                service,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            return builder.build()
        }
    }
}
