/*
 * Wraps one WebView around a server the person picks, with a Compose setup form that checks the
 * server before saving it. The `page` state decides what is drawn: SETUP shows the form, every
 * other state shows the WebView, ERROR lays an offline panel over it, and LOADING holds the splash
 * for at most 8 seconds. View and share intents and notification taps become paths or same-host
 * URLs; they load at once or wait in `pending` until a WebView exists. Links off the server and
 * Stripe hosts go to other apps, downloads go to the system DownloadManager, and file inputs open
 * the document picker. The page learns the notification and exact-alarm state through a JavaScript
 * event, and it can take back presses first.
 */
package app.quareza.android

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowInsetsControllerCompat

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mam-IA envolto. Una sola [WebView] apunta al servidor elegido por la
 * persona. El primer arranque NO apunta a ningún sitio: fija el servidor y lo
 * comprueba de verdad (SETUP).
 */
class MainActivity : ComponentActivity() {

    /**
     * Only `prefs.server` is read here; an empty string means no server has been chosen, which
     * sends onCreate to SETUP and makes resolve and sameServer reject everything.
     */
    private lateinit var prefs: Prefs
    private lateinit var bridge: NativeBridge
    lateinit var billing: Billing
    /**
     * Built lazily by the AndroidView factory and reused on every recomposition; changeServer sets
     * it back to null so the next factory call builds a fresh one against the new server.
     */
    private var web: WebView? = null
    /**
     * A target that arrived before a WebView existed or during SETUP; makeWebView uses it once as
     * the start URL and clears it.
     */
    private var pending: String? = null

    /** Estado de la pantalla. */
    private enum class Page { SETUP, LOADING, READY, ERROR }
    /**
     * Starts as LOADING so the splash condition holds until the first page finishes or errors.
     */
    private val page = mutableStateOf(Page.LOADING)

    /**
     * Holds the WebView's file-chooser callback between onShowFileChooser and the picker result,
     * so it is answered once and then dropped.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        fileCallback?.onReceiveValue(uris.toTypedArray())
        fileCallback = null
    }

    // ── Color de fondo detrás de la WebView y de las barras ──
    private val barColor = mutableStateOf(0xFFF6F3F6.toInt())

    /**
     * The result is ignored: granted or refused, the flow goes on to exact alarms and tells the
     * page the current state.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Se conceda o no, se piden las alarmas exactas y se avisa a la web
            askExactAlarms()
            tellNotifications()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // El splash nativo se queda hasta que la app está lista para
        // mostrarse, como mucho 8 segundos.
        val splash = installSplashScreen()
        // installSplashScreen has to run before super.onCreate, which is why it comes first.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        prefs = Prefs(this)
        bridge = NativeBridge(this)
        billing = Billing(this).also { it.start() }
        Notifier.ensureChannel(this)

        // With no saved server the state is never LOADING, so the splash drops at once and the
        // setup form shows.
        if (prefs.server.isEmpty()) page.value = Page.SETUP
        val shown = System.currentTimeMillis()
        // Example: if the first page finishes after 3 s, the splash goes at READY; if the server
        // hangs, it goes at 8,000 ms and the still-loading WebView shows.
        splash.setKeepOnScreenCondition {
            page.value == Page.LOADING && System.currentTimeMillis() - shown < 8_000
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        })

        // Runs before setContent, so `web` is still null and any target is only stored in
        // `pending`, becoming the start URL of the WebView.
        handleIntent(intent)

        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFFC93E66))) {
                when (page.value) {
                    Page.SETUP -> Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = Color(0xFFF6F3F6)
                    ) { ServerSetup(prefs.server) { saveServer(it) } }
                    else -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(barColor.value))
                            .safeDrawingPadding()
                    ) {
                        // After changeServer then saveServer, `web` is null, so this factory
                        // builds a new WebView that starts at the new server's /app.
                        AndroidView(
                            factory = { web ?: makeWebView().also { web = it } },
                            modifier = Modifier.fillMaxSize()
                        )
                        // On ERROR the WebView stays in place under an opaque panel, so reload can
                        // reuse it and keep its history.
                        if (page.value == Page.ERROR) {
                            Surface(
                                modifier = Modifier.fillMaxSize(),
                                color = Color(0xFFF6F3F6)
                            ) { Offline(::reload, ::changeServer) }
                        }
                    }
                }
            }
        }
    }

    /** Intents que llegan con la actividad ya abierta. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** Al volver, la web recibe el estado actual de los avisos. */
    override fun onResume() {
        super.onResume()
        tellNotifications()
    }

