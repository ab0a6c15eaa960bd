/*
 * Loads papers from the shared top-level papers collection, matching both subject and grade
 * exactly. It needs no signed-in user.
 */
package com.obtera.master.repository

import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.Paper

class PaperRepository {

    private val firestore = FirebaseService.firestore

    fun getPreviousPapers(
        subject: String,
        grade: String,
        onSuccess: (List<Paper>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // No match yields an empty list through onSuccess, not a failure.
        firestore.collection("papers")
            .whereEqualTo("subject", subject)
            .whereEqualTo("grade", grade)
            .get()
            .addOnSuccessListener { result ->
                val papers = result.toObjects(Paper::class.java)
                onSuccess(papers)
            }
            .addOnFailureListener { e ->
                onFailure(e.message ?: "Failed to load papers.")
            }
    }
}
