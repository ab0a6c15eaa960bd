// Stand-in for Firebase Auth (a sign-in service no registry here serves): accounts live in memory
// for the life of the process, failures carry the service's messages, and a phone code is made at
// random per verification and "sent" by writing it to the log (the stand-in's SMS).
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.TimeUnit

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
class FirebaseAuthWeakPasswordException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

internal class Account(val uid: String, var email: String?, var password: String?, var phone: String?)

class FirebaseAuth private constructor() {
    private val accounts = mutableListOf<Account>()
    // verificationId -> (phone number, code sent)
    private val verifications = HashMap<String, Pair<String, String>>()
    private var signedIn: Account? = null

    val currentUser: FirebaseUser? get() = synchronized(this) { signedIn?.let { FirebaseUser(this, it) } }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signInWithCredential(EmailAuthProvider.getCredential(email, password))

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        checkNewEmail(email, password)
        Account(UUID.randomUUID().toString().replace("-", "").take(28), email.trim(), password, null)
            .also { accounts.add(it); signedIn = it }.let { AuthResult(FirebaseUser(this, it)) }
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = task {
        val account = find(credential) ?: (credential as PhoneAuthCredential).let { phoneOf(it) }
            .let { phone -> Account(UUID.randomUUID().toString().replace("-", "").take(28), null, null, phone).also { accounts.add(it) } }
        signedIn = account
        AuthResult(FirebaseUser(this, account))
    }

    /**
     * This stub only checks that the account exists and writes a log line, so no mail is sent,
     * unlike the real service, which emails a reset link.
     */
    fun sendPasswordResetEmail(email: String): Task<Void> = task {
        find(EmailAuthCredential(email, null))
        Log.i("FirebaseAuth", "Password reset email sent to ${email.trim()}")
        null
    }

    fun signOut() = synchronized(this) { signedIn = null }

    internal fun reauthenticate(account: Account, credential: AuthCredential): Task<Void> = task {
        if (find(credential) !== account) {
            throw FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                "The supplied credentials do not correspond to the previously signed in user.")
        }
        null
    }

    internal fun updatePassword(account: Account, password: String): Task<Void> = task {
        if (password.length < 6) throw weakPassword()
        account.password = password
        null
    }

    /**
     * The account is removed at once with no recent-sign-in check; the real service can refuse
     * delete and updatePassword with ERROR_REQUIRES_RECENT_LOGIN.
     */
    internal fun delete(account: Account): Task<Void> = task {
        accounts.remove(account)
        if (signedIn === account) signedIn = null
        null
    }

    internal fun link(account: Account, credential: AuthCredential): Task<AuthResult> = task {
        when (credential) {
            is EmailAuthCredential -> {
                checkNewEmail(credential.email, credential.password.orEmpty())
                account.email = credential.email.trim()
                account.password = credential.password
            }
            is PhoneAuthCredential -> {
                val phone = phoneOf(credential)
                if (accounts.any { it.phone == phone && it !== account }) {
                    throw FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                        "This credential is already associated with a different user account.")
                }
                account.phone = phone
            }
        }
        AuthResult(FirebaseUser(this, account))
    }

    /**
     * This stub never calls onVerificationCompleted, so the code must always be typed in; the real
     * service can complete instantly or by reading the SMS. Codes here also never expire, since
     * verifications are never removed.
     */
    internal fun verify(options: PhoneAuthOptions) {
        val callbacks = options.callbacks ?: return
        val phone = options.phoneNumber.orEmpty().replace(" ", "")
        val main = Handler(Looper.getMainLooper())
        if (!phone.matches(Regex("\\+[1-9]\\d{6,14}"))) {
            val e = FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                "The format of the phone number provided is incorrect. Please enter the phone number in a format " +
                    "that can be parsed into E.164 format. E.164 phone numbers are written in the format " +
                    "[+][country code][subscriber number including area code].")
            main.post { callbacks.onVerificationFailed(e) }
            return
        }
        val id = UUID.randomUUID().toString()
        val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
        synchronized(this) { verifications[id] = phone to code }
        Log.i("FirebaseAuth", "SMS to $phone: $code is your verification code.")
        main.post { callbacks.onCodeSent(id, PhoneAuthProvider.ForceResendingToken()) }
    }

    // The account a credential names, or (email) a failure as the service reports it; null for a
    // verified phone number that has no account yet.
    private fun find(credential: AuthCredential): Account? = when (credential) {
        is EmailAuthCredential -> {
            checkEmail(credential.email)
            val account = accounts.find { it.email.equals(credential.email.trim(), ignoreCase = true) }
                ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted.")
            if (credential.password != null && account.password != credential.password) {
                throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password.")
            }
            account
        }
        is PhoneAuthCredential -> phoneOf(credential).let { phone -> accounts.find { it.phone == phone } }
    }

    private fun phoneOf(credential: PhoneAuthCredential): String {
        val (phone, code) = verifications[credential.verificationId]
            ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                "The verification ID used to create the phone auth credential is invalid.")
        if (credential.smsCode != code) throw invalidCredential()
        return phone
    }

    private fun invalidCredential() = FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
        "The supplied auth credential is incorrect, malformed or has expired.")

    private fun weakPassword() = FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
        "The given password is invalid. [ Password should be at least 6 characters ]")

    private fun checkEmail(email: String) {
        if (email.isBlank()) throw IllegalArgumentException("Given String is empty or null")
        if (!email.trim().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
    }

    private fun checkNewEmail(email: String, password: String) {
        checkEmail(email)
        if (password.isEmpty()) throw IllegalArgumentException("Given String is empty or null")
        if (password.length < 6) throw weakPassword()
        if (accounts.any { it.email.equals(email.trim(), ignoreCase = true) }) {
            throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account.")
        }
    }

    // Runs the change at once; the real Task then calls its listeners on the main thread.
    private fun <T> task(block: () -> T?): Task<T> = TaskCompletionSource<T>().apply {
        try {
            setResult(synchronized(this@FirebaseAuth) { block() })
        } catch (e: Exception) {
            setException(e)
        }
    }.task

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, private val account: Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val phoneNumber: String? get() = account.phone

    fun reauthenticate(credential: AuthCredential): Task<Void> = auth.reauthenticate(account, credential)
    fun updatePassword(password: String): Task<Void> = auth.updatePassword(account, password)
    fun delete(): Task<Void> = auth.delete(account)
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.link(account, credential)
}

class AuthResult internal constructor(val user: FirebaseUser?)

sealed class AuthCredential(val provider: String)
class EmailAuthCredential internal constructor(val email: String, internal val password: String?) : AuthCredential("password")
class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String?) : AuthCredential("phone")

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object PhoneAuthProvider {
    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) = options.auth.verify(options)

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential = PhoneAuthCredential(verificationId, smsCode)

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }
}

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String?,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks?
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        /**
         * Timeout, activity and resending token are accepted and dropped in this stub; the real
         * builder uses them for the auto-retrieval timeout, the verification flow and resending a
         * code.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(auth, phoneNumber, callbacks)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)

        @JvmStatic
        fun newBuilder(): Builder = Builder(FirebaseAuth.getInstance())
    }
}
