/*
 * Reads and writes subscription fields on the signed-in user's document in the Firestore "users"
 * collection, keyed by the auth uid. Each public method looks up the uid first. If nobody is
 * signed in, it reports "User not logged in." through onFailure and makes no Firestore request;
 * otherwise results arrive asynchronously through the callbacks. Upgrade and downgrade flip the
 * same feature flags in opposite directions, and the expiry that upgrade writes is what the expiry
 * check compares against the clock.
 */
package com.obtera.master.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.obtera.master.firebase.FirebaseService

class PremiumRepository {

    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseService.auth

    /**
     * Read on every call, so a sign-in or sign-out between calls is seen by the next request.
     */
    private fun uid() = auth.currentUser?.uid

    fun isPremium(onSuccess: (Boolean) -> Unit, onFailure: (String) -> Unit) {
        // A document that lacks the field, or does not exist, reads as false rather than failing.
        val uid = uid() ?: return onFailure("User not logged in.")
        firestore.collection("users").document(uid).get()
            .addOnSuccessListener { doc -> onSuccess(doc.getBoolean("premium") ?: false) }
            .addOnFailureListener { e -> onFailure(e.message ?: "Failed to load premium status.") }
    }

    fun upgradeToPremium(
        subscriptionType: String,
        expiryDate: Long,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")
        val updates = hashMapOf<String, Any>(
            "premium" to true,
            "subscriptionType" to subscriptionType,
            "subscriptionExpiry" to expiryDate,
            "adsEnabled" to false,
            "offlineMode" to true,
            "unlimitedAi" to true,
            "imageHomeworkSolver" to true,
            "pdfSummarizer" to true,
            "teacherVideos" to true,
            "voiceExplanations" to true,
            "cloudSync" to true
        )
        // update() writes only these keys and fails if the user document does not exist yet.
        firestore.collection("users").document(uid).update(updates)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onFailure(e.message ?: "Upgrade failed.") }
    }

    fun downgradeToFree(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // subscriptionType and subscriptionExpiry are not touched here, so they keep their last
        // values after a downgrade.
        val updates = hashMapOf<String, Any>(
            "premium" to false,
            "adsEnabled" to true,
            "offlineMode" to false,
            "unlimitedAi" to false,
            "imageHomeworkSolver" to false,
            "pdfSummarizer" to false,
            "teacherVideos" to false,
            "voiceExplanations" to false,
            "cloudSync" to false
        )
        firestore.collection("users").document(uid).update(updates)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onFailure(e.message ?: "Failed to downgrade.") }
    }

    fun rewardUser(extraQuestions: Int, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // The stored value is a usage count, so lowering it grants more questions: current 5 and
        // extraQuestions 3 stores 2. A missing field counts as 0.
        firestore.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                val current = doc.getLong("dailyAiQuestions") ?: 0L
                // Add extra questions by reducing usage count
                val newCount = current - extraQuestions
                firestore.collection("users").document(uid)
                    .update("dailyAiQuestions", newCount)
                    .addOnSuccessListener { onSuccess() }
                    .addOnFailureListener { it -> onFailure(it.message ?: "Reward failed.") }
            }
            .addOnFailureListener { it -> onFailure(it.message ?: "Failed.") }
    }

    fun hasSubscriptionExpired(onSuccess: (Boolean) -> Unit, onFailure: (String) -> Unit) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // expiryDate from upgradeToPremium must be in epoch milliseconds for this comparison to
        // mean anything. A missing field reads as 0, so the result is true, and an expiry equal to
        // the current time still counts as not expired.
        firestore.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                val expiry = doc.getLong("subscriptionExpiry") ?: 0L
                onSuccess(System.currentTimeMillis() > expiry)
            }
            .addOnFailureListener { e -> onFailure(e.message ?: "Failed.") }
    }
}
