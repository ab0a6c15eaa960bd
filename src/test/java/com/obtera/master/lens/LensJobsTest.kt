/*
 * Drives the camera and document features of MainActivity under Robolectric: homework solving and
 * proofreading from Master Lens, university paper analysis and slides interpretation, and the
 * formula vault. A TestRule registers a learner before the activity rule, with a university
 * profile when the test method name starts with "university" and a Grade 10 profile otherwise. The
 * camera permission is granted in openFromHome, and each camera or picker request is answered
 * through answer(), which also checks the intent's action. Results are checked through the caption
 * and content of the OfflineRecords saved for the signed-in uid.
 */
package com.obtera.master.lens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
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
import com.obtera.master.MainActivity
import com.obtera.master.blankPdf
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.OffflineContentsSpaceManagement.OfflineRecord
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.repository.AuthRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Homework solver, proofread lens, university papers and slides (Master Lens in the camera's path)
 * and the formula vault, each started from MainActivity by a fresh learner registered through the
 * app's AuthRepository. The test plays the camera app through TakePicturePreview's intent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LensJobsTest {
    private val name = "Sipho" + UUID.randomUUID().toString().take(6)

    // University learners for the university jobs (their home shows those entries), else Grade 10.
    private val signIn = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // The method name chooses the profile, so renaming a test changes which learner
                // and which home entries it gets.
                val university = description.methodName.startsWith("university")
                val user = User(
                    name = name, email = "$name@example.com", loginType = "EMAIL",
                    learningType = if (university) "University" else "High School",
                    schoolType = if (university) "University" else "High School",
                    grade = if (university) "" else "Grade 10",
                    subjects = if (university) emptyList() else listOf("Physical Sciences"),
                    varsityName = if (university) "Wits" else "", modules = if (university) listOf("Calculus") else emptyList()
                )
                AuthRepository().registerWithEmail(user, "secret123", {}, { throw AssertionError(it) })
                shadowOf(Looper.getMainLooper()).idle()
                // Runs the activity rule only after registration, so the app starts with this
                // learner signed in.
                base.evaluate()
            }
        }
    }

    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(signIn).around(rule)

    private val uid get() = FirebaseService.auth.currentUser!!.uid

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitText(text: String) = waitFor(hasText(text, substring = true))

    private fun records(type: String): List<OfflineRecord> =
        runBlocking { OfflineContentsSpaceManagmentHandler.getRecords(uid, type) }

    private fun waitRecords(type: String, count: Int = 1): List<OfflineRecord> {
        // Waits for exactly count records, then reads them again for the result; an extra record
        // makes it time out.
        rule.waitUntil(20_000) { records(type).size == count }
        return records(type)
    }

    private fun openFromHome(entry: String) {
        waitText("Hello, $name")
        // Granted before any screen opens, so the lens can use the camera without a permission
        // request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNode(hasText(entry) and hasClickAction() and hasAnyAncestor(hasScrollAction()))
            .performScrollTo().performClick()
    }

    /**
     * A small plain-white bitmap is enough to count as one image.
     */
    private fun photo(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    /** Answers the next activity the screen started for a result, checking what it asked for. */
    private fun answer(action: String, data: Intent) {
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        // Asserting the action catches a screen that launched the wrong kind of request.
        assertEquals(action, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    /** Master Lens is open: press capture and return a photo as the camera app does. */
    private fun capture() {
        waitText("Master Lens")
        rule.onNodeWithContentDescription("Capture").performClick()
        // ACTION_IMAGE_CAPTURE with no output Uri returns a thumbnail bitmap in the "data" extra,
        // which is what TakePicturePreview reads.
        answer(MediaStore.ACTION_IMAGE_CAPTURE, Intent().putExtra("data", photo()))
    }

    /**
     * Writes the bytes to the cache directory and returns the file's Uri.
     */
    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(rule.activity.cacheDir, name).apply { writeBytes(bytes) })

    @Test fun homeworkSolverAnswersAPhotoFromMasterLens() {
        openFromHome("Homework Solver")
        rule.onNodeWithText("Capture Document").performClick()
        capture()
        waitText("MASTER SOLUTION")
        val solved = waitRecords("SOLVED_HOMEWORK").single()
        assertEquals("Homework Solution", solved.caption)
        // The content is the failure message, so a failed check prints it; it must hold the
        // request text and show that one image was sent.
        assertTrue(solved.content, "Please solve the homework" in solved.content && "1 image" in solved.content)
    }

    @Test fun proofreadLensAnswersACaptureAndAGalleryPickFromTheLens() {
        openFromHome("Proofread Lens")
        rule.onNodeWithText("Take Photo of Text").performClick()
        capture()
        assertTrue("1 image" in waitRecords("PROOFREAD_TEXT").single().content)

        // Close the preview (the untitled button over it), then the lens's gallery button opens
        // the screen's own picker.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasScrollAction()) and !hasContentDescription("Copy")).performClick()
        rule.onNodeWithText("Take Photo of Text").performClick()
        waitText("Master Lens")
        rule.onNodeWithContentDescription("Gallery").performClick()
        // Encoded as PNG, so the picked file is a real image.
        val png = ByteArrayOutputStream().also { photo().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(file("page.png", png)))
        // The second proofread adds a record with the same caption, and both records are checked.
        assertTrue(waitRecords("PROOFREAD_TEXT", 2).all { it.caption == "Proofread Text Result" })
    }

    @Test fun universityPaperFromMasterLensIsAnalysedAndRecorded() {
        openFromHome("Paper Analyzer")
        rule.onNodeWithText("Module Name").performTextInput("Calculus")
        rule.onNodeWithText("Take Photo").performClick()
        capture()
        rule.onNodeWithText("Analyze").performScrollTo().performClick()
        waitText("MODULE: Calculus")
        val analysis = waitRecords("PAPER_ANALYSIS").single()
        assertEquals("Analysis for Calculus", analysis.caption)
        // The photo taken in Master Lens must reach the analysis as one image.
        assertTrue(analysis.content, "1 image" in analysis.content)
    }

    @Test fun universitySlidesDocumentIsInterpretedAndRecorded() {
        openFromHome("Slides Interpreter")
        rule.onNodeWithText("Module Name").performTextInput("Calculus")
        rule.onNodeWithText("Upload Document").performClick()
        // A text document is picked instead of a photo, and its file name must show before
        // Analyze.
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(file("limits.txt", "A limit describes approach.\n".toByteArray())))
        waitText("limits.txt")
        rule.onNodeWithText("Analyze").performScrollTo().performClick()
        waitText("MODULE: Calculus")
        val slides = waitRecords("SLIDES_INTERPRETATION").single()
        assertEquals("Interpretation for Calculus", slides.caption)
        // A text document reaches the model with no image.
        assertTrue(slides.content, "no image" in slides.content)
    }

    @Test fun formulaVaultListsAnUploadedFormulaAndOpensItsSheet() {
        // The sheet goes to Storage and the formula document is written directly, without the
        // developer screen.
        val sheet = rule.activity.blankPdf("mechanics.pdf")
        val category = "Mechanics $name"
        runBlocking {
            val ref = FirebaseService.storage.reference.child("formulas/$name.pdf")
            ref.putBytes(sheet.readBytes()).await()
            FirebaseService.firestore.collection("formulas").add(
                mapOf("category" to category, "description" to "Newton's second law", "formulaText" to "F = ma",
                    "pdfUrl" to ref.downloadUrl.await().toString())
            ).await()
        }
        openFromHome("Formula Vault")
        waitText(category)
        rule.onNodeWithText(category).performScrollTo()
        rule.onNodeWithText("F = ma").assertExists()
        rule.onNode(hasText("View Sheet") and hasParent(hasAnyChild(hasText("F = ma")))).performClick()
        // The viewer's title is the category followed by "Formula"; its first page must render.
        waitText("$category Formula")
        waitFor(hasContentDescription("Page 1"))
    }
}
