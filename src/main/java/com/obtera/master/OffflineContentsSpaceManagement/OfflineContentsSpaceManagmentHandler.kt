/*
 * Saves and reads a user's generated content as Firestore documents under
 * users/{uid}/offline_contents, each tagged with a service type string. recordService writes one
 * document, and getRecords queries one type. getAllRecords merges every type newest first. When
 * userId is blank, both calls use the signed-in user's uid. Errors are logged rather than thrown
 * and become an empty list or a fallback id.
 */
package com.obtera.master.OffflineContentsSpaceManagement

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Query
import com.obtera.master.firebase.FirebaseService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.tasks.await

object OfflineContentsSpaceManagmentHandler {

    /**
     * Returns the stored document id. If the content or user is blank, or the write fails, it
     * returns recordId unchanged, or an empty string if none was given.
     */
    suspend fun recordService(
        userId: String,
        serviceType: String,
        content: String,
        caption: String,
        extraData: Map<String, Any> = emptyMap(),
        recordId: String? = null
    ): String {
        // If nobody is signed in, this stays blank and the check below returns before any
        // Firestore call.
        val effectiveUserId = userId.ifBlank { FirebaseAuth.getInstance().currentUser?.uid ?: "" }
        if (content.isBlank() || effectiveUserId.isBlank()) {
            Log.e("OfflineManager", "FATAL SYNC ERROR: Blank content or No UserID found. UID: $effectiveUserId")
            return recordId ?: ""
        }

        // Epoch millis are kept raw for sorting. They are also formatted in the device locale as
        // day, short month, year and 24-hour time for display.
        val timestamp = System.currentTimeMillis()
        val date = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(timestamp))
        
        val data = mapOf(
            "serviceType" to serviceType,
            "content" to content,
            "caption" to caption,
            "date" to date,
            "timestamp" to timestamp,
            "extraData" to extraData
        )

        return try {
            val collection = FirebaseService.firestore.collection("users").document(effectiveUserId).collection("offline_contents")
            
            // With an id, set replaces the whole document at that id or creates it there. Without
            // one, add generates a new id.
            if (!recordId.isNullOrBlank()) {
                collection.document(recordId).set(data).await()
                Log.d("OfflineManager", "ONE-UNIT SYNC UPDATE for $serviceType (ID: $recordId)")
                recordId
            } else {
                val docRef = collection.add(data).await()
                Log.d("OfflineManager", "ONE-UNIT SYNC SUCCESS for $serviceType (ID: ${docRef.id})")
                docRef.id
            }
        } catch (e: Exception) {
            Log.e("OfflineManager", "ONE-UNIT SYNC FAILED for $serviceType", e)
            recordId ?: ""
        }
    }

    /** Every type's records, newest first: getRecords reads one type at a time. */
    suspend fun getAllRecords(userId: String): List<OfflineRecord> =
        with(OfflineServiceTypes) {
            // Each type costs a separate query, so this makes nine reads. A type whose query fails
            // adds nothing, and types missing from this list are never fetched.
            listOf(QUIZZES, NOTES, PROOFREAD, FLASHCARDS, SUMMARY, HOMEWORK, SLIDES, PAPER_ANALYSIS, HISTORY)
        }.flatMap { getRecords(userId, it) }.sortedByDescending { it.timestamp }

    /**
     * Returns an empty list when there is no user or the query fails.
     */
    suspend fun getRecords(userId: String, serviceType: String): List<OfflineRecord> {
        val effectiveUserId = userId.ifBlank { FirebaseAuth.getInstance().currentUser?.uid ?: "" }
        if (effectiveUserId.isBlank()) return emptyList()

        return try {
            val query = FirebaseService.firestore.collection("users").document(effectiveUserId)
                .collection("offline_contents")
                .whereEqualTo("serviceType", serviceType)
            
            val snapshot = try {
                // Try to get the records sorted by timestamp first
                query.orderBy("timestamp", Query.Direction.DESCENDING).get().await()
            } catch (e: Exception) {
                // Fall back to the unsorted query if the sorted one fails
                query.get().await()
            }

            // Missing fields become empty strings or 0. A non-map extraData becomes an empty map.
            // A record without a timestamp sorts last.
            val records = snapshot.documents.map { doc ->
                OfflineRecord(
                    id = doc.id,
                    serviceType = doc.getString("serviceType") ?: "",
                    caption = doc.getString("caption") ?: "",
                    date = doc.getString("date") ?: "",
                    timestamp = doc.getLong("timestamp") ?: 0L,
                    content = doc.getString("content") ?: "",
                    extraData = doc.get("extraData") as? Map<String, Any> ?: emptyMap()
                )
            }
            Log.d("OfflineManager", "ONE-UNIT FETCH SUCCESS: Found ${records.size} for $serviceType")
            // Sorting again here keeps the unsorted fallback result newest first too.
            records.sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            Log.e("OfflineManager", "ONE-UNIT FETCH FAILED for $serviceType", e)
            emptyList()
        }
    }
}
