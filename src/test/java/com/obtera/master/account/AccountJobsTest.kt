package com.obtera.master.account

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.obtera.master.MainActivity
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.repository.AuthRepository
import com.obtera.master.util.AppState
import com.obtera.master.util.InstitutionData
import com.obtera.master.util.PreferenceManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog

/**
 * Every test registers a fresh learner (Grade 10 unless told) through the app's AuthRepository
 * (the stand-ins keep their data for the whole run, so each email is new), signed in or not, then
 * starts MainActivity.
 */
abstract class AccountTestBase(private val signedIn: Boolean, private val grade: String = "Grade 10") {
    val name = "Lwazi" + UUID.randomUUID().toString().take(6)
    val email = "${name.lowercase()}@example.com"
    val password = "Secret#123"
    lateinit var uid: String

    private val account = object : ExternalResource() {
        override fun before() {
            FirebaseService.auth.signOut()
            val user = User(name = name, email = email, loginType = "EMAIL", learningType = "High School", schoolType = "High School", grade = grade)
            AuthRepository().registerWithEmail(user, password, {}, { throw AssertionError(it) })
            shadowOf(Looper.getMainLooper()).idle()
            uid = FirebaseService.auth.currentUser!!.uid
            if (!signedIn) FirebaseService.auth.signOut()
        }
    }

    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(account).around(rule)

    fun waitText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    // Scrolls only where the node sits in a scrolling parent.
    private fun SemanticsNodeInteraction.shown() =
        apply { if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo() }

    fun click(text: String) {
        waitText(text)
        rule.onNode(hasText(text) and hasClickAction()).shown().performClick()
    }

    fun input(label: String, text: String) = rule.onNodeWithText(label).shown().performTextInput(text)

    fun pick(field: String, option: String) {
        rule.onNodeWithText(field).shown().performClick()
        click(option)
    }

