/*
 * Runs the setup screen against a local HTTP server. A Python stub is started on a free port, a
 * URL is typed into the text field and the go button is clicked. The test then waits for Prefs to
 * hold the server and for the WebView to appear. The unreachable case starts no stub and expects
 * the error text and nothing saved.
 */
package app.quareza.android

import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

/** Job 1: the SETUP screen checks the server against the stubs/ server and saves it. */
@RunWith(RobolectricTestRunner::class)
class ServerSetupTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Binding port 0 gets a port from the system, and the socket is closed at once, so nothing
     * listens there unless the stub is started.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var server: Process? = null

    @After fun stop() { server?.destroy() }

    private fun go(url: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(url)
        rule.onNodeWithText(rule.activity.getString(R.string.server_go)).performClick()
    }

    @Test
    fun goSavesAReachableServerAndLoadsItsApp() {
        server = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(true)
            .redirectOutput(File("target/stub-server.log")).start()
        val url = "http://localhost:$port"
        // Typing waits until the stub answers, so the check is not made before the server is up.
        rule.waitUntil(10_000) { MainActivity.reachable(url) }
        // Surrounding spaces and a trailing slash are typed, and the server is expected to be
        // saved without them.
        go("  $url/ ")
        rule.waitUntil(15_000) { Prefs(rule.activity).server == url && webView() != null }
        assertEquals("$url/app", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun anUnreachableServerShowsTheErrorAndSavesNothing() {
        go("http://localhost:$port")
        val error = rule.activity.getString(R.string.server_error)
        rule.waitUntil(15_000) { rule.onAllNodesWithText(error).fetchSemanticsNodes().isNotEmpty() }
        // Nothing is saved: the server stays empty.
        assertEquals("", Prefs(rule.activity).server)
    }

    private fun webView(): WebView? = rule.activity.window.decorView.find()
}
