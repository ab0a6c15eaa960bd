/*
 * Writes an ATP into the atps collection under its own id, replacing any earlier document.
 */
package com.obtera.master.repository

import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.ATP

class ATPRepository {
    private val atps = FirebaseService.firestore.collection("atps")

    fun uploadATP(atp: ATP) {
        atps.document(atp.id).set(atp)
    }
}
