/*
 * Sells one subscription product through the Play Billing client and reports each outcome to the
 * web page through a JavaScript callback. start connects the client and, on success, loads the
 * product's details into a shared field. productsJson, subscribe and restore all read that field,
 * so until loading finishes they see no plans. Purchase results arrive asynchronously in
 * onPurchasesUpdated, and restore queries owned subscriptions. Both end in result, which hands a
 * JSON object to window.miPurchase.
 */
package app.quareza.android

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONArray
import org.json.JSONObject

/** Google Play Billing, subscription-only:
 *  offer selection = the offer with a free-trial phase of a base plan, or the
 *  plain base plan otherwise; results drive the page's miPurchase callback. */
class Billing(private val activity: MainActivity) : PurchasesUpdatedListener {

    /**
     * Registering this object as the listener routes every purchase-flow outcome to
     * onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()
    /**
     * Marked volatile because the query callback writes it while bridge calls on other threads
     * read it. It stays null until a successful product query.
     */
    @Volatile private var details: ProductDetails? = null

    fun start() = client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(r: BillingResult) {
            // Any other setup result leaves details null, so productsJson returns an empty array
            // and subscribe answers "unavailable".
            if (r.responseCode == BillingClient.BillingResponseCode.OK) loadProducts()
        }
        override fun onBillingServiceDisconnected() {}
    })

    private fun loadProducts() {
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build()
        )).build()
        // Only the first returned product is kept. A failed query leaves the previous value in
        // place.
        client.queryProductDetailsAsync(params) { r, list ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) details = list.productDetailsList.firstOrNull()
        }
    }

    /** One selected offer per base plan: (plan key, offer, trial days). */
    private fun offers(): List<Triple<String, ProductDetails.SubscriptionOfferDetails, Int>> {
        val d = details ?: return emptyList()
        // Offers are grouped by basePlanId, and each group yields one entry keyed by that plan id.
        return d.subscriptionOfferDetails.orEmpty().groupBy { it.basePlanId }.map { (plan, all) ->
            val trial = all.firstOrNull { o -> o.pricingPhases.pricingPhaseList.any { it.priceAmountMicros == 0L } }
            // Prefers the trial offer, then the offer with a null offerId, which is the plain base
            // plan, then whatever comes first. For example, a plan with a trial offer whose phases
            // are a free P1W and a paid month, plus a base offer, selects the trial offer with 7
            // trial days.
            val offer = trial ?: all.firstOrNull { it.offerId == null } ?: all.first()
            val days = trial?.pricingPhases?.pricingPhaseList
                ?.firstOrNull { it.priceAmountMicros == 0L }?.billingPeriod?.let { periodDays(it) } ?: 0
            Triple(plan, offer, days)
        }
    }

    fun productsJson(): String {
        val arr = JSONArray()
        for ((plan, offer, trialDays) in offers()) {
            val price = offer.pricingPhases.pricingPhaseList
                .lastOrNull { it.priceAmountMicros > 0 } ?: continue
            arr.put(JSONObject().put("plan", plan).put("price", price.formattedPrice).put("trialDays", trialDays))
        }
        return arr.toString()
    }

    fun subscribe(plan: String) {
        val d = details
        // The plan is matched against the basePlanId keys that offers() produces. An unknown plan,
        // or details not loaded yet, makes subscribe answer "unavailable" at once.
        val offer = offers().firstOrNull { it.first == plan }?.second
        if (d == null || offer == null) {
            result(JSONObject().put("error", "unavailable")); return
        }
        val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(d).setOfferToken(offer.offerToken).build()
        )).build()
        // Posted to the UI thread because subscribe is reached from the bridge's binder thread.
        activity.runOnUiThread { client.launchBillingFlow(activity, flow) }
    }

    /** Always gives the page an explicit answer: the active purchase's token
     *  or a "none" error with a message. */
    fun restore() {
        // The response code is ignored. If no subscription in the list is in the PURCHASED state,
        // the page receives the "none" error.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build()) { _, list ->
            val active = list.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            result(active?.let { JSONObject().put("token", it.purchaseToken).put("product", PRODUCT) }
                ?: JSONObject().put("error", "none").put("message", activity.getString(R.string.no_purchase)))
        }
    }

    override fun onPurchasesUpdated(r: BillingResult, purchases: MutableList<Purchase>?) {
        when (r.responseCode) {
            // An OK result with a null list, or with only non-purchased items such as pending
            // ones, falls through to the "pending" error.
            BillingClient.BillingResponseCode.OK -> purchases
                ?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                ?.let { result(JSONObject().put("token", it.purchaseToken).put("product", PRODUCT)) }
                ?: result(JSONObject().put("error", "pending")
                    .put("message", activity.getString(R.string.purchase_pending)))
            // A user cancel carries no message, unlike the other errors.
            BillingClient.BillingResponseCode.USER_CANCELED ->
                result(JSONObject().put("error", "cancel"))
            else -> result(JSONObject().put("error", "failed")
                .put("message", r.debugMessage.ifBlank { activity.getString(R.string.purchase_failed) }))
        }
    }

    /**
     * The guard turns the call into a no-op when the page has not defined miPurchase.
     * Concatenating obj inserts its JSON text as a literal argument.
     */
    private fun result(obj: JSONObject) =
        activity.js("window.miPurchase&&window.miPurchase(" + obj + ")")

    companion object {
        const val PRODUCT = "quareza"

        /** "P1M" -> 30, "P1W" -> 7, "P1Y" -> 365 (trial lengths only). */
        fun periodDays(p: String): Int {
            // Only the first number-unit pair counts, so "P1Y2M" gives 365. A string that does not
            // match gives 0.
            val m = Regex("P(\\d+)([DWMY])").find(p) ?: return 0
            val n = m.groupValues[1].toInt()
            return when (m.groupValues[2]) {
                "D" -> n; "W" -> n * 7; "M" -> n * 30; else -> n * 365
            }
        }
    }
}
