package com.obtera.master.repository

import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.Announcement

class AnnouncementRepository {
    private val announcements = FirebaseService.firestore.collection("announcements")

    fun publish(announcement: Announcement) {
        // Document id is announcement.id, so set replaces any earlier announcement with that id.
        announcements.document(announcement.id).set(announcement)
    }
}
