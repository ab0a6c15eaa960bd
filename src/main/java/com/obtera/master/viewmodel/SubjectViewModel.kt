/*
 * Fetches the subjects for one grade through repository callbacks and publishes the list, loading
 * flag and last error as Compose state that only this class can set.
 */
package com.obtera.master.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obtera.master.model.Subject
import com.obtera.master.repository.SubjectRepository

class SubjectViewModel : ViewModel() {
    private val repository = SubjectRepository()

    var subjects by mutableStateOf<List<Subject>>(emptyList())
        private set
    
    var isLoading by mutableStateOf<Boolean>(false)
        private set
    
    var errorMessage by mutableStateOf<String>("")
        private set

    fun loadSubjects(grade: String) {
        isLoading = true
        // Each call replaces subjects with the list for the given grade on success; on failure the
        // previous grade's list stays, and errorMessage is never reset by a later success.
        repository.getSubjects(
            grade = grade,
            onSuccess = {
                subjects = it
                isLoading = false
            },
            onFailure = {
                errorMessage = it
                isLoading = false
            }
        )
    }
}
