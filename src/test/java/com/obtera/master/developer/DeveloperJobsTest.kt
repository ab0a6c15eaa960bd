/*
 * Checks each developer dashboard tool end to end in MainActivity under Robolectric, then for
 * content tools logs out and signs the learner in to see the result. signIn runs before the
 * activity rule: it registers a learner, keeps the learner's uid, signs out, and signs the
 * developer account in, creating that account the first time, so the activity opens on the
 * dashboard. Storage checks read Firestore directly through docs() or document gets, next to the
 * UI waits. Pickers are answered by delivering a result to the activity's pending request, and the
 * PDFs picked are blank ones made by blankPdf.
 */
package com.obtera.master.developer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obtera.master.MainActivity
import com.obtera.master.blankPdf
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.repository.AuthRepository
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Each test registers a fresh Grade 11 Geography learner (the stand-ins keep their data for the
 * run, so every email is new), then signs the developer account in through the auth stand-in (the
 * developer login's access check refuses everyone) and starts MainActivity: splash → dashboard.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeveloperJobsTest {
    /**
     * One suffix ties the name, the email and the extra learner's uid to this test instance.
     */
    private val suffix = UUID.randomUUID().toString().take(6)
    private val name = "Naledi $suffix"
    private val email = "naledi$suffix@example.com"
    private val password = "Secret#123"
    private lateinit var learnerUid: String

    private val signIn = object : ExternalResource() {
        override fun before() {
            val auth = FirebaseService.auth
            // Signing out first means registration starts with no signed-in user.
            auth.signOut()
            val learner = User(name = name, email = email, loginType = "EMAIL", learningType = "High School",
                schoolType = "High School", grade = "Grade 11", subjects = listOf("Geography"))
            AuthRepository().registerWithEmail(learner, password, {}, { throw AssertionError(it) })
            shadowOf(Looper.getMainLooper()).idle()
            // Read right after registration, while the learner is still current; the monitoring
            // test needs it after the developer has signed in.
            learnerUid = auth.currentUser!!.uid
            auth.signOut()
            // Sign-in is tried first, and the developer account is created only when that task is
            // not successful.
            if (!auth.signInWithEmailAndPassword(DEV_EMAIL, DEV_PASS).isSuccessful) {
                auth.createUserWithEmailAndPassword(DEV_EMAIL, DEV_PASS)
            }
        }
    }

    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(signIn).around(rule)

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitText(text: String) = waitFor(hasText(text, substring = true))

    /**
     * The opposite of waitText: waits until no node contains the text.
     */
    private fun waitGone(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits for the text, then acts on the clickable node carrying exactly that text; a failed
     * scroll is swallowed and the click still runs.
     */
    private fun click(text: String) {
        waitText(text)
        val node = rule.onNode(hasText(text) and hasClickAction())
        // Only entries inside a scrolling column can be scrolled to.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun dashboard() = waitText("Developer Dashboard")

    /**
     * Opens a dropdown by its label, then clicks the option, which click waits to appear.
     */
    private fun choose(field: String, option: String) {
        rule.onNodeWithText(field).performScrollTo().performClick()
        click(option)
    }

    /** Taps the button that opens the picker, then answers it the way the system picker would. */
    private fun pickFile(button: String, uri: Uri) {
        click(button)
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Idles after the result so the screen shows the chosen file before the next step.
        rule.waitForIdle()
    }

    /**
     * A random part in the name makes each picked file a new one.
     */
    private fun pdf(label: String): Uri = Uri.fromFile(rule.activity.blankPdf("$label-${UUID.randomUUID()}.pdf"))

    /** Dashboard → log out → the learner logs in by email and lands home. */
    private fun switchToLearner() {
        // Uses the email and password registered in signIn.
        rule.onNodeWithContentDescription("Log Out").performClick()
        click("Get Started")
        click("Email")
        rule.onNodeWithText("Email Address").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        click("Login")
        waitText("Hello, $name")
    }

    /**
     * Restricting to nodes under a scrollable ancestor picks the home list entry over nodes with
     * the same text elsewhere.
     */
    private fun homeEntry(matcher: SemanticsMatcher) =
        rule.onNode(matcher and hasClickAction() and hasAnyAncestor(hasScrollAction()))

    /**
     * Task.result throws if the task has not completed, so this needs the query to finish before
     * get() returns.
     */
    private fun docs(collection: String, field: String, value: String) =
        FirebaseService.firestore.collection(collection).whereEqualTo(field, value).get().result.documents

    @Test fun dashboardOpensEachTool() {
        // Each pair is a dashboard entry and a text its tool screen shows.
        val tools = listOf(
            "Upload ATP" to "Select ATP PDF", "Upload Papers" to "Upload All Records", "Upload Formula" to "Save Formula",
            "Publish Announcement" to "Publish", "App Usage Report" to "Learners per grade",
            "Monitor Users" to "Search by name, email or phone"
        )
        for ((entry, shown) in tools) {
            dashboard()
            click(entry)
            // Waiting for the dashboard title to disappear makes sure the expected text comes from
            // the tool screen, not the dashboard.
            waitGone("Developer Dashboard")
            waitText(shown)
            back()
        }
        dashboard()
        rule.onNodeWithContentDescription("Log Out").performClick()
        // Logging out returns to the start screen.
        waitText("Get Started")
    }

    /**
     * As the developer, uploads an ATP and a two-paper set with memos; as the learner, opens the
     * ATP from the subject entry and a memo from Previous Papers.
     */
    @Test fun atpAndBulkPapersUploadAndLearnerFindsThem() {
        // The Year option chosen below, and later the learner's year filter, is the current
        // calendar year.
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()
        dashboard()
        click("Upload ATP")
        choose("Select Grade", "Grade 11")
        choose("Select Subject", "Geography")
        pickFile("Select ATP PDF", pdf("atp"))
        click("Upload ATP & Extract Content")
        // The picker label coming back means the form was reset after the upload.
        waitText("Select ATP PDF")
        // The stored ATP must carry both the subject and the grade chosen in the form.
        assertTrue(docs("atps", "subject", "Geography").any { it.getString("grade") == "Grade 11" })
        back()

        dashboard()
        click("Upload Papers")
        choose("Grade", "Grade 11")
        choose("Year", year)
        // Design is no language subject, so it takes two papers, as Geography does.
        choose("Select Subject", "Design")
        waitText("Select Paper 2 PDF")
        // Choosing Design shows no third paper slot.
        assertTrue(rule.onAllNodes(hasText("Select Paper 3 PDF")).fetchSemanticsNodes().isEmpty())
        // Geography is the name the learner later picks under Previous Papers.
        choose("Norms-Standard Subject Name", "Geography")
        choose("Select Term", "Term 3")
        for (paper in listOf("Paper 1", "Paper 2")) {
            pickFile("Select $paper PDF", pdf(paper))
            pickFile("Select $paper Memo PDF", pdf("$paper memo"))
        }
        click("Upload All Records")
        // The selections clear only after every paper and memo were stored.
        waitText("Select Paper 2 Memo PDF")
        back()

        dashboard()
        switchToLearner()
        // The learner's Geography entry opens the uploaded ATP; the first page of the viewer must
        // appear.
        homeEntry(hasText("Geography")).performScrollTo().performClick()
        waitFor(hasContentDescription("Page 1"))
        back()
        homeEntry(hasText("Study Hub")).performScrollTo().performClick()
        click("Previous Papers")
        rule.onNodeWithContentDescription("Select year").performClick()
        click(year)
        rule.onNodeWithContentDescription("Select term").performClick()
        click("Term 3")
        click("Geography")
        waitText("PAPER 2")
        // Index 1 is the second VIEW MEMO button; the first page of that memo's PDF must render.
        rule.onAllNodes(hasText("VIEW MEMO"))[1].performScrollTo().performClick()
        waitFor(hasContentDescription("Page 1"))
    }

    @Test fun formulaUploadsAndAppearsInVault() {
        // Adding the learner name makes the category unique, so single() finds only this upload.
        val category = "Kinematics $name"
        dashboard()
        click("Upload Formula")
        rule.onNodeWithText("Category").performTextInput(category)
        rule.onNodeWithText("Description").performTextInput("Final velocity")
        rule.onNodeWithText("Formula").performTextInput("v = u + at")
        pickFile("Select Formula Sheet PDF (optional)", pdf("sheet"))
        click("Save Formula")
        // The optional-sheet label coming back means the form was reset after saving.
        waitText("Select Formula Sheet PDF (optional)")
        val saved = docs("formulas", "category", category).single()
        assertEquals("v = u + at", saved.getString("formulaText"))
        back()

        dashboard()
        switchToLearner()
        homeEntry(hasText("Formula Vault")).performScrollTo().performClick()
        waitText(category)
        rule.onNodeWithText("v = u + at").assertExists()
        // View Sheet is matched through a sibling showing this formula, so the button belongs to
        // this formula's card and not to another listed one.
        rule.onNode(hasText("View Sheet") and hasParent(hasAnyChild(hasText("v = u + at")))).performClick()
        waitFor(hasContentDescription("Page 1"))
    }

    @Test fun publishedAnnouncementReachesLearner() {
        dashboard()
        click("Publish Announcement")
        rule.onNodeWithText("Title").performTextInput("Holiday classes $name")
        rule.onNodeWithText("Message").performTextInput("Revision starts Monday.")
        click("Publish")
        // Exactly one announcement has this unique title, read right after Publish with no wait.
        assertEquals(1, docs("announcements", "title", "Holiday classes $name").size)
        back()

        dashboard()
        switchToLearner()
        homeEntry(hasContentDescription("Announcements")).performClick()
        waitText("Holiday classes $name")
        rule.onNodeWithText("Revision starts Monday.").assertExists()
    }

    /**
     * Adds a learner while the report is open and expects the total to include it after a refresh.
     */
    @Test fun usageReportCountsLearnerMadeInTest() {
        dashboard()
        click("App Usage Report")
        waitText("Total learners")
        // One more learner with one saved note, made while the report is open.
        val uid = "learner-$suffix"
        // The user document is written straight to Firestore under a literal uid, not created
        // through auth.
        FirebaseService.firestore.collection("users").document(uid)
            .set(User(uid = uid, name = "$name Two", email = "two-$email", grade = "Grade 9", schoolType = "High School"))
        runBlocking { OfflineContentsSpaceManagmentHandler.recordService(uid, "PROVIDED_NOTES", "Notes body", "Notes $name") }
        // The expected total is every users document except the developer's, counted after the
        // extra learner was written.
        val learners = FirebaseService.firestore.collection("users").get().result.documents
            .count { it.getString("email") != DEV_EMAIL }
        rule.onNodeWithContentDescription("Refresh").performClick()
        // Both matchers apply to one node, so the figure must be in the same merged node as its
        // label.
        waitFor(hasText("Total learners") and hasText("$learners"))
    }

    @Test fun monitoringFindsLearnerShowsRecordsAndRevokes() {
        runBlocking {
            // Seeds a record for the learner registered in signIn, so the learner's detail screen
            // has something to list.
            OfflineContentsSpaceManagmentHandler.recordService(learnerUid, "PROVIDED_NOTES", "Rivers and their basins", "Rivers $name")
        }
        dashboard()
        click("Monitor Users")
        rule.onNodeWithText("Search by name, email or phone").performTextInput(name)
        waitText(email)
        click(email)
        waitText("Rivers $name")
        // The name travels in the route, space included.
        rule.onNodeWithText(name).assertExists()
        // Opening the record shows its detail view; two backs return to the learner, then to the
        // list.
        click("Rivers $name")
        waitText("Recorded on:")
        back()
        waitText("Rivers $name")
        back()
        // Back on the list, the search is typed again: the whole list may not fit on screen.
        rule.onNodeWithText("Search by name, email or phone").performTextReplacement(name)
        waitText(email)
        // Clicks the clickable node inside the row showing the email, which opens the revoke
        // dialog.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText(email))).performClick()
        waitText("Revoke Access?")
        click("Delete")
        waitGone(email)
        // Deleting removes the learner's user document from Firestore, not only the row from the
        // list.
        assertFalse(FirebaseService.firestore.collection("users").document(learnerUid).get().result.exists())
    }

    private companion object {
        // The developer account's address (AppState.isDeveloperEmail); the stand-in holds it.
        const val DEV_EMAIL = "27123456789@master.app"
        /**
         * Used to create the developer account when signing in fails.
         */
        const val DEV_PASS = "DevStandIn#1"
    }
}
