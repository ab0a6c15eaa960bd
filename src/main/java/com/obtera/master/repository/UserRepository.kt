/*
 * Saves, loads and updates user profiles in the Firestore users collection, with each document
 * keyed by the user's uid.
 */
package com.obtera.master.repository

import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User

class UserRepository {
    private val col = FirebaseService.firestore.collection("users")

    fun saveUser(user: User) {
        col.document(user.uid).set(user)
    }

    fun getUser(userId: String, onSuccess: (User) -> Unit, onFailure: (String) -> Unit) {
        // A missing document maps to a null object, which is reported through onFailure as not
        // found rather than passed on.
        col.document(userId).get()
            .addOnSuccessListener { snapshot ->
                snapshot.toObject(User::class.java)?.let { onSuccess(it) }
                    ?: onFailure("User not found.")
            }
            .addOnFailureListener { e -> onFailure(e.message ?: "Failed to load user.") }
    }

    fun updateUser(user: User, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        // Replaces the whole document, as saveUser does, but reports the outcome through the
        // callbacks.
        col.document(user.uid).set(user)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onFailure(e.message ?: "Update failed.") }
    }
}
