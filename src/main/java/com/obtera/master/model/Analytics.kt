/*
 * Holds one user's study counters keyed by uid, all starting at zero, with study time as
 * fractional hours.
 */
package com.obtera.master.model

data class Analytics(
    val uid: String = "",
    val quizzesCompleted: Int = 0,
    val flashcardsStudied: Int = 0,
    val aiQuestionsAsked: Int = 0,
    val notesGenerated: Int = 0,
    val studyHours: Double = 0.0,
    val dailyStreak: Int = 0
)
