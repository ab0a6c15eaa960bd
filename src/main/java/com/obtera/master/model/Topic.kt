/*
 * Holds topic text with video and PDF URLs; timestamp defaults to creation time.
 */
package com.obtera.master.model

data class Topic(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val videoUrl: String = "",
    val pdfUrl: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
