/*
 * Describes one uploaded PDF for an academic year, grade and subject; defaults give an active,
 * empty record.
 */
package com.obtera.master.model

data class ATP(
    val id: String = "",
    val academicYear: Int = 2026,
    val grade: String = "",
    val subject: String = "",
    val pdfUrl: String = "",
    val uploadedBy: String = "",
    val uploadedDate: Long = 0L,
    val active: Boolean = true
)
