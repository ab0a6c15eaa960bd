/*
 * Without arguments, describes an inactive FREE plan whose expiryDate is zero.
 */
package com.obtera.master.model

data class Subscription(
    val userId: String = "",
    val plan: String = "FREE",
    val isActive: Boolean = false,
    val expiryDate: Long = 0L
)
