/*
 * Writes a subscription to Firestore under its user id, so a later save for that user replaces the
 * earlier one.
 */
package com.obtera.master.repository

import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.Subscription

class SubscriptionRepository {
    private val col = FirebaseService.firestore.collection("subscriptions")

    fun save(subscription: Subscription) {
        col.document(subscription.userId).set(subscription)
    }
}
