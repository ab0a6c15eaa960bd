/*
 * Fetches subject, module, chapter and topic lists from Firestore, and writes or deletes subject
 * documents. Every method is asynchronous and reports its result through the success or failure
 * callback once the Firestore task completes. Chapters and topics sit in subcollections nested
 * under a subject document, so reading them needs a subject id, and for topics a chapter id too.
 * On failure the exception message is passed on, or a fixed fallback text when that message is
 * null.
 */
package com.obtera.master.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.obtera.master.model.Subject
import com.obtera.master.model.Topic

/**
 * Reads and writes subject, chapter and topic data in Firestore.
 */
class SubjectRepository {

    /**
     * The default Firestore instance is obtained once, and every query below shares it.
     */
    private val firestore = FirebaseFirestore.getInstance()

    fun getSubjects(
        grade: String,
        onSuccess: (List<Subject>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // The grade must match exactly; when no document matches, onSuccess gets an empty list,
        // not a failure.
        firestore.collection("subjects")
            .whereEqualTo("grade", grade)
            .get()
            .addOnSuccessListener { snapshot -> onSuccess(snapshot.toObjects(Subject::class.java)) }
            .addOnFailureListener { e -> onFailure(e.message ?: "Failed to load subjects.") }
    }

    fun getUniversityModules(
        faculty: String,
        onSuccess: (List<Subject>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        firestore.collection("universityModules")
            .whereEqualTo("faculty", faculty)
            .get()
            .addOnSuccessListener { snapshot -> onSuccess(snapshot.toObjects(Subject::class.java)) }
            .addOnFailureListener { e -> onFailure(e.message ?: "Failed to load modules.") }
    }

    fun getChapters(
        subjectId: String,
        onSuccess: (List<String>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        firestore.collection("subjects").document(subjectId)
            .collection("chapters")
            .get()
            .addOnSuccessListener { snapshot ->
                val chapters = snapshot.documents.map { it.getString("title") ?: "" }
                onSuccess(chapters)
            }
            .addOnFailureListener { e -> onFailure(e.message ?: "Failed to load chapters.") }
    }

    fun getTopics(
        subjectId: String,
        chapterId: String,
        onSuccess: (List<Topic>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Reads the path subjects/{subjectId}/chapters/{chapterId}/topics.
        firestore.collection("subjects").document(subjectId)
            .collection("chapters").document(chapterId)
            .collection("topics")
            .get()
            .addOnSuccessListener { snapshot -> onSuccess(snapshot.toObjects(Topic::class.java)) }
            .addOnFailureListener { e -> onFailure(e.message ?: "Failed to load topics.") }
    }

    fun searchSubjects(
        keyword: String,
        onSuccess: (List<Subject>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Firestore has no substring query, so every subject document is downloaded and filtered
        // on the device. For example, the keyword "bio" matches the name "Biology", and an empty
        // keyword matches all subjects.
        firestore.collection("subjects")
            .get()
            .addOnSuccessListener { snapshot ->
                val matched = snapshot.toObjects(Subject::class.java)
                    .filter { it.name.contains(keyword, ignoreCase = true) }
                onSuccess(matched)
            }
            .addOnFailureListener { e -> onFailure(e.message ?: "Search failed.") }
    }

    fun uploadSubject(
        subject: Subject,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // set replaces the whole document whose id is subject.id, creating it if absent, so
        // uploading the same id twice overwrites it and adds no second copy.
        firestore.collection("subjects").document(subject.id)
            .set(subject)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onFailure(e.message ?: "Upload failed.") }
    }

    fun deleteSubject(
        subjectId: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Only the subject document is removed; Firestore does not delete its chapters and topics
        // subcollections along with it.
        firestore.collection("subjects").document(subjectId)
            .delete()
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onFailure(e.message ?: "Delete failed.") }
    }
}
