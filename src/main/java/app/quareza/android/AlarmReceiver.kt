/*
 * Handles the two broadcast actions that Alarms registers. A fire broadcast clears a snoozed
 * copy's stored record, then posts the notification. A snooze broadcast dismisses that
 * notification and schedules a copy ten minutes later.
 */
package app.quareza.android

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives alarm broadcasts and posts the local notification, or snoozes it. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast whose alarm extra is missing or invalid is ignored, whatever its action.
        val alarm = Alarm.from(intent.getStringExtra(Alarms.EXTRA_ALARM)) ?: return
        when (intent.action) {
            Alarms.ACTION_FIRE -> {
                Alarms.fired(ctx, alarm, intent.getBooleanExtra(Alarms.EXTRA_SNOOZED, false))
                Notifier.show(ctx, alarm)
            }
            Alarms.ACTION_SNOOZE -> {
                ctx.getSystemService(NotificationManager::class.java)?.cancel(Notifier.id(alarm))
                Alarms.snooze(ctx, alarm)
            }
        }
    }
}
