/*
 * Describes one exam paper by subject, grade, year, term and type, with URLs for its file and
 * memo.
 */
package com.obtera.master.model

data class Paper(
    val id: String = "",
    val title: String = "",
    val subject: String = "",
    val grade: String = "",
    val year: String = "",
    val term: String = "",
    val type: String = "",
    val fileUrl: String = "",
    val memoUrl: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
