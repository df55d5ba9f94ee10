/*
 * Connects to Google Play Billing as soon as the object is built and treats any failed setup or
 * lost connection as "not paid". That result is handed back to the owning activity on its UI
 * thread. The class is registered as the client's purchase listener.
 */
package mobi.rennovik.utils

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import mobi.rennovik.installer.InstallerActivity

class MyBillingImpl(private val activity: Activity) : PurchasesUpdatedListener {

    /**
     * The client is built with this object as its purchase listener, so purchase updates come to
     * onPurchasesUpdated.
     */
    private var billingClient = BillingClient.newBuilder(activity)
            .setListener(this).build()

    init {
        val state = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a non-OK setup result is reported; a successful setup does nothing more
                // here.
                if (billingResult.responseCode != BillingResponseCode.OK) reportUnpaid()
            }

            override fun onBillingServiceDisconnected() {
                // A dropped connection also counts as unpaid, even after an earlier successful
                // setup.
                reportUnpaid()
            }
        }
        // The connection starts inside the constructor, so either callback may run at any time
        // after construction.
        billingClient.startConnection(state)
    }

    /**
     * Billing could not answer: the activity records the unpaid state and keeps ads on.
     */
    private fun reportUnpaid() {
        // If the activity is not an InstallerActivity, the safe cast yields null and nothing is
        // shown.
        activity.runOnUiThread { (activity as? InstallerActivity)?.showAdOnFirstIAPCheckFailed() }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {

    }

}
