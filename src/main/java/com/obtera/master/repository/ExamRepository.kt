/*
 * Writes an exam package into examPackages keyed by its id, ignoring the returned write task.
 */
package com.obtera.master.repository

import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.ExamPackage

class ExamRepository {
    private val exams = FirebaseService.firestore.collection("examPackages")

    fun uploadExam(exam: ExamPackage) {
        exams.document(exam.id).set(exam)
    }
}
