/*
 * Keeps the VPN service's foreground notification up to date under one fixed id. show() fills a
 * single cached builder and starts the service in the foreground, and start() then connects a
 * status client, registers a broadcast receiver and listens for preference changes, unless warmup
 * mode is on or dynamic notifications are off. Traffic totals from updateStatus and coordinates
 * from geo broadcasts fill a two-entry line map. updateNotification turns that map into inbox
 * lines and matching actions, then re-posts the notification. close() undoes start() and removes
 * the foreground notification.
 */
package zone.trust.vpn2.bg

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.core.ChannelInitializer
import app.core.InboxStyle
import app.core.NotificationAction
import app.core.NotificationBuilder
import app.core.NotificationChannels
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import zone.trust.vpn2.AndroidLocaleManager
import zone.trust.vpn2.Application
import zone.trust.vpn2.MainActivity
import zone.trust.vpn2.R
import zone.trust.vpn2.Settings
import zone.trust.vpn2.constant.SettingsKey
import zone.trust.vpn2.constant.Status
import zone.trust.vpn2.utils.CommandClient

class ServiceNotification(
    private val status: MutableLiveData<Status>,
    private val service: Service,
) : BroadcastReceiver(), CommandClient.Handler {

    companion object {
        /**
         * PendingIntent.FLAG_IMMUTABLE only exists from API 23, so older versions pass no flag
         * bits.
         */
        private val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
        const val channelName = "Trust.Zone VPN V2 Service"
        const val serviceChannelId = "service"

        const val legacyHiddenChannel = "service_hidden"

        /**
         * On API 26+ this creates the service channel and then tries to delete the legacy channel,
         * ignoring any failure of that deletion; below 26 it does nothing.
         */
        private fun ensureChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notification = Application.notification
                ChannelInitializer.initialize()
                notification.createNotificationChannel(NotificationChannels.createServiceChannel())
                runCatching { NotificationChannels.deleteLegacyChannel(Application.notification) }
            }
        }

        /**
         * Returns true when notifications are enabled app-wide and, on API 26+, the service
         * channel either does not exist yet or has an importance above NONE. For example, a user
         * who sets the channel to NONE gets false.
         */
        fun isNotificationVisible(): Boolean {
            val application = Application.application
            val enabled = NotificationManagerCompat.from(application).areNotificationsEnabled()
            return if (!enabled) {
                false
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannels.getServiceChannel(Application.notification)
                channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
            } else {
                true
            }
        }
        /**
         * startForeground and every notify call use this same id, so each update replaces the
         * foreground notification instead of adding a new one.
         */
        private const val notificationId = 1
        const val ACTION_GEO_UPDATE = "zone.trust.geo_mock.UPDATE_NOTIFICATION"
        const val EXTRA_GEO_LAT = "extra_geo_lat"
        const val EXTRA_GEO_LON = "extra_geo_lon"
    }

    /**
     * Lets close() unregister only after registerReceiver has run, because unregistering a
     * receiver that was never registered throws.
     */
    private var receiverRegistered = false
    /**
     * This object is passed as the handler, so status messages from this connection arrive in
     * updateStatus.
     */
    private val commandClient = CommandClient(
        GlobalScope, CommandClient.ConnectionType.Status, this
    )
    private val preferences = Application.application.applicationContext.getSharedPreferences(
        "FlutterSharedPreferences", Context.MODE_PRIVATE
    )
    /**
     * A title change only re-posts the notification. A locale change drops the cached actions so
     * that addAction rebuilds them with labels in the new language on the next update.
     */
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                SettingsKey.NOTIFICATION_TITLE -> updateNotification()
                SettingsKey.LOCALE -> {
                    notificationActions.clear()
                    getBuilder().actions.clear()
                    updateNotification()
                }
            }
        }
    /**
     * mutableMapOf keeps insertion order, so the vpn line always comes before the geo line in the
     * inbox style. A null value means that entry has no line.
     */
    private var notificationLines: MutableMap<String, String?> = mutableMapOf(
        "vpn" to null,
        "geo" to null
    )
    /**
     * Uses the same keys as notificationLines; a non-null entry means the action for that key has
     * already been built.
     */
    private var notificationActions: MutableMap<String, NotificationAction?> =
        mutableMapOf("vpn" to null, "geo" to null)
    private var notificationBuilder: NotificationBuilder? = null
    private var geoLat: Double? = null
    private var geoLon: Double? = null

    /**
     * Double-checked creation under a lock on this object, so concurrent callers share one
     * builder; all later changes go to that single instance.
     */
    private fun getBuilder(): NotificationBuilder {
        return notificationBuilder ?: synchronized(this) {
            notificationBuilder ?: buildNotificationBuilder().also {
                notificationBuilder = it
            }
        }
    }

    /**
     * Defaults: ongoing, alerts only once, group summary, and a tap brings MainActivity to the
     * front.
     */
    private fun buildNotificationBuilder(): NotificationBuilder {
        val builder = NotificationBuilder(service, serviceChannelId)
        builder.showWhen = false
        builder.setFlag(Notification.FLAG_ONGOING_EVENT)
        builder.contentTitle = NotificationBuilder.limitLength("Trust.Zone VPN V2")
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE)
        builder.groupKey = "service_group"
        builder.groupSummary = true
        builder.notification.icon = R.drawable.ic_stat_vpn
        builder.category = Notification.CATEGORY_SERVICE
        builder.contentIntent = PendingIntent.getActivity(
            service,
            0,
            Intent(service, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            flags
        )
        // The priority counts on versions without channels.
        builder.priority = NotificationCompat.PRIORITY_LOW
        return builder
    }

    private fun isWarmupNotificationMode(): Boolean {
        return Settings.warmupMode
    }

    private fun localize(stringRes: Int, vararg formatArgs: Any): String {
        return AndroidLocaleManager.getLocalizedString(
            service.applicationContext,
            stringRes,
            *formatArgs
        )
    }

    /**
     * Returns whether startForeground succeeded; errors from building or starting are caught
     * rather than thrown. Any status other than connected resets the stored title, so the default
     * name is shown. In warmup mode the content text is null.
     */
    fun show(contentTextId: Int): Boolean {
        ensureChannel()
        if (contentTextId != R.string.status_connected) {
            Settings.notificationTitle = ""
        }
        val warmupNotificationMode = isWarmupNotificationMode()
        val result = runCatching {
            getBuilder().also {
                it.contentTitle = NotificationBuilder.limitLength(Settings.notificationTitle.ifEmpty { "Trust.Zone VPN V2" })
                it.contentText = NotificationBuilder.limitLength(
                    if (warmupNotificationMode) null else localize(contentTextId)
                )
            }
            service.startForeground(notificationId, getBuilder().build())
        }
        // This runs even when startForeground failed, so in warmup mode no earlier traffic or geo
        // lines or actions stay in the cached builder.
        if (warmupNotificationMode) {
            notificationLines["vpn"] = null
            notificationLines["geo"] = null
            notificationActions.clear()
            getBuilder().actions.clear()
        }
        return result.isSuccess
    }


    /**
     * In warmup mode only the title is posted. Otherwise each key that has a line adds an inbox
     * row, and the actions are brought into line with the rows: a line without an action calls
     * addAction, and an action without a line calls removeAction. The collapsed text is the vpn
     * line alone.
     */
    private fun updateNotification() {
        if (isWarmupNotificationMode()) {
            getBuilder().also {
                it.contentTitle = NotificationBuilder.limitLength(Settings.notificationTitle.ifEmpty { "Trust.Zone VPN V2" })
                it.contentText = null
                it.setStyle(null)
            }
            val notification = getBuilder().build()
            // Failures from notify are ignored, so a rejected update leaves the previous
            // notification in place.
            runCatching {
                Application.notificationManager.notify(notificationId, notification)
            }
            return
        }
        val inboxStyle = InboxStyle(1)
        inboxStyle.lines = ArrayList<CharSequence>()
        for ((key, value) in notificationLines) {
            if (value != null) {
                inboxStyle.lines.add(NotificationBuilder.limitLength(value))
            }
            when {
                value != null && notificationActions[key] == null -> {
                    addAction(key)
                }

                value == null && notificationActions[key] != null -> {
                    removeAction(key)
                }
            }
        }
        getBuilder().also {
            it.contentTitle = NotificationBuilder.limitLength(Settings.notificationTitle.ifEmpty { "Trust.Zone VPN V2" })
            it.contentText = NotificationBuilder.limitLength(notificationLines["vpn"])
            it.setStyle(inboxStyle)
        }
        val notification = getBuilder().build()
        runCatching {
            Application.notificationManager.notify(notificationId, notification)
        }
    }

    /**
     * Each action is built once and kept until its key is removed. The vpn action sends the close
     * broadcast to this package with the stopped-by-user extra. The geo action opens a geo: URI
     * built from geoLat and geoLon as they are stored at the moment it is built.
     */
    private fun addAction(key: String) {
        if (isWarmupNotificationMode()) {
            return
        }
        when {
            key == "vpn" -> notificationActions[key] = NotificationAction(
                null,
                NotificationBuilder.limitLength(localize(R.string.stop_vpn)),
                PendingIntent.getBroadcast(
                    service,
                    0,
                    Intent(BoxService.ACTION_SERVICE_CLOSE).setPackage(service.packageName)
                        .putExtra(BoxService.EXTRA_STOPPED_BY_USER, true),
                    flags or PendingIntent.FLAG_UPDATE_CURRENT
                ),
                Bundle(),
                null,
                null,
                true,
                true
            )

            key == "geo" -> notificationActions[key] = NotificationAction(
                null,
                NotificationBuilder.limitLength(localize(R.string.open_map)),
                PendingIntent.getActivity(
                    service,
                    0,
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("geo:$geoLat,$geoLon?q=$geoLat,$geoLon(${localize(R.string.current_location)})")
                    ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ),
                Bundle(),
                null,
                null,
                true,
                true
            )
        }
        updateActions()
    }

    private fun removeAction(key: String) {
        notificationActions[key] = null
        updateActions()
    }

    /**
     * Rebuilding from the map keeps the builder's actions in vpn-then-geo order, whatever order
     * they were added in.
     */
    private fun updateActions() {
        val builder = getBuilder()
        builder.actions.clear()
        for (action in notificationActions.values) {
            if (action != null) {
                builder.actions.add(action)
            }
        }
    }

    private fun setVpnLine(line: String?) {
        notificationLines["vpn"] = line
        updateNotification()
    }

    /**
     * Uses Locale.US with seven decimals so the decimal mark is always a dot; for example, 48.8566
     * becomes "48.8566000". If either value is null, the geo line becomes null, and the next
     * update removes its action.
     */
    private fun updateGeo(lat: Double?, lon: Double?) {
        val line = if (lat != null && lon != null) {
            localize(
                R.string.notification_geolocation,
                String.format(Locale.US, "%.7f", lat),
                String.format(Locale.US, "%.7f", lon)
            )
        } else {
            null
        }
        notificationLines["geo"] = line
        if (
            abs((geoLat ?: 0.0) - (lat ?: 0.0)) > -0.0001 ||
            abs((geoLon ?: 0.0) - (lon ?: 0.0)) > -0.0001
        ) {
            notificationActions.clear()
            getBuilder().actions.clear()
        }
        // The coordinates are stored before updateNotification runs, so any geo action that
        // addAction builds uses the new values.
        geoLat = lat
        geoLon = lon
        updateNotification()
    }


    /**
     * A missing extra becomes null rather than the 0.0 default, so missing coordinates clear the
     * geo line instead of showing 0,0.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_GEO_UPDATE -> {
                val lat = if (intent.hasExtra(EXTRA_GEO_LAT)) {
                    intent.getDoubleExtra(EXTRA_GEO_LAT, 0.0)
                } else {
                    null
                }
                val lon = if (intent.hasExtra(EXTRA_GEO_LON)) {
                    intent.getDoubleExtra(EXTRA_GEO_LON, 0.0)
                } else {
                    null
                }
                updateGeo(lat, lon)
            }
            // Traffic status is only received while the screen is on.
            Intent.ACTION_SCREEN_ON -> commandClient.connect()
            Intent.ACTION_SCREEN_OFF -> commandClient.disconnect()
        }
    }

    /**
     * On API 24+ the ServiceCompat remove flag is used; older versions use the boolean overload.
     * Unregistering the receiver is wrapped so that a failure there cannot interrupt close.
     */
    @Suppress("DEPRECATION")
    fun close() {
        commandClient.disconnect()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } else {
            service.stopForeground(true)
        }
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        if (receiverRegistered) {
            runCatching { service.unregisterReceiver(this) }
            receiverRegistered = false
        }
    }

    /**
     * Does nothing in warmup mode or when dynamic notifications are off, so only the static text
     * set by show() remains. The receiver is registered on the main thread.
     */
    suspend fun start() {
        if (isWarmupNotificationMode()) {
            return
        }
        if (Settings.dynamicNotification) {
            commandClient.connect()
            withContext(Dispatchers.Main) {
                registerReceiver()
            }
            preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
        }
    }

    /**
     * Registered as not exported, so ACTION_GEO_UPDATE is accepted from this app and the screen on
     * and off events come from the system.
     */
    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(ACTION_GEO_UPDATE)
        ContextCompat.registerReceiver(service, this, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    /**
     * The totals are formatted here and then posted to the main looper, so notificationLines and
     * the builder are changed on the main thread, the same thread as the receiver and preference
     * callbacks.
     */
    override fun updateStatus(status: StatusMessage) {
        if (isWarmupNotificationMode()) {
            return
        }
        val content = localize(
            R.string.notification_traffic,
            Libbox.formatBytes(status.downlinkTotal),
            Libbox.formatBytes(status.uplinkTotal)
        )
        Handler(Looper.getMainLooper()).post {
            setVpnLine(content)
        }
    }

}
