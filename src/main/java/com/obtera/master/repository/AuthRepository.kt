package com.obtera.master.repository

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import java.util.concurrent.TimeUnit

class AuthRepository {
    private val auth = FirebaseService.auth
    private val users = FirebaseService.firestore.collection("users")

    fun signInWithEmail(email: String, password: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        auth.signInWithEmailAndPassword(email.trim(), password)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onFailure(e.message ?: "Login failed.") }
    }

    // A phone account signs in with the address built from its number, as DeveloperLoginScreen does.
    fun signInWithPhone(phone: String, password: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        signInWithEmail(email = phoneEmail(phone), password = password, onSuccess = onSuccess, onFailure = onFailure)
    }

    fun sendPhoneOtp(phone: String, activity: Activity, onCodeSent: (String) -> Unit, onFailure: (String) -> Unit) {
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(phone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                // The typed code is checked at the end of onboarding, so an instant verification
                // needs no action here.
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}

                override fun onVerificationFailed(e: FirebaseException) {
                    onFailure(e.message ?: "Could not send the code.")
                }

                override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                    onCodeSent(verificationId)
                }
            })
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    fun registerWithEmail(user: User, password: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        saveAccount(account = auth.createUserWithEmailAndPassword(user.email.trim(), password), user = user, onSuccess = onSuccess, onFailure = onFailure)
    }

    fun verifyPhoneAndCreateAccount(
        verificationId: String,
        code: String,
        user: User,
        password: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        auth.signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code))
            .addOnSuccessListener { result ->
                val verified = result.user ?: return@addOnSuccessListener onFailure("Registration failed.")
                // The password goes on the address built from the number, where signInWithPhone
                // looks for it.
                val emailCredential = EmailAuthProvider.getCredential(phoneEmail(user.phone), password)
                saveAccount(account = verified.linkWithCredential(emailCredential), user = user, onSuccess = onSuccess, onFailure = onFailure)
            }
            .addOnFailureListener { e -> onFailure(e.message ?: "Invalid verification code.") }
    }

    fun sendPasswordResetEmail(email: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        auth.sendPasswordResetEmail(email.trim())
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onFailure(e.message ?: "Could not send the reset email.") }
    }

    fun updatePassword(oldPassword: String, newPassword: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val user = auth.currentUser ?: return onFailure("User not logged in.")
        // The service asks for a recent sign-in before a password change, so the old one is
        // checked first.
        user.reauthenticate(EmailAuthProvider.getCredential(user.email ?: "", oldPassword))
            .addOnSuccessListener {
                user.updatePassword(newPassword)
                    .addOnSuccessListener { onSuccess() }
                    .addOnFailureListener { e -> onFailure(e.message ?: "Password update failed.") }
            }
            .addOnFailureListener { e -> onFailure(e.message ?: "Current password is incorrect.") }
    }

    fun deleteAccount(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val user = auth.currentUser ?: return onFailure("User not logged in.")
        // The profile goes first, while the account may still write to it.
        users.document(user.uid).delete()
            .addOnSuccessListener {
                user.delete()
                    .addOnSuccessListener { onSuccess() }
                    .addOnFailureListener { e -> onFailure(e.message ?: "Account deletion failed.") }
            }
            .addOnFailureListener { e -> onFailure(e.message ?: "Account deletion failed.") }
    }

    fun selfDestructAuth(onComplete: () -> Unit) {
        auth.signOut()
        onComplete()
    }

    private fun saveAccount(account: Task<AuthResult>, user: User, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        account
            .addOnSuccessListener { result ->
                val uid = result.user?.uid ?: return@addOnSuccessListener onFailure("Registration failed.")
                users.document(uid).set(user.copy(uid = uid))
                    .addOnSuccessListener { onSuccess() }
                    .addOnFailureListener { e -> onFailure(e.message ?: "Could not save the profile.") }
            }
            .addOnFailureListener { e -> onFailure(e.message ?: "Registration failed.") }
    }

    private fun phoneEmail(phone: String) = "${phone.replace("+", "").trim()}@master.app"
}
