/*
 * Purchase states, each a singleton object except Error, which carries a message for display.
 */
package com.obtera.master.premiumtransactioncenter

sealed class PurchaseStatus {
    object Idle : PurchaseStatus()
    object Processing : PurchaseStatus()
    object Success : PurchaseStatus()
    object Pending : PurchaseStatus()
    data class Error(val message: String) : PurchaseStatus()
    object Cancelled : PurchaseStatus()
}
