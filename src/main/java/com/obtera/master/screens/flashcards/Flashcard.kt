/*
 * Plain data pair of front and back text for one flashcard.
 */
package com.obtera.master.screens.flashcards

data class Flashcard(
    val front: String,
    val back: String
)
