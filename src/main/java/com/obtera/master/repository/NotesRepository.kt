/*
 * Keeps the signed-in user's notes in Firestore under users/{uid}/notes, keyed by each note's id.
 * Each method resolves the user id, sends one request and answers through onSuccess or onFailure.
 * Lists come from the whole subcollection or from equality filters on subject and topic.
 * updateNote and saveAiGeneratedNotes both delegate to addNote, so all three write the same way.
 */
package com.obtera.master.repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.Note

class NotesRepository {

    private val firestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseService.auth

    /**
     * Null when no user is signed in, which every public method treats as a failure.
     */
    private fun uid(): String? = auth.currentUser?.uid

    // ---------------------------
    // GET ALL NOTES
    // ---------------------------
    fun getNotes(
        onSuccess: (List<Note>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Without a user, onFailure fires immediately and Firestore is never contacted.
        val uid = uid() ?: return onFailure("User not logged in.")

        // No documents gives an empty list through onSuccess; each document is mapped onto Note by
        // field name.
        firestore.collection("users").document(uid)
            .collection("notes")
            .get()
            .addOnSuccessListener { result ->
                onSuccess(result.toObjects(Note::class.java))
            }
            .addOnFailureListener { e ->
                onFailure(e.message ?: "Failed to load notes.")
            }
    }

    // ---------------------------
    // ADD NOTE
    // ---------------------------
    fun addNote(
        note: Note,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")

        // set overwrites the whole document at note.id, so adding a note with an existing id
        // replaces that note, and an update of a missing id creates it.
        firestore.collection("users").document(uid)
            .collection("notes")
            .document(note.id)
            .set(note)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e ->
                onFailure(e.message ?: "Failed to save note.")
            }
    }

    // ---------------------------
    // UPDATE NOTE
    // ---------------------------
    fun updateNote(
        note: Note,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) = addNote(note, onSuccess, onFailure)

    // ---------------------------
    // DELETE NOTE
    // ---------------------------
    fun deleteNote(
        noteId: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")

        // Deleting an id with no document still ends in onSuccess.
        firestore.collection("users").document(uid)
            .collection("notes")
            .document(noteId)
            .delete()
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e ->
                onFailure(e.message ?: "Failed to delete note.")
            }
    }

    // ---------------------------
    // GET NOTES BY SUBJECT
    // ---------------------------
    fun getSubjectNotes(
        subject: String,
        onSuccess: (List<Note>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")

        // Matches the stored subject exactly, case included.
        firestore.collection("users").document(uid)
            .collection("notes")
            .whereEqualTo("subject", subject)
            .get()
            .addOnSuccessListener { result ->
                onSuccess(result.toObjects(Note::class.java))
            }
            .addOnFailureListener { e ->
                onFailure(e.message ?: "Failed to load notes.")
            }
    }

    // ---------------------------
    // GET NOTES BY TOPIC
    // ---------------------------
    fun getTopicNotes(
        subject: String,
        topic: String,
        onSuccess: (List<Note>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = uid() ?: return onFailure("User not logged in.")

        // Both fields must equal the arguments, so a topic is only found within its subject.
        firestore.collection("users").document(uid)
            .collection("notes")
            .whereEqualTo("subject", subject)
            .whereEqualTo("topic", topic)
            .get()
            .addOnSuccessListener { result ->
                onSuccess(result.toObjects(Note::class.java))
            }
            .addOnFailureListener { e ->
                onFailure(e.message ?: "Failed to load topic notes.")
            }
    }

    // ---------------------------
    // SAVE AI GENERATED NOTES
    // ---------------------------
    fun saveAiGeneratedNotes(
        note: Note,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) = addNote(note, onSuccess, onFailure)
}
