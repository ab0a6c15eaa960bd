/*
 * Plain holder for a question, options, correctIndex and explanation.
 */
package com.obtera.master.screens.offline

data class QuizData(
    val question: String,
    val options: List<String>,
    val correctIndex: Int,
    val explanation: String
)
