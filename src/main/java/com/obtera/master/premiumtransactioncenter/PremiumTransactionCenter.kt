package com.obtera.master.premiumtransactioncenter

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.obtera.master.repository.PremiumRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The plans come from Play Billing only; premium is granted only for a purchase the store reports
 * as completed. Where no store answers, the status says so and nothing is granted.
 */
class PremiumTransactionCenter(application: Application) : PurchasesUpdatedListener {
    private val productIds = listOf("master_premium_monthly", "master_premium_yearly")
    private val premiumRepository = PremiumRepository()

    private val _productDetails = MutableStateFlow<List<ProductDetails>>(emptyList())
    val productDetails: StateFlow<List<ProductDetails>> = _productDetails.asStateFlow()

    private val _purchaseStatus = MutableStateFlow<PurchaseStatus>(PurchaseStatus.Idle)
    val purchaseStatus: StateFlow<PurchaseStatus> = _purchaseStatus.asStateFlow()

    private val billingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    init {
        connect()
    }

    private fun connect() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingResponseCode.OK) queryProducts() else fail(result)
            }

            override fun onBillingServiceDisconnected() {
                _purchaseStatus.value = PurchaseStatus.Error("Disconnected from the store.")
            }
        })
    }

    private fun queryProducts() {
        val products = productIds.map { id ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingResponseCode.OK) _productDetails.value = details else fail(result)
        }
    }

    fun launchPurchaseFlow(activity: Activity, productId: String) {
        val details = _productDetails.value.find { it.productId == productId }
        if (details == null) {
            _purchaseStatus.value = PurchaseStatus.Error("This plan is not available from the store right now.")
            return
        }
        val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: ""
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .build()
        _purchaseStatus.value = PurchaseStatus.Processing
        val result = billingClient.launchBillingFlow(activity, params)
        if (result.responseCode != BillingResponseCode.OK) fail(result)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingResponseCode.OK -> purchases?.forEach { handlePurchase(it) }
            BillingResponseCode.USER_CANCELED -> _purchaseStatus.value = PurchaseStatus.Cancelled
            else -> fail(result)
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PENDING -> _purchaseStatus.value = PurchaseStatus.Pending
            Purchase.PurchaseState.PURCHASED -> {
                if (purchase.isAcknowledged) {
                    grantPremium(purchase)
                    return
                }
                // An unacknowledged purchase is refunded by the store, so premium follows the
                // acknowledgement.
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params) { ack ->
                    if (ack.responseCode == BillingResponseCode.OK) grantPremium(purchase) else fail(ack)
                }
            }
            else -> Unit
        }
    }

    private fun grantPremium(purchase: Purchase) {
        val yearly = "master_premium_yearly" in purchase.products
        val days = if (yearly) 365L else 30L
        premiumRepository.upgradeToPremium(
            subscriptionType = if (yearly) "YEARLY" else "MONTHLY",
            expiryDate = purchase.purchaseTime + days * 24 * 60 * 60 * 1000,
            onSuccess = { _purchaseStatus.value = PurchaseStatus.Success },
            onFailure = { _purchaseStatus.value = PurchaseStatus.Error(it) }
        )
    }

    private fun fail(result: BillingResult) {
        _purchaseStatus.value = PurchaseStatus.Error(result.debugMessage.ifEmpty { "The store did not answer (code ${result.responseCode})." })
    }
}
