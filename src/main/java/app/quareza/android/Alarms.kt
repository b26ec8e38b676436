/*
 * Keeps AlarmManager entries in step with two stored lists: regular alarms and snoozed copies.
 * Each entry is one broadcast PendingIntent, identified by a data URI that differs between regular
 * and snoozed copies, so both can exist for one id. Public methods are synchronized, so
 * read-modify-write of the stored lists cannot interleave.
 */
package app.quareza.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Schedules alarms with AlarmManager. The web side replaces the whole set; rescheduleAll
 * restores the persisted copy.
 */
object Alarms {
    const val ACTION_FIRE = "app.quareza.android.ALARM"
    const val ACTION_SNOOZE = "app.quareza.android.SNOOZE"
    const val EXTRA_ALARM = "alarm"
    const val EXTRA_SNOOZED = "snoozed"

    private const val MAX = 200
    /**
     * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
     */
    private const val SNOOZE_MS = 10 * 60 * 1000L

    @Synchronized
    fun replace(
        ctx: Context,
        json: String,
    ) {
        val prefs = Prefs(ctx)
        val now = System.currentTimeMillis()
        // Past alarms are dropped first. For duplicate ids, the first occurrence wins. Then only
        // the soonest 200 remain, so 250 future alarms keep the earliest 200.
        val next = Alarm.list(json).filter { it.at > now }
            .distinctBy { it.id }
            .sortedBy { it.at }
            .take(MAX)
        val keep = next.map { it.id }.toSet()
        // Only stored regular alarms absent from the new set are cancelled, and snoozed copies are
        // left alone. Alarms that remain are simply overwritten by schedule.
        Alarm.list(prefs.alarms).filter { it.id !in keep }.forEach { cancel(ctx, it.id, false) }
        next.forEach { schedule(ctx, it, false) }
        prefs.alarms = Alarm.json(next)
    }

    @Synchronized
    fun rescheduleAll(ctx: Context) {
        val prefs = Prefs(ctx)
        val now = System.currentTimeMillis()
        // Stored entries whose time has passed are neither rescheduled nor written back, which
        // prunes both lists.
        val next = Alarm.list(prefs.alarms).filter { it.at > now }
        val snoozed = Alarm.list(prefs.snoozed).filter { it.at > now }
        next.forEach { schedule(ctx, it, false) }
        snoozed.forEach { schedule(ctx, it, true) }
        prefs.alarms = Alarm.json(next)
        prefs.snoozed = Alarm.json(snoozed)
    }

    @Synchronized
    fun snooze(
        ctx: Context,
        alarm: Alarm,
    ) {
        val prefs = Prefs(ctx)
        // Its URI matches any earlier snoozed copy of this id, so scheduling replaces that pending
        // intent, just as the filter replaces the stored entry.
        val duplicate = alarm.copy(at = System.currentTimeMillis() + SNOOZE_MS)
        prefs.snoozed = Alarm.json(Alarm.list(prefs.snoozed).filter { it.id != alarm.id } + duplicate)
        schedule(ctx, duplicate, true)
    }

    @Synchronized
    fun fired(
        ctx: Context,
        alarm: Alarm,
        snoozed: Boolean,
    ) {
        // Regular alarms stay stored after firing, and rescheduleAll prunes them once past.
        if (!snoozed) return
        val prefs = Prefs(ctx)
        prefs.snoozed = Alarm.json(Alarm.list(prefs.snoozed).filter { it.id != alarm.id })
    }

    private fun intent(
        ctx: Context,
        id: String,
        snoozed: Boolean,
    ) = Intent(ctx, AlarmReceiver::class.java).setAction(ACTION_FIRE)
        .setData(Uri.parse("quareza://alarm/${if (snoozed) "s/" else "a/"}${Uri.encode(id)}"))

    private fun schedule(
        ctx: Context,
        alarm: Alarm,
        snoozed: Boolean,
    ) {
        val pi = PendingIntent.getBroadcast(
            ctx,
            0,
            intent(ctx, alarm.id, snoozed)
                .putExtra(EXTRA_ALARM, alarm.json().toString())
                .putExtra(EXTRA_SNOOZED, snoozed),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Below Android 12, exact alarms need no permission check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.at, pi)
                return
            } catch (e: SecurityException) {
                // Exact alarms were refused; fall back to an inexact one below.
            }
        }
        // Reached when exact alarms are not permitted or were refused.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.at, pi)
    }

    private fun cancel(
        ctx: Context,
        id: String,
        snoozed: Boolean,
    ) {
        val pi =
            PendingIntent.getBroadcast(
                ctx,
                0,
                intent(ctx, id, snoozed),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
            ) ?: return
        ctx.getSystemService(AlarmManager::class.java)?.cancel(pi)
        pi.cancel()
    }

    /**
     * Uses the same test as schedule to decide whether exact alarms will be used.
     */
    fun exactAllowed(ctx: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true
}
