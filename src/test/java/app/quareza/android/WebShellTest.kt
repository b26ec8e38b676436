/*
 * Covers MainActivity once a server is saved. start() stores the server, builds the activity and
 * idles. The getters read the activity, its WebView, the WebViewClient and the registered
 * NativeBridge again on every use. Tests call the client and chrome-client callbacks directly, as
 * the WebView would, and check the results through Robolectric shadows, the Compose tree, Prefs
 * and toasts. ready() marks the page finished and lets the splash let go; the error, back and
 * bar-colour tests need this before they act.
 */
package app.quareza.android

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowInsetsControllerCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Jobs 2 to 9 and 16: MainActivity with a saved server, its WebView and the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    /**
     * The activity is built by the Robolectric controller, so the rule only queries and clicks
     * Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = "https://mamia.test"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Looked up each time, because changing the server destroys the WebView and a later activity
     * has another.
     */
    private val web get() = activity.window.decorView.find()!!
    private val client get() = shadowOf(web).webViewClient
    private val bridge get() = shadowOf(web).getJavascriptInterface("QuareZaNative") as NativeBridge

    /**
     * An empty saved value means no server, so the activity opens on the setup screen.
     */
    private fun start(intent: Intent? = null, saved: String = server) {
        Prefs(app).server = saved
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
    }

    /** The page has finished loading; the splash's next frame sees READY and lets go. */
    private fun ready() {
        client.onPageFinished(web, "$server/app")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Only the URL and the main-frame flag matter to these tests: errors on a sub-resource are not
     * meant to show the offline screen.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "x", null, null)

    /**
     * True when any Compose node shows the given string resource.
     */
    private fun shown(id: Int) = rule.onAllNodesWithText(activity.getString(id)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsTheWebAppWithItsBridge() {
        start()
        assertEquals("$server/app", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" QuareZaApp/1.0"))
        assertTrue(shadowOf(web).getJavascriptInterface("QuareZaNative") is NativeBridge)
    }

    @Test
    fun aMainFrameErrorOr5xxShowsOfflineWithRetryAndChangeServer() {
        start()
        ready()
        // A 404 on the page itself and a 503 on a sub-resource both leave the offline screen
        // hidden.
        client.onReceivedHttpError(web, request("$server/app"), response(404))
        client.onReceivedHttpError(web, request("$server/x.js", false), response(503))
        rule.waitForIdle()
        assertFalse(shown(R.string.offline))
        // A 503 on the main frame shows it. Retry reloads once and hides it again.
        client.onReceivedHttpError(web, request("$server/app"), response(503))
        rule.onNodeWithText(activity.getString(R.string.retry)).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertFalse(shown(R.string.offline))
        // Kept because the web getter may find no WebView once the server has been changed.
        val old = web
        // A host-lookup failure on the main frame shows the offline screen again. Changing the
        // server from there destroys the WebView and clears the saved server.
        client.onReceivedError(web, request("$server/app"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sin red"
        })
        rule.onNodeWithText(activity.getString(R.string.change_server)).performClick()
        assertTrue(shown(R.string.server_go))
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertEquals("", Prefs(app).server)
    }

    @Test
    fun linksOfTheServerAndSharedTextOpenInTheWebView() {
        start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "A").putExtra(Intent.EXTRA_TEXT, "B"))
        // Subject and text are joined by a newline, encoded as %0A, into the apuntar query.
        assertEquals("$server/app?apuntar=A%0AB", shadowOf(web).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$server/app/dia")))
        assertEquals("$server/app/dia", shadowOf(web).lastLoadedUrl)
        // A VIEW intent for another host loads nothing, so the last URL stays the server page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://otro.test/app")))
        assertEquals("$server/app/dia", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun aTargetThatComesDuringSetupWaitsForTheWebView() {
        // The share arrives while setup is shown. Once the server is saved, the new WebView loads
        // the pending target.
        start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "leche"), saved = "")
        activity.saveServer(server)
        rule.waitForIdle()
        assertEquals("$server/app?apuntar=leche", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun serverAndStripePagesStayOthersGoToAnotherApp() {
        start()
        // Server pages and the two checkout hosts stay in the WebView (false) and start no
        // activity. Any other host returns true and is handed to ACTION_VIEW.
        for (url in listOf("$server/app/x", "https://checkout.stripe.com/p", "https://billing.stripe.com/p")) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://otro.test/x")))
        val other = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://otro.test/x", other.action to other.dataString)
    }

    @Test
    fun backAsksThePageThenHistoryThenCloses() {
        start()
        ready()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("(window.quarezaBack&&window.quarezaBack())?1:0", shadowOf(web).lastEvaluatedJavascript)
        // "1" means the page handled back itself, so nothing else happens.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("1")
        shadowOf(web).setCanGoBack(true)
        // "0" with history calls goBack; "0" without history finishes the activity.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backBeforeThePageIsReadyCloses() {
        start()
        // Before the page is ready, back closes the activity without asking the page.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputOpensTheDocumentPickerAndHandsThePickedFilesToThePage() {
        start()
        var picked: Array<Uri>? = null
        // Opens the file chooser with the given accept types and returns the intent the activity
        // started for a result.
        fun choose(vararg accept: String): Intent {
            shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN_MULTIPLE
                override fun getAcceptTypes() = arrayOf(*accept)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            })
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        assertArrayEquals(arrayOf("*/*"), choose("application/json", "image/png").getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val intent = choose("image/png", ".pdf")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertArrayEquals(arrayOf("image/png"), intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val uri = Uri.parse("content://docs/1")
        // The picked URIs in the result reach the page's callback.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picked)
    }

    @Test
    fun httpDownloadsGoToDownloadManagerWithCookiesAndUserAgent() {
        start()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        CookieManager.getInstance().setCookie(server, "sesion=1")
        val listener = shadowOf(web).downloadListener
        // blob: and data: URLs do not reach DownloadManager.
        listener.onDownloadStart("blob:$server/1", "UA", "", "application/pdf", 1)
        listener.onDownloadStart("data:application/pdf;base64,AA==", "UA", "", "application/pdf", 1)
        assertEquals(0, downloads.requestCount)
        // An http(s) URL does, with the cookie stored for the server, the given user agent and the
        // file name from Content-Disposition in Download.
        listener.onDownloadStart("$server/f/informe", "UA", "attachment; filename=informe.pdf", "application/pdf", 1)
        val request = shadowOf(downloads.getRequest(0))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(mapOf("Cookie" to "sesion=1", "User-Agent" to "UA"), headers)
        assertTrue(request.destination.toString().endsWith("/Download/informe.pdf"))
    }

    @Test
    fun saveFileWritesToDownloadsOrShowsTheFailure() {
        start()
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        // The written bytes are captured at the URI that the Downloads insert is expected to
        // return.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written)
        // Slashes and colons in the name become underscores: "a/b:c.pdf" becomes "a_b_c.pdf".
        bridge.saveFile("a/b:c.pdf", "application/pdf", Base64.encodeToString("hola".toByteArray(), Base64.DEFAULT))
        idle()
        val values = resolver.insertStatements.single().contentValues
        assertEquals("a_b_c.pdf", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("application/pdf", values.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals("hola", written.toString())
        assertEquals(app.getString(R.string.saved_downloads, "a_b_c.pdf"), ShadowToast.getTextOfLatestToast())
        // This payload ends in the failure toast, and no second row is inserted.
        bridge.saveFile("x.pdf", "application/pdf", "A")
        idle()
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(1, resolver.insertStatements.size)
    }

    @Test
    fun thePageGetsTheVersionAndCanChangeServer() {
        start()
        ready()
        assertEquals("1.0", bridge.appVersion())
        // Called from the page, changeServer shows setup and clears the saved server, just like
        // the offline screen's button.
        bridge.changeServer()
        rule.waitForIdle()
        assertTrue(shown(R.string.server_go))
        assertEquals("", Prefs(app).server)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theBarsTakeThePageColourAndLightPagesGetDarkIcons() {
        start()
        val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // The values are JSON-quoted strings, as evaluateJavascript returns them. The pale colour
        // gives light bars with dark icons. "transparent" gives dark bars and, coming after
        // rgb(20, 30, 40), keeps that colour.
        val cases = listOf("\"rgba(246, 243, 246, 1)\"" to true, "\"rgb(20, 30, 40)\"" to false, "\"transparent\"" to false)
        for ((raw, light) in cases) {
            // Each pass finishes the page again, so the activity asks for the colour once more and
            // a fresh callback is available.
            ready()
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(raw)
            rule.waitForIdle()
            assertEquals(raw, light, bars.isAppearanceLightStatusBars)
            assertEquals(raw, light, bars.isAppearanceLightNavigationBars)
            val picture = activity.window.decorView.picture()
            // Pixel (1, 1) lies in the status bar, which takes the page colour.
            assertEquals(raw, if (light) Color.rgb(246, 243, 246) else Color.rgb(20, 30, 40), picture.getPixel(1, 1))
        }
    }
}
