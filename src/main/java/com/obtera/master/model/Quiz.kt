/*
 * Holds a quiz with its questions, completion flag and score; every field has a default value.
 */
package com.obtera.master.model

/**
 * The timestamp default is read from the clock each time an instance is built.
 */
data class Quiz(
    val id: String = "",
    val title: String = "",
    val subject: String = "",
    val topic: String = "",
    val questions: List<Question> = emptyList(),
    val completed: Boolean = false,
    val score: Int = 0,
    val timestamp: Long = System.currentTimeMillis()
)
