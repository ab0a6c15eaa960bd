/*
 * Saves one slides interpretation for the signed-in user through the offline contents handler,
 * tagged with its module and file names.
 */
package com.obtera.master.UniversitySlidesUploadsService

import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler

internal suspend fun recordSlidesInterpretation(response: String, moduleName: String, fileName: String) {
    // With no signed-in user this uses an empty uid instead of skipping the record.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    OfflineContentsSpaceManagmentHandler.recordService(
        uid, "SLIDES_INTERPRETATION", response, 
        "Interpretation for $moduleName", 
        mapOf("moduleName" to moduleName, "fileName" to fileName)
    )
}
