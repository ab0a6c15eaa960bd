/*
 * Keeps the user profile as Compose state. loadProfile attaches one live Firestore listener whose
 * snapshots update currentUser and the global premium flag. updateProfile writes through the
 * repository and changes local state only on success. reset and onCleared detach the listener.
 * Both paths share the loading and error values.
 */
package com.obtera.master.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.repository.UserRepository
import com.obtera.master.util.AppState

class ProfileViewModel : ViewModel() {
    private val repository = UserRepository()

    var currentUser by mutableStateOf<User?>(null)
        private set
    
    var isLoading by mutableStateOf<Boolean>(false)
        private set
    
    var errorMessage by mutableStateOf<String>("")
        private set

    var selectedStudySubject by mutableStateOf("")
    var selectedStudyChapter by mutableStateOf("")

    private var profileListener: ListenerRegistration? = null

    fun loadProfile(userId: String, onSuccess: () -> Unit = {}) {
        isLoading = true
        // Removing the previous registration first means a repeated loadProfile call, even for
        // another userId, leaves a single listener feeding currentUser.
        profileListener?.remove()
        // Local to this call, so onSuccess runs once, on the first snapshot; later snapshots only
        // refresh currentUser.
        var hasTriggeredSuccess = false
        
        profileListener = FirebaseService.firestore
            .collection("users").document(userId)
            .addSnapshotListener { snapshot, error ->
                isLoading = false
                // An error leaves currentUser and AppState.isPremium unchanged and skips
                // onSuccess, so a caller waiting on the first callback hears nothing if that first
                // snapshot fails.
                if (error != null) {
                    errorMessage = error.message ?: "Failed to listen for profile changes"
                    return@addSnapshotListener
                }
                
                if (snapshot != null && snapshot.exists()) {
                    // toObject returns a nullable value; a null result sets currentUser to null
                    // and isPremium to false, yet onSuccess still fires.
                    val user = snapshot.toObject(User::class.java)
                    currentUser = user
                    // Ads and gates read the plan through AppState.hasFullAccess().
                    AppState.isPremium = user?.premium == true
                    if (!hasTriggeredSuccess) {
                        hasTriggeredSuccess = true
                        onSuccess()
                    }
                } else {
                    // currentUser keeps its previous value here; only errorMessage changes. The
                    // caller still hears back once, so the splash can send the user to welcome.
                    errorMessage = "User not found"
                    if (!hasTriggeredSuccess) { hasTriggeredSuccess = true; onSuccess() }
                }
            }
    }

    fun updateProfile(user: User, onSuccess: () -> Unit = {}) {
        isLoading = true
        
        // Defensively ensure UID is set
        val finalUid = if (user.uid.isEmpty()) FirebaseAuth.getInstance().currentUser?.uid ?: "" else user.uid
        val finalUser = user.copy(uid = finalUid)

        // errorMessage is not cleared when the update starts, so an earlier message remains after
        // a later success; on failure currentUser keeps its old value and onSuccess is not called.
        repository.updateUser(
            user = finalUser,
            onSuccess = {
                currentUser = finalUser
                isLoading = false
                onSuccess()
            },
            onFailure = {
                errorMessage = it
                isLoading = false
            }
        )
    }
    
    override fun onCleared() {
        super.onCleared()
        profileListener?.remove()
    }

    /**
     * Unlike onCleared, this also nulls the registration and clears the user and error, while
     * isLoading and AppState.isPremium keep their current values.
     */
    fun reset() {
        profileListener?.remove()
        profileListener = null
        currentUser = null
        errorMessage = ""
    }
}
