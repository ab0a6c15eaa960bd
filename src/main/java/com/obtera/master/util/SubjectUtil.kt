/*
 * Turns subject and grade names into ids by trimming, lowercasing and keeping only letters and
 * digits, so "Grade 12" gives "grade12".
 */
package com.obtera.master.util

object SubjectUtil {
    fun getSubjectId(subject: String): String {
        return subject.trim().lowercase()
            .replace(" ", "")
            .filter { it.isLetterOrDigit() }
    }

    fun getGradeId(grade: String): String {
        return grade.trim().lowercase()
            .replace(" ", "")
            .filter { it.isLetterOrDigit() }
    }
}
