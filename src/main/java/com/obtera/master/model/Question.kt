/*
 * Holds a question with answer options, the correct answer and an explanation.
 */
package com.obtera.master.model

data class Question(
    val id: String = "",
    val question: String = "",
    val options: List<String> = listOf(),
    val correctAnswer: String = "",
    val explanation: String = ""
)
