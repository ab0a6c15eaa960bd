/*
 * Fetches the quiz list through repository callbacks and publishes the list, loading flag and last
 * error as Compose state that only this class can set.
 */
package com.obtera.master.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obtera.master.model.Quiz
import com.obtera.master.repository.QuizRepository

class QuizViewModel : ViewModel() {
    private val repository = QuizRepository()
    
    var quizzes by mutableStateOf<List<Quiz>>(emptyList())
        private set
    
    var isLoading by mutableStateOf<Boolean>(false)
        private set
    
    var errorMessage by mutableStateOf<String>("")
        private set

    fun loadQuizzes() {
        isLoading = true
        // On failure quizzes keeps its previous list, and because errorMessage is never reset, an
        // old error stays set after a later successful load.
        repository.getQuizzes(
            onSuccess = {
                quizzes = it
                isLoading = false
            },
            onFailure = {
                errorMessage = it
                isLoading = false
            }
        )
    }
}
