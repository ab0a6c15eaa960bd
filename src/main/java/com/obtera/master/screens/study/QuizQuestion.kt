/*
 * Holds one quiz question with its options, correct answer number and explanation.
 */
package com.obtera.master.screens.study

data class QuizQuestion(
    val question: String,
    val options: List<String>,
    val correctAnswer: Int,
    val explanation: String
)
