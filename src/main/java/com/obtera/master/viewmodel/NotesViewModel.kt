/*
 * Loads notes into Compose-observable state. Each loadNotes call replaces the whole list on
 * success or records the failure text in errorMessage. isLoading is cleared either way, and
 * errorMessage is not reset before loading again.
 */
package com.obtera.master.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obtera.master.model.Note
import com.obtera.master.repository.NotesRepository

class NotesViewModel : ViewModel() {
    private val repository = NotesRepository()

    var notes by mutableStateOf<List<Note>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf("")
        private set

    fun loadNotes() {
        isLoading = true
        repository.getNotes({
            notes = it
            isLoading = false
        }, {
            errorMessage = it
            isLoading = false
        })
    }
}
