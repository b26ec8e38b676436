package app.quareza.android

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 to 9 and 16: MainActivity with a saved server, its WebView and the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    private val server = "https://mamia.test"

    @Before fun save() {
        Prefs(ApplicationProvider.getApplicationContext<Context>()).server = server
    }

    private fun start(): Pair<MainActivity, WebView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity to activity.window.decorView.find()!!
    }

    @Test
    fun showsTheWebAppWithItsBridge() {
        val (_, web) = start()
        assertEquals("$server/app", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" QuareZaApp/1.0"))
        assertTrue(shadowOf(web).getJavascriptInterface("QuareZaNative") is NativeBridge)
    }
}