    // The switch or checkbox on the row of this text (the rows carry no semantics of their own).
    fun toggle(label: String) {
        val y = rule.onNodeWithText(label).shown().fetchSemanticsNode().boundsInRoot.center.y
        val row = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }
        rule.onAllNodes(isToggleable())[row].performClick()
    }

    fun profile(id: String = uid) = FirebaseService.firestore.collection("users").document(id).get().result

    fun openSettings() {
        waitText("Hello, $name")
        click("Profile")
        click("Settings")
    }

    fun onboardHighSchool(grade: String) {
        click("High School")
        click(grade)
        pick("Language 1", "English")
        pick("Language 2", "Afrikaans")
        click("Complete Registration")
    }

    fun logIn(pass: String) {
        click("Get Started")
        click("Email")
        input("Email Address", email)
        input("Password", pass)
        click("Login")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignedOutAccountTest : AccountTestBase(signedIn = false) {
    private val newName = "Ayanda" + UUID.randomUUID().toString().take(6)

    private fun register() {
        click("Learn More")
        input("Full Name", newName)
        input("Email Address", "${newName.lowercase()}@example.com")
        input("Password", password)
        input("Confirm Password", password)
        click("Continue")
    }

    // The stand-in's SMS is its log line.
    private fun smsCode() = ShadowLog.getLogsForTag("FirebaseAuth").last().msg.substringAfter(": ").take(6)

    private fun newProfile() = profile(FirebaseService.auth.currentUser!!.uid).toObject(User::class.java)!!

    @Test fun emailRegistrationThroughOnboardingLandsHome() {
        register()
        onboardHighSchool("Grade 8")
        waitText("Hello, $newName")
        val user = newProfile()
        assertEquals("Grade 8", user.grade)
        assertEquals("High School", user.schoolType)
        assertTrue(user.subjects.containsAll(listOf("English", "Afrikaans", "Mathematics", "Life Orientation")))
    }

    @Test fun universityOnboardingLandsHomeAndNextStartGoesHome() {
        val institution = InstitutionData.allInstitutions.first()
        register()
        click("University")
        pick("University / College", institution)
        input("Programme / Course", "BSc Computer Science")
        pick("Qualification Type", "Undergraduate")
        input("Student ID", "2026001")
        input("Graduation Year", "2028")
        input("Module 1", "Calculus")
        click("Complete Registration")
        waitText("Hello, $newName")
        val user = newProfile()
        assertEquals(institution, user.varsityName)
        assertEquals("University", user.schoolType)
        assertEquals(listOf("Calculus"), user.modules)
        // A fresh start of the app, still signed in, passes the splash straight to home.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { waitText("Hello, $newName") }
    }

    @Test fun phoneRegistrationWithSmsCodeLandsHome() {
        val phone = "08" + (10_000_000..99_999_999).random()
        click("Learn More")
        click("Phone")
        input("Full Name", newName)
        input("Phone Number", phone)
        input("Password", password)
        input("Confirm Password", password)
        click("Send Code")
        waitText("Verification Code")
        input("Verification Code", smsCode())
        click("Continue")
        onboardHighSchool("Grade 8")
        waitText("Hello, $newName")
        assertEquals("+27" + phone.drop(1), newProfile().phone)
    }

    @Test fun phoneLoginLandsHome() {
        val phone = "08" + (10_000_000..99_999_999).random()
        val user = User(name = newName, phone = "+27" + phone.drop(1), loginType = "PHONE", schoolType = "High School", grade = "Grade 10")
        waitText("Get Started")
        val auth = AuthRepository()
        auth.sendPhoneOtp(user.phone, rule.activity, { id ->
            auth.verifyPhoneAndCreateAccount(id, smsCode(), user, password, {}, { throw AssertionError(it) })
        }, { throw AssertionError(it) })
        shadowOf(Looper.getMainLooper()).idle()
        FirebaseService.auth.signOut()
        click("Get Started")
        input("Phone Number", phone)
        input("Password", password)
        click("Login")
        waitText("Hello, $newName")
    }

    // The fingerprint button is the login screen's last control and has no label.
    private fun fingerprint() = rule.onAllNodes(hasClickAction()).onLast().performClick()

    // The login column does not scroll: on the host's default 470dp screen it cuts the button off.
    @Config(qualifiers = "h800dp")
    @Test fun fingerprintSignsInTheLastPasswordLogin() {
        PreferenceManager(rule.activity).saveBiometricEnabled(true)
        click("Get Started")
        waitGone("Get Started")
        fingerprint()
        waitText("Please log in with your password first.")
        click("Email")
        input("Email Address", email)
        input("Password", password)
        click("Login")
        openSettings()
        click("Log Out")
        click("Get Started")
        waitGone("Get Started")
        fingerprint()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitText("Hello, $name")
        assertEquals(uid, FirebaseService.auth.currentUser?.uid)
    }

    @Test fun developerLoginRefusesAnyInput() {
        click("Get Started")
        // The hidden trigger: three quick taps on the top-right corner.
        rule.onNode(hasText("?") and hasClickAction()).performTouchInput { repeat(3) { click() } }
        waitGone("Welcome Back")
        input("Phone Number", "0123456789")
        input("Name", "Sam")
        input("Surname", "Rivers")
        input("Passkey", password)
        click("Access Dashboard")
        waitText("Invalid Developer Credentials")
        assertTrue(rule.onAllNodes(hasText("Developer Dashboard")).fetchSemanticsNodes().isEmpty())
        assertNull(FirebaseService.auth.currentUser)
    }

    @Test fun wrongPasswordShowsServiceMessage() {
        logIn("Wrong#123")
        waitText("The password is invalid or the user does not have a password.")
    }

    @Test fun forgotPasswordWithEmptyEmailShowsMessage() {
        click("Get Started")
        click("Forgot Password?")
        click("Send Reset Link")
        waitText("Please enter your email address.")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignedInAccountTest : AccountTestBase(signedIn = true) {
    @Test fun passwordChangeLetsNewPasswordSignIn() {
        val newPassword = "Changed#456"
        openSettings()
        click("Reset Password")
        input("Current Password", password)
        input("New Password", newPassword)
        input("Confirm New Password", newPassword)
        click("Update")
        waitGone("Confirm New Password")
        click("Log Out")
        logIn(newPassword)
        waitText("Hello, $name")
    }

    @Test fun deleteAccountRemovesProfileAndSignsOut() {
        openSettings()
        click("Delete Account")
        click("Continue")
        waitText("Get Started")
        assertFalse(profile().exists())
        assertNull(FirebaseService.auth.currentUser)
    }

    @Test fun premiumShowsPlansAndUserStaysUnpaid() {
        waitText("Hello, $name")
        click("Profile")
        click("Go Premium")
        waitText("Monthly")
        // No store answers under the host: the status says so and no plan can be bought.
        waitText("Billing service unavailable on device.")
        rule.onNodeWithText("Subscribe Monthly").assertIsNotEnabled()
        assertEquals(2, rule.onAllNodes(hasText("Price unavailable")).fetchSemanticsNodes().size)
        assertEquals(false, profile().getBoolean("premium"))
    }

    @Test fun editedNameIsSaved() {
        val newName = "Thandi" + UUID.randomUUID().toString().take(6)
        waitText("Hello, $name")
        click("Profile")
        click("Personal Details")
        rule.onNodeWithText("Full Name").performTextReplacement(newName)
        click("SAVE CHANGES")
        waitGone("PERSONAL DETAILS")
        assertEquals(newName, profile().getString("name"))
    }

    // This learner's stored subjects lack Life Orientation, which the editor shows ticked and locked.
    @Test fun editedSubjectsSaveTheLockedLifeOrientation() {
        waitText("Hello, $name")
        click("Profile")
        click("My Subjects")
        pick("Select Home Language", "English Home Language")
        pick("Select First Additional Language", "Afrikaans First Additional Language")
        toggle("Mathematics")
        click("SAVE CHANGES")
        waitGone("EDIT SUBJECTS")
        val subjects = profile().toObject(User::class.java)!!.subjects
        assertEquals(listOf("English Home Language", "Afrikaans First Additional Language", "Mathematics", "Life Orientation"), subjects)
    }

    @Test fun darkModeAndFingerprintSwitchesAreSaved() {
        openSettings()
        toggle("Dark Mode")
        toggle("Fingerprint Login")
        assertTrue(AppState.isDarkMode() && AppState.isBiometricEnabled)
        val prefs = rule.activity.getSharedPreferences("master_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("dark_mode", false) && prefs.getBoolean("biometric_enabled", false))
    }

    @Test fun tutorTabSaysComingSoon() {
        waitText("Hello, $name")
        rule.onNode(hasText("Tutor") and isSelectable()).performClick()
        waitText("feature not yet available, coming soon")
    }

    @Test fun signOutLandsOnWelcome() {
        waitText("Hello, $name")
        click("Profile")
        click("Sign Out")
        waitText("Get Started")
        assertNull(FirebaseService.auth.currentUser)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotOnboardedAccountTest : AccountTestBase(signedIn = true, grade = "") {
    @Test fun signedInLearnerWithoutGradeFinishesOnboarding() {
        onboardHighSchool("Grade 9")
        waitText("Hello, $name")
        val user = profile().toObject(User::class.java)!!
        assertEquals("Grade 9", user.grade)
        assertEquals(email, user.email)
    }

    // The list cuts the fourth elective off on the host's default 470dp screen.
    @Config(qualifiers = "h800dp")
    @Test fun editedSubjectsKeepTheOnboardedLanguagesOnce() {
        click("High School")
        click("Grade 10")
        pick("Language 1", "English")
        pick("Language 2", "Afrikaans")
        listOf("Mathematics", "Physical Sciences", "Life Sciences", "Geography").forEach { toggle(it) }
        click("Complete Registration")
        waitText("Hello, $name")
        click("Profile")
        click("My Subjects")
        waitText("EDIT SUBJECTS")
        rule.onNodeWithText("English").assertExists()
        rule.onNodeWithText("Afrikaans").assertExists()
        listOf("Life Sciences", "Geography", "History", "Accounting").forEach { toggle(it) }
        click("SAVE CHANGES")
        waitGone("EDIT SUBJECTS")
        val subjects = profile().toObject(User::class.java)!!.subjects
        assertEquals(listOf("English", "Afrikaans", "Life Orientation", "Mathematics", "Physical Sciences", "History", "Accounting"), subjects)
        click("My Subjects")
        waitText("EDIT SUBJECTS")
        rule.onNodeWithText("English").assertExists()
        rule.onNodeWithText("Afrikaans").assertExists()
    }
}
