/*
 * Compose-observable sign-in and registration state shared across screens. Every network action
 * sets isLoading, calls AuthRepository with success and failure callbacks, and clears isLoading in
 * both. Failures also fill errorMessage. Registration is spread over several calls that must run
 * in order: startRegistration stores the draft and password, sendPhoneOtp stores the verification
 * id, and verifyOtpAndHold stores the code. finalizeRegistration then uses all of them. Biometric
 * login does not sign in on its own; it replays the stored password login through login.
 */
package com.obtera.master.viewmodel

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.repository.AuthRepository
import com.obtera.master.repository.UserRepository
import com.obtera.master.util.AppState
import com.obtera.master.util.BiometricUtil
import com.obtera.master.util.PreferenceManager

class AuthViewModel : ViewModel() {
    private val repository = AuthRepository()

    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf("")
        private set

    // Registration transient state. A signed-in user sent to onboarding has no draft from
    // startRegistration, so the draft starts from the current account and onboarding can finish.
    private var draftUser by mutableStateOf<User?>(null)
    /**
     * Setting null clears only the draft. While an account is signed in, the getter still returns
     * a User built from it, with a non-empty uid.
     */
    var pendingUser: User?
        get() = draftUser ?: FirebaseService.auth.currentUser?.let { User(uid = it.uid, email = it.email ?: "", loginType = "EMAIL") }
        set(value) { draftUser = value }
    var pendingPassword by mutableStateOf("")
    var pendingOtpId by mutableStateOf("")
    var pendingOtpCode by mutableStateOf("")

    fun login(id: String, password: String, isEmail: Boolean, onSuccess: () -> Unit) {
        // The developer number is reserved for the developer login screen
        val cleanIdPhone = id.trim().replace(" ", "").replace("+27", "0")
        // Spaces are removed and "+27" becomes "0", so both spellings of the reserved number are
        // caught. The check runs for emails too, and any id merely containing the digits is
        // refused.
        if (cleanIdPhone.contains("0123456789")) {
            errorMessage = "Developer account detected. Please use the Developer Login screen."
            return
        }
        isLoading = true
        errorMessage = ""
        // The repository gets the id as typed, not the cleaned form.
        if (isEmail) {
            repository.signInWithEmail(id, password, {
                isLoading = false
                onSuccess()
            }, {
                isLoading = false
                errorMessage = it
            })
        } else {
            repository.signInWithPhone(id, password, {
                isLoading = false
                onSuccess()
            }, {
                isLoading = false
                errorMessage = it
            })
        }
    }

    fun loginWithBiometrics(activity: FragmentActivity, onSuccess: () -> Unit) {
        if (!AppState.isBiometricEnabled) {
            errorMessage = "Biometric login is not enabled in Settings."
            return
        }
        // The fingerprint repeats the last password login on this device, so the learner is signed in again.
        val (id, password, isEmail) = PreferenceManager(activity).getLastLogin() ?: run {
            errorMessage = "Please log in with your password first."
            return
        }
        BiometricUtil.showBiometricPrompt(
            activity = activity,
            onSuccess = { login(id, password, isEmail, onSuccess) },
            onError = { _, err -> errorMessage = err.toString() },
            onFailed = { errorMessage = "Authentication failed." }
        )
    }

    /**
     * The verification id saved here is what the phone branch of finalizeRegistration later passes
     * to verifyPhoneAndCreateAccount.
     */
    fun sendPhoneOtp(phoneNumber: String, activity: Activity, onSuccess: () -> Unit) {
        isLoading = true
        errorMessage = ""
        repository.sendPhoneOtp(phoneNumber, activity, { verificationId ->
            pendingOtpId = verificationId
            isLoading = false
            onSuccess()
        }, { errorMsg ->
            isLoading = false
            errorMessage = errorMsg
        })
    }

    /**
     * This only stores the draft and password; no validation or network call happens, and
     * onSuccess runs at once.
     */
    fun startRegistration(user: User, password: String, onSuccess: () -> Unit) {
        pendingUser = user
        pendingPassword = password
        onSuccess()
    }

