/*
 * Holds the subject list for the home screen as Compose-observable state. loadSubjects passes the
 * grade to the repository and replaces the list on success, or sets errorMessage on failure.
 * isLoading is cleared in both cases. errorMessage is not reset before a new load.
 */
package com.obtera.master.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obtera.master.model.Subject
import com.obtera.master.repository.SubjectRepository

class HomeViewModel : ViewModel() {
    private val repository = SubjectRepository()

    var subjects by mutableStateOf<List<Subject>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf("")
        private set

    fun loadSubjects(grade: String) {
        isLoading = true
        repository.getSubjects(grade, {
            subjects = it
            isLoading = false
        }, {
            errorMessage = it
            isLoading = false
        })
    }
}
