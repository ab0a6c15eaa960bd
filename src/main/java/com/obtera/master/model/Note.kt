/*
 * Holds one titled text note, filed under a subject and topic.
 */
package com.obtera.master.model

data class Note(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val subject: String = "",
    val topic: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
