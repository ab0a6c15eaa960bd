/*
 * Loads the flashcard list into Compose-observable state. loadFlashcards replaces the whole list
 * on success, or sets errorMessage on failure, and clears isLoading in both cases. A successful
 * load does not reset errorMessage, so an earlier failure message stays.
 */
package com.obtera.master.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obtera.master.model.Flashcard
import com.obtera.master.repository.FlashcardRepository

class FlashcardViewModel : ViewModel() {
    private val repository = FlashcardRepository()

    var flashcards by mutableStateOf<List<Flashcard>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf("")
        private set

    fun loadFlashcards() {
        isLoading = true
        repository.getFlashcards({
            flashcards = it
            isLoading = false
        }, {
            errorMessage = it
            isLoading = false
        })
    }
}