    /**
     * Returns silently when nobody is signed in and startRegistration has not run or a previous
     * registration already succeeded and cleared pendingUser.
     */
    fun finalizeRegistration(onSuccess: () -> Unit) {
        // Screens branch on schoolType, which takes the learning type chosen at onboarding.
        val user = pendingUser?.let { it.copy(schoolType = it.learningType) } ?: return
        val pwd = pendingPassword
        // A non-empty uid takes the profile-update path and skips the developer-credential check
        // below.
        if (user.uid.isNotEmpty()) {
            // Already signed in: no account to create; the saved profile keeps who the user is.
            isLoading = true
            errorMessage = ""
            val users = UserRepository()
            // One save routine serves both outcomes of getUser. When it succeeds it drops the
            // draft.
            val save: (User) -> Unit = { profile ->
                users.updateUser(profile, onSuccess = {
                    isLoading = false
                    pendingUser = null
                    onSuccess()
                }, onFailure = {
                    isLoading = false
                    errorMessage = it
                })
            }
            // The stored name, phone and loginType override the draft's values. If the fetch
            // fails, the draft is saved unchanged.
            users.getUser(user.uid, onSuccess = { saved ->
                save(user.copy(name = saved.name, phone = saved.phone, loginType = saved.loginType))
            }, onFailure = { save(user) })
            return
        }
        
        val cleanPhone = user.phone.trim().replace(" ", "").replace("+27", "0")
        // The phone must equal the reserved number exactly, while the email only has to contain
        // it or be the developer account's own address.
        if (cleanPhone == "0123456789" || user.email.contains("0123456789") || AppState.isDeveloperEmail(user.email)) {
            errorMessage = "Developer credentials cannot be used for user registration."
            return
        }

        // Reached only with an empty uid, meaning a new account is to be created.
        isLoading = true
        errorMessage = ""
        // Any loginType other than "EMAIL" takes the phone route.
        if (user.loginType == "EMAIL") {
            repository.registerWithEmail(user, pwd, {
                isLoading = false
                pendingUser = null
                pendingPassword = ""
                onSuccess()
            }, {
                isLoading = false
                errorMessage = it
            })
        } else {
            // This uses the id and code stored earlier. If sendPhoneOtp or verifyOtpAndHold never
            // ran, these are empty strings.
            repository.verifyPhoneAndCreateAccount(pendingOtpId, pendingOtpCode, user, pwd, {
                isLoading = false
                pendingUser = null
                pendingPassword = ""
                pendingOtpCode = ""
                onSuccess()
            }, {
                isLoading = false
                errorMessage = it
            })
        }
    }

    /**
     * No check happens here; the code is verified only when finalizeRegistration creates the
     * account.
     */
    fun verifyOtpAndHold(otp: String, onSuccess: () -> Unit) {
        pendingOtpCode = otp
        onSuccess()
    }

    fun sendPasswordReset(email: String, onSuccess: () -> Unit) {
        if (email.isBlank()) {
            errorMessage = "Please enter your email address."
            return
        }
        isLoading = true
        errorMessage = ""
        repository.sendPasswordResetEmail(email, {
            isLoading = false
            onSuccess()
        }, {
            isLoading = false
            errorMessage = it
        })
    }

    /**
     * onDone(false) comes with errorMessage already set, so the caller can show it.
     */
    fun changePassword(oldPass: String, newPass: String, onDone: (Boolean) -> Unit) {
        isLoading = true
        errorMessage = ""
        repository.updatePassword(oldPass, newPass, {
            isLoading = false
            onDone(true)
        }, {
            isLoading = false
            errorMessage = it
            onDone(false)
        })
    }

    fun deleteAccount(onSuccess: () -> Unit) {
        isLoading = true
        repository.deleteAccount({
            isLoading = false
            onSuccess()
        }, {
            isLoading = false
            errorMessage = it
        })
    }

    /**
     * The call sets no loading or error state; onComplete runs inside the repository's callback.
     */
    fun triggerSelfDestruct(onComplete: () -> Unit) {
        repository.selfDestructAuth {
            onComplete()
        }
    }
}
