package app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import zone.trust.vpn2.bg.ServiceNotification

/**
 * A notification kept as plain properties between updates; [build] hands them to
 * NotificationCompat.Builder. [notification] holds the small icon and the flags set by [setFlag].
 */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    val notification = Notification()
    val actions = ArrayList<NotificationAction>()
    var showWhen = true
    var silent = false
    var groupSummary = false
    var priority = NotificationCompat.PRIORITY_DEFAULT
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var groupKey: String? = null
    var category: String? = null
    var contentIntent: PendingIntent? = null
    private var style: InboxStyle? = null

    fun setFlag(flag: Int) {
        notification.flags = notification.flags or flag
    }

    fun setStyle(style: InboxStyle?) {
        this.style = style
    }

    fun build(): Notification {
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setShowWhen(showWhen)
            .setSilent(silent)
            .setGroup(groupKey)
            .setGroupSummary(groupSummary)
            .setCategory(category)
            .setPriority(priority)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setStyle(style?.let { s -> NotificationCompat.InboxStyle().also { inbox -> s.lines.forEach(inbox::addLine) } })
        actions.forEach(builder::addAction)
        return builder.build().apply { flags = flags or notification.flags }
    }

    companion object {
        /** The longest text a notification keeps, as in NotificationCompat. */
        private const val MAX_LENGTH = 5 * 1024

        @JvmName("limitNonNullLength")
        fun limitLength(text: CharSequence): CharSequence =
            if (text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text

        fun limitLength(text: CharSequence?): CharSequence? = text?.let { limitLength(it) }
    }
}

/** The lines of an expanded inbox-style notification. The caller's int is not used. */
class InboxStyle(@Suppress("UNUSED_PARAMETER") kind: Int) {
    var lines: MutableList<CharSequence> = ArrayList()
}

typealias NotificationAction = NotificationCompat.Action

fun NotificationAction(
    icon: IconCompat?,
    title: CharSequence?,
    intent: PendingIntent?,
    extras: Bundle?,
    remoteInputs: Array<RemoteInput>?,
    dataOnlyRemoteInputs: Array<RemoteInput>?,
    allowGeneratedReplies: Boolean,
    showsUserInterface: Boolean,
): NotificationAction = NotificationCompat.Action.Builder(icon, title, intent).apply {
    extras?.let { addExtras(it) }
    remoteInputs?.forEach { addRemoteInput(it) }
    dataOnlyRemoteInputs?.forEach { addRemoteInput(it) }
    setAllowGeneratedReplies(allowGeneratedReplies)
    setShowsUserInterface(showsUserInterface)
}.build()

/** API 26 and above. */
object NotificationChannels {
    fun createServiceChannel(): NotificationChannel =
        ChannelInitializer.createChannel(ServiceNotification.serviceChannelId).also {
            ChannelInitializer.configureChannel(it)
            ChannelInitializer.applyChannelOptions(it)
            ChannelInitializer.finalizeChannel(it)
        }

    fun deleteLegacyChannel(manager: NotificationManager) =
        manager.deleteNotificationChannel(ServiceNotification.legacyHiddenChannel)

    fun getServiceChannel(manager: NotificationManager): NotificationChannel? =
        manager.getNotificationChannel(ServiceNotification.serviceChannelId)
}

/**
 * The VPN service and GeoMockService post to the same "service" channel (API 26 and above), so
 * both set it up alike: low importance, no badge, sound or vibration.
 */
object ChannelInitializer {
    /** Both callers create the channel themselves right after this, so there is nothing more to do. */
    fun initialize() {}

    fun prepareChannel() = initialize()

    fun createChannel(id: String) =
        NotificationChannel(id, ServiceNotification.channelName, NotificationManager.IMPORTANCE_LOW)

    fun configureChannel(channel: NotificationChannel) = channel.setShowBadge(false)

    fun applyChannelOptions(channel: NotificationChannel) = channel.setSound(null, null)

    fun finalizeChannel(channel: NotificationChannel) = channel.enableVibration(false)
}
