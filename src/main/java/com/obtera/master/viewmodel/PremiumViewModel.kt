/*
 * Exposes the purchase helper's product list and purchase status as read-only StateFlows for the
 * UI, and turns a plan choice into a product ID before starting the purchase flow.
 */
package com.obtera.master.viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.android.billingclient.api.ProductDetails
import com.obtera.master.premiumtransactioncenter.PremiumTransactionCenter
import com.obtera.master.premiumtransactioncenter.PurchaseStatus
import kotlinx.coroutines.flow.StateFlow

class PremiumViewModel(application: Application) : AndroidViewModel(application) {
    
    private val transactionCenter = PremiumTransactionCenter(application)
    
    val productDetails: StateFlow<List<ProductDetails>> = transactionCenter.productDetails
    val purchaseStatus: StateFlow<PurchaseStatus> = transactionCenter.purchaseStatus
    
    fun buyPlan(activity: Activity, planType: String) {
        // Only the exact string "MONTHLY" picks the monthly product; any other value, including
        // "monthly", selects the yearly one.
        val productId = if (planType == "MONTHLY") "master_premium_monthly" else "master_premium_yearly"
        transactionCenter.launchPurchaseFlow(activity, productId)
    }
}
