/*
 * Builds and posts a reminder notification for an alarm. show checks the permission, makes sure
 * the channel exists, and derives one notification id from the alarm id. That id is reused in the
 * request codes of the activity intents. Tapping the body or Done launches MainActivity, with a
 * server URL as VIEW data when Prefs holds a server. Snooze broadcasts to AlarmReceiver with the
 * alarm serialized as JSON. allowed is a separate check that also requires notifications to be
 * enabled for the app.
 */
package app.quareza.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Shows an alarm as a system notification that opens the alarm's page on the
 * server, with Done and Snooze actions. Snooze is handled on-device, without
 * any server.
 */
object Notifier {
    const val CHANNEL = "avisos"
    /**
     * Put on every activity intent built by page, carrying the notification id into MainActivity.
     */
    const val EXTRA_NOTIFICATION = "notification"

    /** Notification id derived from the alarm id. */
    fun id(alarm: Alarm) = alarm.id.hashCode()

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so show can call this on every post.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        val channel = NotificationChannel(
            CHANNEL,
            ctx.getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = ctx.getString(R.string.channel_description) }
        nm.createNotificationChannel(channel)
    }

    /**
     * Can we actually post? Requires POST_NOTIFICATIONS on API 33+ and
     * notifications enabled for the app.
     */
    fun allowed(ctx: Context): Boolean {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return false
        // Below API 33 this permission does not exist, so the check short-circuits to true.
        val permitted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
        return permitted && nm.areNotificationsEnabled()
    }

    /** Silently no-op without notification permission (API 33+). */
    fun show(ctx: Context, alarm: Alarm) {
        // Only the permission half of allowed is repeated here. Whether notifications are enabled
        // is not checked before notify.
        val permitted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
        if (!permitted) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(ctx)
        // The same alarm id always gives the same nid, so re-showing an alarm replaces its earlier
        // notification instead of stacking a second one.
        val nid = id(alarm)
        // The Prefs setter stores the server trimmed and without a trailing slash, so paths append
        // directly. An empty string means no server is set.
        val server = Prefs(ctx).server

        // Tapping the body opens the alarm's page (if we have a server).
        val open = page(ctx, if (server.isEmpty()) null else server + alarm.path, nid, 0)
        // "Done" opens the server's /app?hecho= URL for this alarm.
        val done = page(
            ctx,
            if (server.isEmpty()) null
            else "$server/app?hecho=" + Uri.encode(alarm.id), nid, 1
        )
        // Snooze works without any server — handled on-device by AlarmReceiver.
        val snooze = PendingIntent.getBroadcast(
            ctx, 0,
            Intent(ctx, AlarmReceiver::class.java)
                .setAction(Alarms.ACTION_SNOOZE)
                .setData(Uri.parse("quareza://snooze/" + Uri.encode(alarm.id)))
                .putExtra(Alarms.EXTRA_ALARM, alarm.json().toString()),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(ctx, R.color.accent))
            .setContentTitle(alarm.title)
            .setContentText(alarm.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(alarm.body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(alarm.at)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setContentIntent(open)
            .addAction(0, ctx.getString(R.string.action_done), done)
            .addAction(0, ctx.getString(R.string.action_snooze), snooze)
            .build()
        nm.notify(nid, notification)
    }

    private fun page(ctx: Context, url: String?, nid: Int, kind: Int): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_NOTIFICATION, nid)
        // Without a URL, a unique action stands in for the data URI, so the body and Done intents
        // of one alarm still differ.
        if (url != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
        else intent.action = "app.quareza.android.OPEN.$kind.$nid"
        // The request code nid * 2 + kind keeps both PendingIntents of an alarm apart. For
        // example, nid 7 gives 14 for the body and 15 for Done.
        return PendingIntent.getActivity(
            ctx, nid * 2 + kind, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
