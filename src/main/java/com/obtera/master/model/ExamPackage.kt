/*
 * Groups one exam's question paper, memorandum and marking guideline links under year, grade,
 * subject, term and type. Every field has a default, so building it with no arguments gives an
 * active, empty record.
 */
package com.obtera.master.model

data class ExamPackage(
    val id: String = "",
    val academicYear: Int = 2026,
    val grade: String = "",
    val subject: String = "",
    val term: String = "",
    val examType: String = "",
    val examName: String = "",
    val questionPaperUrl: String = "",
    val memorandumUrl: String = "",
    val markingGuidelineUrl: String = "",
    val uploadedBy: String = "",
    val uploadedDate: Long = 0L,
    val active: Boolean = true
)
