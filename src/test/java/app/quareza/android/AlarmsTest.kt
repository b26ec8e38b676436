/*
 * Exercises alarms end to end under Robolectric: the page's NativeBridge passes a JSON list to
 * setAlarms, which stores it in Prefs and schedules AlarmManager entries whose PendingIntents,
 * when sent, post a notification. The shadowed AlarmManager and NotificationManager are the state
 * each test reads back. Helpers build alarm JSON, start MainActivity with a saved server and fire
 * the one scheduled alarm. Notification actions and broadcasts such as boot are driven by sending
 * their PendingIntents or intents and then idling the main looper, because their effects run as
 * queued work. Alarm.from and Alarms.replace are also called directly.
 */
package app.quareza.android

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import kotlin.math.abs

/** Jobs 10 to 14: alarms through the bridge, AlarmManager, the receivers and notifications. */
@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val am = app.getSystemService(AlarmManager::class.java)!!
    private val alarms = shadowOf(am)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val server = "https://mamia.test"
    /**
     * Read once per test instance, so offsets such as now + hour can be compared exactly with the
     * trigger times the code scheduled.
     */
    private val now = System.currentTimeMillis()
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private val hour = 3_600_000L

    /**
     * The server is saved before the activity is built so that it comes up with its WebView;
     * without one it shows the setup screen and find() has nothing to return.
     */
    private fun start(intent: Intent? = null): MainActivity {
        Prefs(app).server = server
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun bridge(activity: MainActivity = start()) =
        shadowOf(activity.window.decorView.find()).getJavascriptInterface("QuareZaNative") as NativeBridge

    /**
     * Title and body carry the id, so a fired alarm "a" is expected to show "Título a" and "Cuerpo
     * a".
     */
    private fun alarm(id: String, at: Long, path: String = "/app/dia") =
        JSONObject().put("id", id).put("at", at).put("title", "Título $id").put("body", "Cuerpo $id").put("path", path)

    /**
     * setAlarms, Prefs.alarms and Prefs.snoozed all take this serialized array form.
     */
    private fun list(vararg a: JSONObject) = JSONArray().apply { a.forEach { put(it) } }.toString()

    /**
     * Sorted, so assertions do not depend on the order in which the alarms were scheduled.
     */
    private fun times() = alarms.scheduledAlarms.map { it.triggerAtTime }.sorted()

    /** Sets one alarm through the bridge and fires it as AlarmManager would. */
    private fun fire(): Notification {
        // Granted first, because without this permission the receiver posts nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge().setAlarms(list(alarm("a", now + hour)))
        // single() also asserts that exactly one alarm was scheduled; send() delivers it as
        // AlarmManager would at its trigger time.
        alarms.scheduledAlarms.single().operation!!.send()
        idle()
        return notifications.allNotifications.single()
    }

    @Test
    fun setAlarmsSchedulesTheFutureOnesAndCancelsDroppedOnes() {
        // Exact scheduling is allowed here, so every entry is expected to use the exact window
        // checked below.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val bridge = bridge()
        // The list holds a past alarm, "a" twice and "b". The past one is dropped and only the
        // first "a" (now + hour) is kept, which leaves now + hour and now + 2 hours.
        bridge.setAlarms(list(alarm("past", now - hour), alarm("a", now + hour),
            alarm("a", now + 3 * hour), alarm("b", now + 2 * hour)))
        assertEquals(listOf(now + hour, now + 2 * hour), times())
        assertTrue(alarms.scheduledAlarms.all { it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })
        assertEquals(listOf("a", "b"), Alarm.list(Prefs(app).alarms).map { it.id })
        // Sending a list without "a" cancels a's alarm, so only b's trigger time remains.
        bridge.setAlarms(list(alarm("b", now + 2 * hour)))
        assertEquals(listOf(now + 2 * hour), times())
    }

    @Test
    fun aFiredAlarmPostsItsNotification() {
        val n = fire()
        assertEquals("avisos", n.channelId)
        assertEquals("Título a", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Cuerpo a", n.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("$server/app/dia", open.dataString)
        // The first action marks the alarm done by opening the app page with hecho=<id>; the
        // snooze test depends on the second action being snooze.
        assertEquals("$server/app?hecho=a", shadowOf(n.actions[0].actionIntent).savedIntent.dataString)
        assertEquals(app.getString(R.string.action_snooze), n.actions[1].title)
    }

    @Test
    fun withoutServerTheNotificationOpensTheAppAndWithoutPermissionNothingIsPosted() {
        // The receiver is called directly and no server has been saved in this test.
        val fire = Intent(Alarms.ACTION_FIRE).putExtra(Alarms.EXTRA_ALARM, alarm("a", now).toString())
        AlarmReceiver().onReceive(app, fire)
        assertTrue(notifications.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AlarmReceiver().onReceive(app, fire)
        val n = notifications.allNotifications.single()
        // With no server, neither the tap nor the done action carries a data URI.
        assertNull(shadowOf(n.contentIntent).savedIntent.data)
        assertNull(shadowOf(n.actions[0].actionIntent).savedIntent.data)
    }

    @Test
    fun snoozeSetsTheAlarmAgainTenMinutesLater() {
        fire().actions[1].actionIntent.send()
        idle()
        assertTrue(notifications.allNotifications.isEmpty())
        val snoozed = Alarm.list(Prefs(app).snoozed).single()
        // Snooze is ten minutes, 600,000 ms after the action; 10 seconds of tolerance absorbs the
        // test's own running time.
        assertTrue(abs(snoozed.at - System.currentTimeMillis() - 600_000) < 10_000)
        // The snoozed alarm is found by its trigger time. Firing it posts the notification again
        // and removes it from Prefs.snoozed.
        alarms.scheduledAlarms.single { it.triggerAtTime == snoozed.at }.operation!!.send()
        idle()
        assertEquals(1, notifications.allNotifications.size)
        assertTrue(Alarm.list(Prefs(app).snoozed).isEmpty())
    }

    @Test
    fun bootSetsStoredAlarmsAgainAndDropsPastOnes() {
        // The first three broadcasts are expected to reschedule stored alarms, and screen-on is
        // expected to schedule nothing.
        val actions = listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED", Intent.ACTION_SCREEN_ON)
        for (action in actions) {
            // Both lists are seeded again and every scheduled alarm is cancelled on each pass, so
            // nothing left from the previous broadcast is counted.
            Prefs(app).alarms = list(alarm("old", now - hour), alarm("a", now + hour))
            Prefs(app).snoozed = list(alarm("s", now + 2 * hour), alarm("t", now - hour))
            alarms.scheduledAlarms.forEach { am.cancel(it.operation!!) }
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            idle()
            if (action == Intent.ACTION_SCREEN_ON) { assertEquals(action, listOf<Long>(), times()); continue }
            // Past entries ("old", "t") are dropped from both lists; "a" at now + hour and "s" at
            // now + 2 hours are scheduled again.
            assertEquals(action, listOf(now + hour, now + 2 * hour), times())
            assertEquals(listOf("a"), Alarm.list(Prefs(app).alarms).map { it.id })
            assertEquals(listOf("s"), Alarm.list(Prefs(app).snoozed).map { it.id })
        }
    }

    @Test
    fun askNotificationsAsksThenOpensExactAlarmSettingsAndTellsThePage() {
        // Exact alarms are refused, so once notifications are granted the activity is expected to
        // open the exact-alarm settings.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        Prefs(app).server = server
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get().also { idle() }
        val web = activity.window.decorView.find()!!
        shadowOf(web).webViewClient.onPageFinished(web, "$server/app")
        val bridge = bridge(activity)
        assertFalse(bridge.notificationsAllowed())
        assertFalse(bridge.exactAlarmsAllowed())
        bridge.askNotifications()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The permission result is passed to the activity by hand with the request's own code and
        // permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
        // Fragment of the JavaScript that dispatches the quareza-notifications event with both
        // permission flags to the page.
        val event = "quareza-notifications',{detail:{allowed:true,exact:false}}"
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains(event))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(bridge.exactAlarmsAllowed())
        // Resuming makes the activity report again, now with exact:true.
        controller.pause().resume()
        idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains(event.replace("exact:false", "exact:true")))
    }

    @Test
    fun aNotificationTapOpensItsPageAndCancelsIt() {
        val n = fire()
        // A new activity is started with the notification's saved intent, which is what a tap
        // does.
        val web = start(shadowOf(n.contentIntent).savedIntent).window.decorView.find()!!
        assertEquals("$server/app/dia", shadowOf(web).lastLoadedUrl)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun alarmFromCutsAndFallsBack() {
        // 600 characters, longer than every limit checked below.
        val long = "x".repeat(600)
        val a = Alarm.from(JSONObject().put("id", long).put("title", long).put("body", long).put("path", "/$long"))!!
        // id and title are cut to 200 characters, body and path to 500; the path "/" plus 600 x's
        // also ends at 500.
        assertEquals(listOf(200, 200, 500, 500), listOf(a.id.length, a.title.length, a.body.length, a.path.length))
        assertEquals(0L, a.at)
        assertNull(Alarm.from(alarm("", now)))
        assertNull(Alarm.from(alarm("a", now).put("title", "")))
        assertNull(Alarm.from("no es json"))
        // An absolute URL, a protocol-relative URL and a path without a leading slash each fall
        // back to "/app".
        for (path in listOf("https://otro.test/x", "//otro.test/x", "app")) {
            assertEquals(path, "/app", Alarm.from(alarm("a", now, path))!!.path)
        }
    }

    @Test
    fun replaceKeepsTheEarliest200AndTheFirstEntryPerId() {
        // n300 down to n1, where n_k triggers at now + k hours, followed by a second n1 at now +
        // 500 hours.
        val many = (300 downTo 1).map { alarm("n$it", now + it * hour) } + alarm("n1", now + 500 * hour)
        Alarms.replace(app, list(*many.toTypedArray()))
        val kept = Alarm.list(Prefs(app).alarms)
        // Only the 200 earliest, n1 to n200, are kept in time order; the later duplicate n1 is not
        // kept.
        assertEquals((1..200).map { "n$it" }, kept.map { it.id })
        assertEquals(now + hour, kept.first().at)
        assertEquals(200, alarms.scheduledAlarms.size)
    }
}
