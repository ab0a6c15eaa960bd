/*
 * Drives MainActivity under Robolectric through the app's navigation graph. It checks where the
 * start screen sends a signed-in learner and a developer account. It also checks what happens when
 * a learner's profile document is deleted while they are on home. Each test first sets up the auth
 * and Firestore state it needs and idles the main looper so posted callbacks run, and only then
 * launches the activity, so the first screen is chosen from that state. Checks poll the semantics
 * tree for up to 20 seconds instead of asserting at once.
 */
package com.obtera.master.navigation

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.obtera.master.MainActivity
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.repository.AuthRepository
import com.obtera.master.util.AppState
import java.util.UUID
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The splash routing and the revoked-account watch, from MainActivity through the real graph. Each
 * test seeds the stand-ins first, then starts the activity; the stand-ins keep their data for the
 * run, so every learner is new.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppNavigationTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val name = "Lerato" + UUID.randomUUID().toString().take(6)

    /**
     * Matches the whole text of a node, not a substring, and throws a timeout failure after 20
     * seconds if no node ever shows it.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun registerLearner(): String {
        AppState.reset()
        val learner = User(name = name, email = "${name.lowercase()}@example.com", loginType = "EMAIL",
            learningType = "High School", schoolType = "High School", grade = "Grade 10", subjects = listOf("Mathematics"))
        // The failure callback raises an AssertionError, so a rejected registration fails the test
        // instead of leaving it to time out later.
        AuthRepository().registerWithEmail(learner, "Secret#123", {}, { throw AssertionError(it) })
        // Runs the listeners posted to the main looper, so the registration has finished before
        // currentUser is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Relies on registration leaving the new account signed in; the !! throws if it did not.
        return FirebaseService.auth.currentUser!!.uid
    }

    @Test fun signedInLearnerStartsAtHomeWithTheBar() {
        registerLearner()
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Hello, $name")
        rule.onNodeWithText("Study").assertExists()
        rule.onNodeWithText("Profile").assertExists()
    }

    @Test fun developerAccountStartsAtTheDashboard() {
        AppState.reset()
        val email = "27123456789@master.app"
        // Fails early if this address ever stops counting as a developer email, before any routing
        // is checked.
        assertTrue(AppState.isDeveloperEmail(email))
        val auth = FirebaseService.auth
        // Another test class may have made the account already, with its own password.
        if (!auth.signInWithEmailAndPassword(email, "DevStandIn#1").isSuccessful) {
            // Creating the account also signs it in, so this branch ends with the developer signed
            // in just as a successful sign-in would.
            auth.createUserWithEmailAndPassword(email, "DevStandIn#1")
        }
        shadowOf(Looper.getMainLooper()).idle()
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Developer Dashboard")
    }

    @Test fun deletedProfileShowsAccessDeniedAndSignsOut() {
        val uid = registerLearner()
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Hello, $name")
        // The document is deleted straight through Firestore, not through the app, so only the
        // app's own watch on that profile can raise the dialog.
        FirebaseService.firestore.collection("users").document(uid).delete()
        waitForText("Access Denied")
        rule.onNodeWithText("The developer revoked the account").assertExists()
        rule.onNodeWithText("OK").performClick()
        waitForText("Get Started")
        // Pressing OK must have signed the user out, not only moved back to the start screen.
        assertNull(FirebaseService.auth.currentUser)
    }
}
