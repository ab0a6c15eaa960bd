/*
 * Tags stored in each record's serviceType field and matched exactly by getRecords; getAllRecords
 * queries all nine.
 */
package com.obtera.master.OffflineContentsSpaceManagement

object OfflineServiceTypes {
    const val QUIZZES = "PROVIDED_QUIZZES"
    const val NOTES = "PROVIDED_NOTES"
    const val PROOFREAD = "PROOFREAD_TEXT"
    const val FLASHCARDS = "PRODUCED_FLASHCARDS"
    const val SUMMARY = "DOCUMENT_SUMMARY"
    const val HOMEWORK = "SOLVED_HOMEWORK"
    const val SLIDES = "SLIDES_INTERPRETATION"
    const val PAPER_ANALYSIS = "PAPER_ANALYSIS"
    const val HISTORY = "AI_HISTORY"
}
