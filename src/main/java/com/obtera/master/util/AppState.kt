package com.obtera.master.util

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obtera.master.firebase.FirebaseService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide session and settings state. Several members exist in two forms (property and
 * function) because the code reads them both ways; @JvmName keeps the two apart on the JVM.
 */
object AppState {
    // The address DeveloperLoginScreen signs in with: the reserved number 0123456789 becomes
    // "+27123456789" in ValidationUtil, and the "+" is dropped before "@master.app".
    private const val DEVELOPER_EMAIL = "27123456789@master.app"

    // Snapshot state, so flipping the setting recolours every screen that reads it.
    @get:JvmName("darkModeValue")
    var isDarkMode by mutableStateOf(false)

    fun isDarkMode(): Boolean = isDarkMode

    var isBiometricEnabled = false

    @set:JvmName("developerModeValue")
    var developerMode = false

    fun setDeveloperMode(enabled: Boolean) {
        developerMode = enabled
    }

    // Only display names for the developer session, set by the developer login and the splash;
    // they are not credentials and grant nothing.
    var DEV_NAME = ""
    var DEV_SURNAME = ""

    // Set by ProfileViewModel from the signed-in user's premium flag (users/{uid}.premium).
    var isPremium by mutableStateOf(false)

    // Raised while a system file or image picker is in front, so leaving the app for it is not
    // taken as leaving the session.
    @get:JvmName("systemPickerOpenFlag")
    val isSystemPickerOpen = AtomicBoolean(false)

    fun isSystemPickerOpen(): AtomicBoolean = isSystemPickerOpen

    /** Full access hides ads: a premium learner or the developer. */
    fun hasFullAccess(): Boolean = isPremium || developerMode

    fun isDeveloperEmail(email: String?): Boolean =
        email?.trim()?.lowercase() == DEVELOPER_EMAIL

    /**
     * The developer login's access check. The project ships no developer credentials and makes
     * none, so it refuses every input; no key, setting or date opens it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isAuthorizedDeveloper(phone: String, firstName: String, lastName: String, passkey: String): Boolean = false

    /**
     * The learning type is saved on users/{uid} (learningType/schoolType) and reaches screens
     * through ProfileViewModel.currentUser; nothing keeps a local copy, so there is nothing to
     * load here yet. Kept because AppNavigation calls it at start.
     */
    @Suppress("UNUSED_PARAMETER")
    fun loadSavedLearningStyle(context: Context) {}

    /** Every sign-out path: drops the developer session and the premium flag, then signs out. */
    fun reset() {
        developerMode = false
        DEV_NAME = ""
        DEV_SURNAME = ""
        isPremium = false
        FirebaseService.auth.signOut()
    }
}