    /** Al salir al segundo plano, las cookies se escriben a disco. */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        // Zero means the intent did not come from a notification; otherwise that notification is
        // removed from the shade.
        val n = intent.getIntExtra(Notifier.EXTRA_NOTIFICATION, 0)
        if (n != 0) getSystemService(NotificationManager::class.java)?.cancel(n)

        val target = when (intent.action) {
            // Enlaces http(s) abiertos con la app
            Intent.ACTION_VIEW -> intent.data?.takeIf {
                it.scheme == "https" || it.scheme == "http"
            }?.toString()
            // Subject and text are joined with a newline, then trimmed. Example: subject "Hi" and
            // text "note" give "Hi\nnote", which is cut to 2,000 characters, then encoded into
            // /app?apuntar=.
            Intent.ACTION_SEND -> {
                val text = listOfNotNull(
                    intent.getStringExtra(Intent.EXTRA_SUBJECT),
                    intent.getStringExtra(Intent.EXTRA_TEXT)
                ).joinToString("\n").trim()
                if (text.isEmpty()) null
                else "/app?apuntar=" + Uri.encode(text.take(2000))
            }
            else -> null
        }
        if (target != null) open(target)
    }

    /** Abre una ruta o url; si aún no hay WebView, queda pendiente. */
    private fun open(target: String) {
        val w = web
        // During SETUP the target is also kept, and it takes effect when saveServer leads to a new
        // WebView.
        if (w == null || page.value == Page.SETUP) {
            pending = target
            return
        }
        // A target that resolves to nothing is dropped without changing the page state.
        val url = resolve(target) ?: return
        page.value = Page.LOADING
        w.loadUrl(url)
    }

    /** Ruta relativa o url absoluta del mismo servidor. */
    private fun resolve(target: String): String? {
        // The `return` inside ifEmpty leaves resolve with null when no server is saved.
        val base = prefs.server.ifEmpty { return null }
        if (target.startsWith("/")) return base + target
        // Absolute URLs pass only when their host equals the saved server's host; scheme and port
        // are not compared.
        return if (sameServer(Uri.parse(target))) target else null
    }

    private fun sameServer(u: Uri): Boolean =
        prefs.server.isNotEmpty() &&
            Uri.parse(prefs.server).host == u.host

    // ── La WebView ──────────────────────────────────────────────────────────

    internal fun makeWebView(): WebView = WebView(this).apply {
        @Suppress("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = true
        settings.allowFileAccess = false
        // The app name and version are appended to the default user agent, not set in place of it.
        settings.userAgentString += " QuareZaApp/${appVersion()}"   // la web reconoce la app
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        // Exposes `bridge` to page scripts as the global object QuareZaNative.
        addJavascriptInterface(bridge, "QuareZaNative")

        webViewClient = object : WebViewClient() {
            // Solo se desvía la navegación del marco principal
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                request.isForMainFrame && route(request.url)

            override fun onPageFinished(view: WebView, url: String) {
                // onPageFinished also fires after a failed load, so ERROR is not overwritten; only
                // reload or open moves the page out of it.
                if (page.value != Page.ERROR) page.value = Page.READY
                // Las barras toman el color de fondo de la página
                view.evaluateJavascript(
                    "getComputedStyle(document.body).backgroundColor"
                ) { applyBarColor(it) }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed subresources such as images never show the offline panel.
                if (request.isForMainFrame) page.value = Page.ERROR
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                // Main-frame 4xx pages render normally; only status 500 and above counts as
                // offline.
                if (request.isForMainFrame && response.statusCode >= 500) page.value = Page.ERROR
            }
        }

        webChromeClient = object : WebChromeClient() {
            // <input type=file> abre el selector de documentos del sistema
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: WebChromeClient.FileChooserParams
            ): Boolean {
                // An earlier chooser left unanswered gets null before the new callback is kept.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                var mimes = params.acceptTypes.filter { it.contains('/') }.ifEmpty { listOf("*/*") }
                if (mimes.any { it.contains("json") }) mimes = listOf("*/*")   // con json, sin filtro
                // If the picker cannot launch, the callback is cleared and false is returned, so
                // no callback is left pending.
                return try {
                    pickFiles.launch(mimes.toTypedArray()); true
                } catch (_: Exception) {
                    fileCallback = null; false
                }
            }
        }

        // Lo que la web pida guardar va a Descargas, con su aviso
        setDownloadListener { url, ua, disposition, mime, _ ->
            if (!url.startsWith("http")) return@setDownloadListener            // blob:, data:…: no hay nada que bajar
            // The file name comes from Content-Disposition, the URL and the MIME type, and it
            // names both the notification title and the file in Downloads.
            val name = URLUtil.guessFileName(url, disposition, mime)
            // The request carries the page's cookies and user agent, so the download uses the same
            // session as the WebView; no cookies gives an empty header.
            val request = DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url).orEmpty())
                .addRequestHeader("User-Agent", ua)
                .setMimeType(mime)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }

        // A pending target that does not resolve falls back to the server's /app page.
        val start = pending?.let { resolve(it) } ?: (prefs.server + "/app")
        pending = null
        loadUrl(start)
    }

    /** Lo del servidor y Stripe se queda; lo demás se abre fuera. */
    private fun route(u: Uri): Boolean {
        // Returns false to keep http(s) URLs on the server host or a Stripe host inside the
        // WebView; everything else returns true.
        val host = u.host.orEmpty()
        val mine = (u.scheme == "https" || u.scheme == "http") &&
            (sameServer(u) || host in STRIPE_HOSTS)
        if (mine) return false
        try {
            startActivity(Intent(Intent.ACTION_VIEW, u))
        } catch (_: Exception) { }
        return true
    }

    /** Pinta las barras del móvil del color de la página. */
    private fun applyBarColor(raw: String?) {
        // The result arrives as a JSON string such as "\"rgba(246, 243, 246, 1)\"". Alpha blends
        // the colour over the WebView's white, so a body with no background counts as white.
        // Anything unparsable leaves the colour unchanged.
        val m = Regex("""rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?""").find(raw.orEmpty()) ?: return
        // Example: "rgba(0, 0, 0, 0)" gives a = 0, so every channel becomes 255 and the bars turn
        // white; "rgb(…)" has no fourth group and counts as opaque.
        val a = m.groupValues[4].toFloatOrNull() ?: 1f
        val (r, g, b) = m.groupValues.slice(1..3).map { (it.toInt() * a + 255 * (1 - a)).toInt() }
        barColor.value = android.graphics.Color.rgb(r, g, b)
        // Weighted brightness on a 0–255 scale. Example: 246, 243, 246 gives 244239 / 1000 = 244,
        // above 140, so the bars are light and their icons dark.
        val light = (r * 299 + g * 587 + b * 114) / 1000 > 140   // iconos de la barra en oscuro
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
    }

    // ── El botón atrás: ventanas de la web → WebView → salir ────────────────

    private fun goBack() {
        val w = web
        // While loading or offline, back closes the activity straight away without asking the
        // page.
        if (w == null || page.value != Page.READY) { finish(); return }
        // La web puede cerrar antes lo que tenga abierto
        w.evaluateJavascript("(window.quarezaBack&&window.quarezaBack())?1:0") { done ->
            when {
                // The script's result comes back JSON-encoded, so "1" means the page closed
                // something itself and nothing else happens.
                done == "1" -> Unit
                w.canGoBack() -> w.goBack()
                else -> finish()
            }
        }
    }

    fun reload() {
        // With no WebView there is nothing to reload, so the state moves straight to READY.
        page.value = Page.LOADING
        val w = web
        if (w != null) w.reload() else page.value = Page.READY
    }

    fun changeServer() {
        // Clearing the server and destroying the WebView means saveServer later builds a new
        // WebView that starts at the new server.
        prefs.server = ""
        web?.destroy()
        web = null
        page.value = Page.SETUP
    }

    internal fun saveServer(url: String) {
        // The URL comes from ServerSetup already normalised and checked; LOADING switches the
        // content to the WebView branch and shows the splash condition again.
        prefs.server = url
        page.value = Page.LOADING
    }

    // ── Notificaciones: pedirlas la primera vez, del sistema ────────────────

    /** Pide el permiso de avisos y, después, el de alarmas exactas. */
    fun askNotifications() {
        // Below Android 13 there is no runtime notification permission, so the flow goes straight
        // on to alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The rest of the flow runs in notificationPermission's callback once the dialog
            // closes.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        askExactAlarms()
        tellNotifications()
    }

    /** Abre los ajustes de alarmas exactas si no están permitidas. */
    private fun askExactAlarms() {
        // From Android 12 onward, if exact alarms are not allowed, the system settings page for
        // this package opens; a missing settings screen is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Alarms.exactAllowed(this)) {
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (_: Exception) { }
        }
    }

    /** Avisa a la web del permiso y de la exactitud de los avisos (quareza-notifications). */
    private fun tellNotifications() {
        // Only a finished, non-error page gets the event; onResume and the permission flow call
        // this often, so it is skipped silently otherwise.
        if (page.value != Page.READY) return
        js(
            "window.dispatchEvent(new CustomEvent('quareza-notifications',{detail:{" +
                "allowed:${Notifier.allowed(this)},exact:${Alarms.exactAllowed(this)}}}))"
        )
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; with no WebView the script is
     * dropped.
     */
    fun js(script: String) = runOnUiThread {
        web?.evaluateJavascript(script, null)
    }

    fun appVersion(): String = try {
        // A null versionName or a failed lookup both give "0", which also ends up in the user
        // agent.
        packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
    } catch (_: Exception) { "0" }

    @Composable
    private fun ServerSetup(server: String, onSave: (String) -> Unit) {
        // Prefilled with the saved server, or with DEFAULT_SERVER when none is saved.
        var url by remember { mutableStateOf(if (server.isEmpty()) DEFAULT_SERVER else server) }
        var busy by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        // Read during composition because stringResource cannot be called inside the coroutine
        // below.
        val failed = stringResource(R.string.server_error)

        Column(
            modifier = Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Mam-IA", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF231B29))
            Text(stringResource(R.string.server_intro), color = Color(0xFF231B29))
            OutlinedTextField(
                value = url,
                onValueChange = { url = it; error = "" },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL") },
                singleLine = true
            )
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            Button(
                onClick = {
                    val target = normalise(url)
                    busy = true
                    scope.launch {
                        // The network check runs on the IO dispatcher; `busy` disables the button
                        // and changes its label until the check returns.
                        val ok = withContext(Dispatchers.IO) { reachable(target) }
                        busy = false
                        // Only a server that passes the health check is saved; otherwise the
                        // message stays until the text is edited.
                        if (ok) onSave(target) else error = failed
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            ) {
                Text(stringResource(if (busy) R.string.server_checking else R.string.server_go))
            }
            Text(stringResource(R.string.server_help), fontSize = 13.sp, color = Color(0xFF5F5568))
        }
    }

    @Composable
    private fun Offline(onReload: () -> Unit, onServer: () -> Unit) {
        Column(
            modifier = Modifier.safeDrawingPadding().padding(24.dp).fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Mam-IA", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF231B29))
            Text(stringResource(R.string.offline), modifier = Modifier.padding(vertical = 16.dp), color = Color(0xFF231B29))
            Button(onClick = onReload) { Text(stringResource(R.string.retry)) }
            TextButton(onClick = onServer) { Text(stringResource(R.string.change_server)) }
        }
    }

    /**
     * Pure helpers with no activity state, so ServerSetup can call them from its coroutine.
     */
    companion object {
        const val DEFAULT_SERVER = "https://app.example"

        /** Quita espacios y barras finales; https si se omite el protocolo. */
        fun normalise(s: String): String {
            var url = s.trim().trimEnd('/')
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
            return url
        }

        /** /healthz responde "ok": no basta con que exista algo en esa dirección. */
        fun reachable(base: String): Boolean = try {
            // Waits up to 10 s to connect and up to 10 s to read.
            val con = (URL("$base/healthz").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000
            }
            // Needs status 200 and a body containing "ok" in quotes, such as {"status":"ok"}; a
            // bad URL, a timeout or any other exception gives false.
            val ok = con.responseCode == 200 &&
                con.inputStream.bufferedReader().use { it.readText().contains("\"ok\"") }
            con.disconnect()
            ok
        } catch (_: Exception) { false }

        /** Páginas de pago que se abren dentro de la app. */
        private val STRIPE_HOSTS = setOf("checkout.stripe.com", "billing.stripe.com")
    }
}
