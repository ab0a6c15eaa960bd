/*
 * Holds one question-and-answer card, grouped by subject and topic, with a favorite flag.
 */
package com.obtera.master.model

data class Flashcard(
    val id: String = "",
    val question: String = "",
    val answer: String = "",
    val subject: String = "",
    val topic: String = "",
    val favorite: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
