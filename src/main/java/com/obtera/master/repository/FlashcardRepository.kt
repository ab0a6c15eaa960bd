/*
 * Reads and writes the signed-in user's flashcards in Firestore under users/{uid}/flashcards, with
 * each card's id as its document key. Every public method first resolves the current user id, then
 * issues one Firestore request and reports through the caller's onSuccess or onFailure callback.
 * Reads either return the whole subcollection or filter it by subject, topic or favorite. Single
 * cards are written with set, while a list is written in one batch. updateFlashcard is the same
 * call as saveFlashcard.
 */
package com.obtera.master.repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.Flashcard

class FlashcardRepository {

    private val firestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseService.auth

    /**
     * Null when nobody is signed in; each public method checks this before building any path.
     */
    private fun uid(): String? = auth.currentUser?.uid

    // ---------------------------
    // GET ALL FLASHCARDS
    // ---------------------------
    fun getFlashcards(
        onSuccess: (List<Flashcard>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // With no user, onFailure runs at once on the caller's thread and no request is sent;
        // `return onFailure(...)` compiles because both return Unit.
        val uid = uid() ?: return onFailure("User not logged in.")

        // An empty subcollection reaches onSuccess as an empty list, not as a failure; each
        // document is mapped onto Flashcard by field name.
        firestore.collection("users").document(uid)
            .collection("flashcards")
            .get()
            .addOnSuccessListener { result ->
                onSuccess(result.toObjects(Flashcard::class.java))
            }
            .addOnFailureListener {
                // The exception's own message is passed on, or this fixed text when it has none.
                onFailure(it.message ?: "Failed to load flashcards.")
            }
    }

    // ---------------------------
    // SAVE FLASHCARD
    // ---------------------------
    fun saveFlashcard(
        flashcard: Flashcard,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")

        // set replaces the whole stored document, so saving a card whose id is already in use
        // overwrites the earlier card, and updating a missing id creates it.
        firestore.collection("users").document(uid)
            .collection("flashcards")
            .document(flashcard.id)
            .set(flashcard)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener {
                onFailure(it.message ?: "Failed to save flashcard.")
            }
    }

    // ---------------------------
    // UPDATE FLASHCARD
    // ---------------------------
    fun updateFlashcard(
        flashcard: Flashcard,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) = saveFlashcard(flashcard, onSuccess, onFailure)

    // ---------------------------
    // DELETE FLASHCARD
    // ---------------------------
    fun deleteFlashcard(
        flashcardId: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")

        // Firestore reports success even when no document has this id, so onSuccess does not prove
        // a card existed.
        firestore.collection("users").document(uid)
            .collection("flashcards")
            .document(flashcardId)
            .delete()
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener {
                onFailure(it.message ?: "Failed to delete flashcard.")
            }
    }

    // ---------------------------
    // GET SUBJECT FLASHCARDS
    // ---------------------------
    fun getSubjectFlashcards(
        subject: String,
        onSuccess: (List<Flashcard>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")

        // Exact string match on the stored subject field; differences in case or spacing give no
        // match.
        firestore.collection("users").document(uid)
            .collection("flashcards")
            .whereEqualTo("subject", subject)
            .get()
            .addOnSuccessListener { result ->
                onSuccess(result.toObjects(Flashcard::class.java))
            }
            .addOnFailureListener {
                onFailure(it.message ?: "Failed to load flashcards.")
            }
    }

    // ---------------------------
    // GET TOPIC FLASHCARDS
    // ---------------------------
    fun getTopicFlashcards(
        subject: String,
        topic: String,
        onSuccess: (List<Flashcard>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")

        // Both conditions must hold, so a topic name used in two subjects returns only the given
        // subject's cards.
        firestore.collection("users").document(uid)
            .collection("flashcards")
            .whereEqualTo("subject", subject)
            .whereEqualTo("topic", topic)
            .get()
            .addOnSuccessListener { result ->
                onSuccess(result.toObjects(Flashcard::class.java))
            }
            .addOnFailureListener {
                onFailure(it.message ?: "Failed to load topic flashcards.")
            }
    }

    // ---------------------------
    // GET FAVORITE FLASHCARDS
    // ---------------------------
    fun getFavoriteFlashcards(
        onSuccess: (List<Flashcard>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")

        // Only documents whose favorite field is boolean true match; cards lacking the field are
        // left out.
        firestore.collection("users").document(uid)
            .collection("flashcards")
            .whereEqualTo("favorite", true)
            .get()
            .addOnSuccessListener { result ->
                onSuccess(result.toObjects(Flashcard::class.java))
            }
            .addOnFailureListener {
                onFailure(it.message ?: "Failed to load favorites.")
            }
    }

    // ---------------------------
    // SAVE AI FLASHCARDS
    // ---------------------------
    fun saveAiFlashcards(
        flashcards: List<Flashcard>,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // Gathering every write in one batch makes the commit apply all of them or none.
        val batch = firestore.batch()

        flashcards.forEach {
            // Two cards sharing an id address the same document.
            val ref = firestore.collection("users").document(uid)
                .collection("flashcards")
                .document(it.id)
            batch.set(ref, it)
        }

        // Nothing is written until commit, and its outcome fires the callbacks once for the whole
        // list.
        batch.commit()
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener {
                onFailure(it.message ?: "Failed to save AI flashcards.")
            }
    }
}
