/*
 * Exposes the methods the web page calls for alarms, notifications, file saving and billing. Calls
 * that touch the UI or start activities are posted to the UI thread. The others run on the
 * caller's thread and return their values to the page directly. Billing calls go to the activity's
 * Billing instance, whose answers reach the page later through its callback.
 */
package app.quareza.android

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/** JavaScript-to-Android bridge.
 *  `@JavascriptInterface` methods run on the WebView's binder thread, not
 *  the UI thread. */
class NativeBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun setAlarms(json: String) = Alarms.replace(activity.applicationContext, json)

    @JavascriptInterface
    fun notificationsAllowed() = Notifier.allowed(activity)

    @JavascriptInterface
    fun exactAlarmsAllowed() = Alarms.exactAllowed(activity)

    @JavascriptInterface
    fun askNotifications() = activity.runOnUiThread { activity.askNotifications() }

    @JavascriptInterface
    fun appVersion() = activity.appVersion()

    @JavascriptInterface
    fun changeServer() = activity.runOnUiThread { activity.changeServer() }

    @JavascriptInterface
    fun saveFile(name: String, mime: String, base64: String) {
        // Characters not allowed in file names become underscores, so "a/b:c.pdf" becomes
        // "a_b_c.pdf". A blank name falls back to "Mam-IA".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "Mam-IA" }
        // Undecodable base64 shows the failure toast and returns before anything is written.
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (e: Exception) {
            toast(activity.getString(R.string.save_failed)); return
        }
        try {
            // From Android Q on, the file is inserted into Downloads through MediaStore. Older
            // versions instead write it to the cache and open a share chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, safe)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val uri = activity.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                if (uri == null) { toast(activity.getString(R.string.save_failed)); return }
                activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                toast(activity.getString(R.string.saved_downloads, safe))
            } else {
                // Files land in the cache's "shared" folder, and a file with the same name is
                // overwritten.
                val dir = File(activity.cacheDir, "shared").apply { mkdirs() }
                val file = File(dir, safe).apply { writeBytes(bytes) }
                val uri = FileProvider.getUriForFile(
                    activity, activity.packageName + ".files", file)
                val share = Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.runOnUiThread { activity.startActivity(Intent.createChooser(share, safe)) }
            }
        } catch (e: Exception) {
            // Any failure while saving or sharing shows the exception's message, or the generic
            // failure text when the message is null.
            toast(e.message ?: activity.getString(R.string.save_failed))
        }
    }

    @JavascriptInterface
    fun billingProducts() = activity.billing.productsJson()

    @JavascriptInterface
    fun subscribe(plan: String) { activity.billing.subscribe(plan) }

    @JavascriptInterface
    fun restorePurchase() { activity.billing.restore() }

    @JavascriptInterface
    fun manageSubscription(product: String) {
        activity.runOnUiThread {
            // Opens the store's subscription management view for the given product and this
            // package.
            val uri = Uri.parse("https://play.google.com/store/account/subscriptions" +
                "?sku=" + product + "&package=" + activity.packageName)
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun toast(text: String) =
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
}
