/*
 * Stores and reads each signed-in user's AI data in Firestore under users/{uid}: saved
 * conversations, a daily question counter kept on the user document, generated exams and
 * flashcards. Every method first resolves the current uid and, if nobody is signed in, reports
 * "User not logged in." through onFailure without touching Firestore. Results arrive
 * asynchronously through the onSuccess/onFailure callbacks rather than as return values. Each
 * failure passes on the error's message, or a fixed fallback text when that message is null.
 * Reading and writing the counter are separate calls, so callers must read, change and write it
 * back themselves, and no code here resets it.
 */
package com.obtera.master.repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obtera.master.firebase.FirebaseService
import java.util.UUID

class AiRepository {

    /**
     * Data goes to the default Firestore instance, while the signed-in user comes from the shared
     * auth object.
     */
    private val firestore: FirebaseFirestore =
        FirebaseFirestore.getInstance()

    private val auth: FirebaseAuth =
        FirebaseService.auth

    /**
     * Null when no user is signed in, which is the case every public method checks before building
     * a path.
     */
    private fun uid(): String? =
        auth.currentUser?.uid

    // ----------------------------------------------------
    // SAVE AI CONVERSATION
    // ----------------------------------------------------

    fun saveConversation(
        question: String,
        answer: String,
        subject: String,
        topic: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {

        val userId = uid()

        if (userId == null) {

            onFailure("User not logged in.")

            return
        }

        // The same UUID becomes both the document id and the stored "id" field, so the id can
        // still be read from the history data.
        val responseId = UUID.randomUUID().toString()

        // The timestamp is the device clock in epoch milliseconds, and getConversationHistory
        // orders by it.
        val conversation = hashMapOf(
            "id" to responseId,
            "question" to question,
            "answer" to answer,
            "subject" to subject,
            "topic" to topic,
            "timestamp" to System.currentTimeMillis()
        )

        firestore.collection("users")
            .document(userId)
            .collection("ai_history")
            .document(responseId)
            .set(conversation)
            .addOnSuccessListener {
                onSuccess()
            }
            .addOnFailureListener { error ->

                onFailure(
                    error.message ?: "Failed to save conversation."
                )
            }
    }

    // ----------------------------------------------------
    // LOAD AI CONVERSATION HISTORY
    // ----------------------------------------------------

    fun getConversationHistory(
        onSuccess: (List<HashMap<String, Any>>) -> Unit,
        onFailure: (String) -> Unit
    ) {

        val userId = uid()

        if (userId == null) {

            onFailure("User not logged in.")

            return
        }

        // Ascending order returns the oldest first, and Firestore leaves out documents that lack a
        // timestamp field when ordering by it.
        firestore.collection("users")
            .document(userId)
            .collection("ai_history")
            .orderBy("timestamp")
            .get()
            .addOnSuccessListener { snapshot ->

                val messages = mutableListOf<HashMap<String, Any>>()

                for (doc in snapshot.documents) {

                    // An empty map is used when a document has no data, so every document in the
                    // snapshot still adds one entry.
                    val data =
                        doc.data ?: emptyMap<String, Any>()

                    // Copies into a HashMap to match the callback's declared element type.
                    messages.add(
                        HashMap(data)
                    )
                }

                onSuccess(messages)
            }
            .addOnFailureListener { error ->

                onFailure(
                    error.message ?: "Failed to load AI history."
                )
            }
    }

    // ----------------------------------------------------
    // CLEAR AI CONVERSATION HISTORY
    // ----------------------------------------------------

    fun clearConversationHistory(
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {

        val userId = uid()

        if (userId == null) {

            onFailure("User not logged in.")

            return
        }

        // The whole subcollection is read first, because deletion happens one document reference
        // at a time.
        firestore.collection("users")
            .document(userId)
            .collection("ai_history")
            .get()
            .addOnSuccessListener { snapshot ->

                val batch = firestore.batch()

                for (doc in snapshot.documents) {

                    batch.delete(doc.reference)
                }

                // The two failure paths use different fallback texts, so a commit failure reads
                // differently from a read failure.
                batch.commit()
                    .addOnSuccessListener {

                        onSuccess()
                    }
                    .addOnFailureListener { error ->

                        onFailure(
                            error.message
                                ?: "Failed to clear history."
                        )
                    }
            }
            .addOnFailureListener { error ->

                onFailure(
                    error.message ?: "Failed to load history."
                )
            }
    }

    // ----------------------------------------------------
    // GET DAILY AI USAGE
    // ----------------------------------------------------

    fun getDailyQuestionCount(
        onSuccess: (Int) -> Unit,
        onFailure: (String) -> Unit
    ) {

        val userId = uid()

        if (userId == null) {

            onFailure("User not logged in.")

            return
        }

        firestore.collection("users")
            .document(userId)
            .get()
            .addOnSuccessListener { snapshot ->

                val count =
                    snapshot.getLong("dailyAiQuestions") ?: 0L

                onSuccess(count.toInt())
            }
            .addOnFailureListener { error ->

                onFailure(
                    error.message
                        ?: "Failed to load AI usage."
                )
            }
    }

    // ----------------------------------------------------
    // UPDATE DAILY AI USAGE
    // ----------------------------------------------------

    fun updateDailyQuestionCount(
        count: Int,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {

        val userId = uid()

        if (userId == null) {

            onFailure("User not logged in.")

            return
        }

        // Unlike set, update fails when the user document does not exist, and that failure reaches
        // onFailure.
        firestore.collection("users")
            .document(userId)
            .update(
                "dailyAiQuestions", count
            )
            .addOnSuccessListener {
                onSuccess()
            }
            .addOnFailureListener { error ->

                onFailure(
                    error.message
                        ?: "Failed to update usage."
                )
            }
    }

    // ----------------------------------------------------
    // SAVE AI GENERATED EXAM
    // ----------------------------------------------------

    fun saveGeneratedExam(
        examData: HashMap<String, Any>,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {

        val userId = uid()

        if (userId == null) {

            onFailure("User not logged in.")

            return
        }

        // This random id names the document only and is not copied into examData.
        val examId = UUID.randomUUID().toString()

        firestore.collection("users")
            .document(userId)
            .collection("generated_exams")
            .document(examId)
            .set(examData)
            .addOnSuccessListener {

                onSuccess()
            }
            .addOnFailureListener { error ->

                onFailure(
                    error.message
                        ?: "Failed to save exam."
                )
            }
    }

    // ----------------------------------------------------
    // SAVE AI FLASHCARDS
    // ----------------------------------------------------

    fun saveGeneratedFlashcards(
        flashcards: List<HashMap<String, Any>>,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {

        val userId = uid()

        if (userId == null) {

            onFailure("User not logged in.")

            return
        }

        // The batch writes all cards or none, and an empty list commits an empty batch and reports
        // success.
        val batch = firestore.batch()

        for (card in flashcards) {

            // Each card gets its own random document id, so saving the same list twice stores
            // duplicates.
            val cardId =
                UUID.randomUUID().toString()

            val ref = firestore.collection("users")
                .document(userId)
                .collection("ai_flashcards")
                .document(cardId)

            batch.set(ref, card)
        }

        batch.commit()
            .addOnSuccessListener {

                onSuccess()
            }
            .addOnFailureListener { error ->

                onFailure(
                    error.message
                        ?: "Failed to save flashcards."
                )
            }
    }
}
