/*
 * Sends a quiz response to the offline contents handler under the current user's id, labelled with
 * the chapter.
 */
package com.obtera.master.screens.study

import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler

internal suspend fun recordQuizResponse(response: String, chapter: String) {
    // With no signed-in user the uid falls back to an empty string, and the response is still
    // recorded.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    OfflineContentsSpaceManagmentHandler.recordService(
        uid,
        "PROVIDED_QUIZZES",
        response,
        "Quiz: $chapter"
    )
}
