package com.obtera.master.study

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.ai.client.generativeai.GenerativeModel
import com.obtera.master.MainActivity
import com.obtera.master.viewTexts
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.repository.AuthRepository
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * Each test registers a fresh Grade 12 learner through the app's AuthRepository (the stand-ins keep
 * their data for the whole run, so every email is new), then MainActivity starts signed in.
 */
abstract class StudyTestBase {
    val name = "Thandi" + UUID.randomUUID().toString().take(6)

    private val signIn = object : ExternalResource() {
        override fun before() {
            GenerativeModel.nextReply = null
            val user = User(
                name = name, email = "$name@example.com", loginType = "EMAIL", learningType = "High School",
                schoolType = "High School", grade = "Grade 12", subjects = listOf("Mathematics", "Life Sciences")
            )
            AuthRepository().registerWithEmail(user, "secret123", {}, { throw AssertionError(it) })
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(signIn).around(rule)

    val uid get() = FirebaseService.auth.currentUser!!.uid

    fun waitFor(matcher: SemanticsMatcher) = debug {
        rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    fun debug(block: () -> Unit) = try { block() } catch (e: Throwable) {
        println("DEBUG views: " + viewTexts()); println(rule.onAllNodes(isRoot()).printToString(maxDepth = 99)); throw e
    }

    fun waitText(text: String) = waitFor(hasText(text, substring = true))

    fun waitGone(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** Text that SmartChatRenderer shows lives in Markwon's TextViews, outside the semantics tree. */
    fun viewTexts(): List<String> = rule.activity.viewTexts()

    fun waitView(text: String) = debug { rule.waitUntil(20_000) { viewTexts().any { text in it } } }

    // Some screens record from MainScope, whose posts wait for the main looper to be idled.
    fun waitRecord(type: String) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { OfflineContentsSpaceManagmentHandler.getRecords(uid, type) }.isNotEmpty()
    }

    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** The home screen's own entries sit in its scrolling column, apart from the bottom bar. */
    fun homeEntry(matcher: SemanticsMatcher) = rule.onNode(matcher and hasClickAction() and hasAnyAncestor(hasScrollAction()))

    fun home() = waitText("Hello, $name")

    /** Home → study hub with Mathematics and the chapter chosen. */
    fun openStudyHub(chapter: String = "Algebra") {
        home()
        homeEntry(hasText("Study Hub")).performScrollTo().performClick()
        waitText("Specify chapter or topic")
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Selected Subject"))).performClick()
        rule.onNodeWithText("Mathematics").performClick()
        rule.onNodeWithText("Specify chapter or topic").performTextInput(chapter)
    }
}
