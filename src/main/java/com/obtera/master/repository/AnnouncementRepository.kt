package com.obtera.master.repository

import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.Announcement
import kotlinx.coroutines.tasks.await

class AnnouncementRepository {
    private val announcements = FirebaseService.firestore.collection("announcements")

    fun publish(announcement: Announcement) {
        // Document id is announcement.id, so set replaces any earlier announcement with that id.
        announcements.document(announcement.id).set(announcement)
    }

    /**
     * Inactive ones are left out; sorted here, newest first, so no composite index is needed.
     */
    suspend fun getActiveAnnouncements(): List<Announcement> =
        announcements.whereEqualTo("active", true).get().await()
            .toObjects(Announcement::class.java)
            .sortedByDescending { it.createdAt }
}
