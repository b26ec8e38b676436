/*
 * Listens for system broadcasts and hands them to Alarms.rescheduleAll. Any action outside the set
 * is ignored, so unexpected intents reschedule nothing.
 */
package app.quareza.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reschedules all alarms after a reboot, app update, or exact-alarm permission change. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action in ACTIONS) Alarms.rescheduleAll(context)
    }

    companion object {
        private val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")
    }
}
