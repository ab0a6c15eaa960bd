/*
 * Stores each signed-in user's quizzes as documents in a "quizzes" subcollection under their
 * Firestore "users" document, keyed by the quiz id. Every call looks up the uid first and fails
 * with "User not logged in." without a request when nobody is signed in. All writes go through
 * saveQuiz, so updating, saving results and saving AI quizzes share one full-overwrite path. Reads
 * map the matching documents to Quiz objects and give an empty list when nothing matches.
 */
package com.obtera.master.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.Quiz

class QuizRepository {

    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseService.auth

    private fun uid() = auth.currentUser?.uid

    // ─── Get All Quizzes ──────────────────────────────────────────────────────
    fun getQuizzes(onSuccess: (List<Quiz>) -> Unit, onFailure: (String) -> Unit) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // Fetches the whole subcollection in one request with no paging, ordered by Firestore's
        // default document-id order.
        firestore.collection("users").document(uid).collection("quizzes")
            .get()
            .addOnSuccessListener { snapshot ->
                onSuccess(snapshot.toObjects(Quiz::class.java))
            }
            .addOnFailureListener { onFailure(it.message ?: "Failed to load quizzes.") }
    }

    // ─── Save Quiz ────────────────────────────────────────────────────────────
    fun saveQuiz(
        quiz: Quiz,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // set() without merge replaces any existing document with the same id entirely, so fields
        // missing from the new object are dropped.
        firestore.collection("users").document(uid).collection("quizzes")
            .document(quiz.id)
            .set(quiz)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onFailure(it.message ?: "Failed to save quiz.") }
    }

    // ─── Update Quiz ─────────────────────────────────────────────────────────
    fun updateQuiz(
        quiz: Quiz,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Same full overwrite as saveQuiz; no partial field update is possible here.
        saveQuiz(quiz, onSuccess, onFailure)
    }

    // ─── Delete Quiz ──────────────────────────────────────────────────────────
    fun deleteQuiz(
        quizId: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // Deleting an id that has no document still completes successfully.
        firestore.collection("users").document(uid).collection("quizzes")
            .document(quizId)
            .delete()
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onFailure(it.message ?: "Failed to delete quiz.") }
    }

    // ─── Get Quizzes by Subject ───────────────────────────────────────────────
    fun getSubjectQuizzes(
        subject: String,
        onSuccess: (List<Quiz>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // Exact, case-sensitive match on the stored subject string.
        firestore.collection("users").document(uid).collection("quizzes")
            .whereEqualTo("subject", subject)
            .get()
            .addOnSuccessListener { snapshot ->
                onSuccess(snapshot.toObjects(Quiz::class.java))
            }
            .addOnFailureListener { onFailure(it.message ?: "Failed to load quizzes.") }
    }

    // ─── Get Quizzes by Topic ─────────────────────────────────────────────────
    fun getTopicQuizzes(
        subject: String,
        topic: String,
        onSuccess: (List<Quiz>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // Both equalities must hold: subject "Math" with topic "Algebra" returns only quizzes
        // stored with exactly those two values.
        firestore.collection("users").document(uid).collection("quizzes")
            .whereEqualTo("subject", subject)
            .whereEqualTo("topic", topic)
            .get()
            .addOnSuccessListener { snapshot ->
                onSuccess(snapshot.toObjects(Quiz::class.java))
            }
            .addOnFailureListener { onFailure(it.message ?: "Failed to load topic quizzes.") }
    }

    // ─── Save Quiz Result ─────────────────────────────────────────────────────
    fun saveQuizResult(
        quiz: Quiz,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Results are saved by rewriting the whole quiz document, so the quiz passed in must
        // already contain its results.
        saveQuiz(quiz, onSuccess, onFailure)
    }

    // ─── Get Completed Quizzes ────────────────────────────────────────────────
    fun getCompletedQuizzes(
        onSuccess: (List<Quiz>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")
        // Only documents whose completed field is the boolean true match; missing or false values
        // are left out.
        firestore.collection("users").document(uid).collection("quizzes")
            .whereEqualTo("completed", true)
            .get()
            .addOnSuccessListener { snapshot ->
                onSuccess(snapshot.toObjects(Quiz::class.java))
            }
            .addOnFailureListener { onFailure(it.message ?: "Failed to load completed quizzes.") }
    }

    // ─── Save AI Generated Quiz ───────────────────────────────────────────────
    fun saveAiQuiz(
        quiz: Quiz,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Stored at the same path as other quizzes, so AI quizzes also appear in getQuizzes and in
        // the subject and topic queries.
        saveQuiz(quiz, onSuccess, onFailure)
    }
}
