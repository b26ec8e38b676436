/*
 * Drives Billing and the bridge's purchase calls where no Play store is installed, so the real
 * billing client never connects. Every outcome reaches the page as a JavaScript call to
 * window.miPurchase. answer() waits for that call, parses its argument and clears it, so each
 * check sees only the next answer. Purchase results are injected through
 * billing.onPurchasesUpdated. Product details are built from JSON and set into Billing's private
 * field by reflection, to check productsJson's plans, prices and trial lengths.
 */
package app.quareza.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 15: the subscription through the real Play Billing client, with no store on the machine. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private lateinit var activity: MainActivity
    /**
     * Looked up on every access from the activity's window.
     */
    private val web get() = activity.window.decorView.find()!!

    @Before fun start() {
        // A saved server makes the activity build the WebView that answers are evaluated in.
        Prefs(ApplicationProvider.getApplicationContext<Context>()).server = "https://mamia.test"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /** What the page's window.miPurchase was last called with. */
    private fun answer(): JSONObject {
        // The answer may arrive some time after the call, so the loop checks every 20 ms, idling
        // the main looper, for up to 10 seconds.
        val until = System.currentTimeMillis() + 10_000
        while (shadowOf(web).lastEvaluatedJavascript?.startsWith("window.miPurchase") != true &&
            System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
        val js = shadowOf(web).lastEvaluatedJavascript
        // Keeps only the JSON argument. Evaluating an empty script afterwards replaces the last
        // evaluated script, so the next answer() cannot read this one again.
        return JSONObject(js.substringAfter("window.miPurchase(").removeSuffix(")"))
            .also { web.evaluateJavascript("", null) }
    }

    @Test
    fun withoutAStoreThePageIsToldItIsUnpaid() {
        val bridge = shadowOf(web).getJavascriptInterface("QuareZaNative") as NativeBridge
        // With no connection there are no products, which gives an empty JSON array.
        assertEquals("[]", bridge.billingProducts())
        bridge.subscribe("mensual")
        assertEquals("unavailable", answer().getString("error"))
        bridge.restorePurchase()
        val none = answer()
        // A restore that finds nothing answers "none" with the app's localized message.
        assertEquals("none" to activity.getString(R.string.no_purchase), none.getString("error") to none.getString("message"))
        bridge.manageSubscription("quareza")
        idle()
        // Managing the subscription opens the Play subscriptions page with the given sku and this
        // package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=quareza&package=app.quareza.android",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    private fun result(code: Int, message: String = "") =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    /**
     * Purchase is built from its JSON form: product id, token "tok" plus the state, and
     * purchaseState; the second argument is the signature.
     */
    private fun purchase(state: Int) = Purchase(JSONObject().put("productId", "quareza")
        .put("purchaseToken", "tok$state").put("purchaseState", state).toString(), "firma")

    @Test
    fun purchaseOutcomesReachThePage() {
        val billing = activity.billing
        // Of the two purchases, only state 0's token (tok0) is sent to the page, together with
        // Billing.PRODUCT.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase(4), purchase(0)))
        assertEquals("tok0" to Billing.PRODUCT, answer().let { it.getString("token") to it.getString("product") })
        // A null list and a list holding only state 4 both answer "pending".
        for (list in listOf(null, mutableListOf(purchase(4)))) {
            billing.onPurchasesUpdated(result(BillingResponseCode.OK), list)
            val pending = answer()
            assertEquals("pending" to activity.getString(R.string.purchase_pending),
                pending.getString("error") to pending.getString("message"))
        }
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        // A user cancel answers with the error alone and no message.
        assertEquals("""{"error":"cancel"}""", answer().toString())
        billing.onPurchasesUpdated(result(BillingResponseCode.ERROR, "sin conexión"), null)
        // For a generic error, the page gets the billing result's debug message.
        assertEquals("sin conexión", answer().getString("message"))
        billing.onPurchasesUpdated(result(BillingResponseCode.ITEM_UNAVAILABLE), null)
        // ITEM_UNAVAILABLE answers "failed" with the localized message instead of the debug text.
        val failed = answer()
        assertEquals("failed" to activity.getString(R.string.purchase_failed),
            failed.getString("error") to failed.getString("message"))
    }

    /**
     * The fields of one pricing phase as ProductDetails parses them; 4,990,000 micros is 4.99.
     */
    private fun phase(micros: Long, price: String, period: String) = JSONObject()
        .put("priceAmountMicros", micros).put("formattedPrice", price).put("priceCurrencyCode", "EUR")
        .put("billingPeriod", period).put("billingCycleCount", 1).put("recurrenceMode", 1)

    private fun offer(plan: String, id: String?, vararg phases: JSONObject) = JSONObject()
        .put("basePlanId", plan).put("offerId", id).put("offerIdToken", "token-$plan-$id")
        .put("pricingPhases", JSONArray(phases.toList())).put("offerTags", JSONArray())

    @Test
    fun theTrialOfferComesFirstAndThePriceIsTheLastPaidPhase() {
        // Three offers: a plain monthly base plan, a monthly "prueba" offer (two weeks free, then
        // 2,99 €, then 4,99 €) and a yearly plan.
        val json = JSONObject().put("productId", Billing.PRODUCT).put("type", "subs").put("title", "Mam-IA")
            .put("name", "Mam-IA").put("description", "").put("skuDetailsToken", "sku")
            .put("subscriptionOfferDetails", JSONArray(listOf(
                offer("mensual", null, phase(4_990_000, "4,99 €", "P1M")),
                offer("mensual", "prueba", phase(0, "Gratis", "P2W"), phase(2_990_000, "2,99 €", "P1M"), phase(4_990_000, "4,99 €", "P1M")),
                offer("anual", null, phase(49_990_000, "49,99 €", "P1Y")))))
        // ProductDetails has no public constructor, so it is created by reflection from the JSON
        // string.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json.toString())
        Billing::class.java.getDeclaredField("details").apply { isAccessible = true }.set(activity.billing, details)
        // There is one entry per plan. Monthly takes the trial offer: P2W gives 14 days, and its
        // price is the last paid phase, 4,99 €, not 2,99 €. Yearly has no trial.
        assertEquals("""[{"plan":"mensual","price":"4,99 €","trialDays":14},{"plan":"anual","price":"49,99 €","trialDays":0}]""",
            activity.billing.productsJson())
        // A plan with no offer answers "unavailable".
        activity.billing.subscribe("semanal")
        assertEquals("unavailable", answer().getString("error"))
    }

    @Test
    fun periodDaysReadsTheFirstPeriod() {
        // Only the first period counts: P1Y2M gives 365, and PT1H, which has hours only, gives 0.
        val days = listOf("P3D", "P2W", "P1M", "P1Y2M", "PT1H").map { Billing.periodDays(it) }
        assertEquals(listOf(3, 14, 30, 365, 0), days)
    }
}
