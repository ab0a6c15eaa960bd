/*
 * Drives three AI features end to end through MainActivity's Compose UI under Robolectric: asking
 * a question with retry, copy and history, summarising uploaded text, Word and PDF files, and
 * listing saved offline contents. The RuleChain runs signIn before the activity rule, so the newly
 * registered learner is already signed in when MainActivity starts and the home greeting shows
 * their name. Helpers wait on semantics nodes, read the Markwon-drawn TextViews through viewTexts,
 * and load the OfflineRecord lists stored for the current uid to check what each screen saved. A
 * file pick is answered by handing a result straight to the activity's pending request.
 */
package com.obtera.master.ai

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.ai.client.generativeai.GenerativeModel
import com.obtera.master.MainActivity
import com.obtera.master.viewTexts
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.OffflineContentsSpaceManagement.OfflineRecord
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.repository.AuthRepository
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
 * The AI jobs of ask Master, the document summarizer and offline contents, each started from
 * MainActivity by a fresh learner registered through the app's AuthRepository.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiJobsTest {
    /**
     * A random six-character suffix gives each test instance its own learner name, and so its own
     * email address, so no two registrations in a run share an account.
     */
    private val name = "Lerato" + UUID.randomUUID().toString().take(6)

    private val signIn = object : ExternalResource() {
        override fun before() {
            val user = User(
                name = name, email = "$name@example.com", loginType = "EMAIL", learningType = "High School",
                schoolType = "High School", grade = "Grade 11", subjects = listOf("Life Sciences")
            )
            // The failure callback throws, which turns a refused registration into a test error
            // instead of leaving nobody signed in.
            AuthRepository().registerWithEmail(user, "secret123", {}, { throw AssertionError(it) })
            // Runs the main-looper work queued by registration, so its callbacks finish before the
            // activity rule starts MainActivity.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * signIn is the outer rule, so its before() completes ahead of the activity launch; with the
     * order swapped, MainActivity would start with no user signed in.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(signIn).around(rule)

    /**
     * Read again on every access and throws if no user is signed in, so it is valid only after
     * signIn has run.
     */
    private val uid get() = FirebaseService.auth.currentUser!!.uid

    /**
     * Polls for up to 20 seconds until at least one node matches; waitUntil throws a timeout if
     * that never happens.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitText(text: String) = waitFor(hasText(text, substring = true))

    /**
     * runBlocking makes the stored-record read synchronous, so it can sit inside a waitUntil
     * condition and be polled.
     */
    private fun records(type: String): List<OfflineRecord> =
        runBlocking { OfflineContentsSpaceManagmentHandler.getRecords(uid, type) }

    /** Markwon draws the explanation and summaries into TextViews, outside the semantics tree. */
    private fun viewTexts(): List<String> = rule.activity.viewTexts()

    private fun openFromHome(entry: String) {
        waitText("Hello, $name")
        // Requiring a clickable node under a scrollable ancestor singles out the home list entry
        // from other nodes with the same text; it is scrolled into view before the click.
        rule.onNode(hasText(entry) and hasClickAction() and hasAnyAncestor(hasScrollAction()))
            .performScrollTo().performClick()
    }

    /** Plays the system picker's part: answers the screen's GetContent request with [uri]. */
    private fun pick(uri: Uri) {
        // Lets the upload click launch its request first, so nextStartedActivityForResult returns
        // that request and receiveResult answers it with RESULT_OK and the file Uri as data.
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Asks once and gets the default reply, retries with a queued reply that replaces the first
     * answer, copies it, starts a new chat, then restores the chat from history.
     */
    @Test fun askMasterStreamsRetriesClearsAndReopensHistory() {
        openFromHome("Ask Master")
        rule.onNodeWithTag("askInput").performTextInput("What is photosynthesis?")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor(hasTestTag("answerBox") and hasText("What is photosynthesis?", substring = true))
        // With no reply queued, the explanation starts with this phrase; it is drawn in a
        // TextView, so only viewTexts can see it.
        rule.waitUntil(20_000) { viewTexts().any { it.startsWith("Explanation: I was given") } }

        val reply = "Plants make sugar from light.\n\nChlorophyll captures \\(E = hf\\) from sunlight."
        // Queued before Try again, so the retry, not the first ask, receives this text with its
        // escaped inline math.
        GenerativeModel.nextReply = reply
        rule.onNodeWithText("Try again").performClick()
        waitFor(hasTestTag("answerBox") and hasText("Plants make sugar from light."))
        // Exactly one answer box remains, so a retry replaces the answer rather than adding
        // another.
        assertEquals(1, rule.onAllNodes(hasTestTag("answerBox")).fetchSemanticsNodes().size)
        // singleOrNull requires exactly one AI_HISTORY record, now holding the retried text, so
        // the retry updates the saved chat instead of adding a second one.
        rule.waitUntil(20_000) { records("AI_HISTORY").singleOrNull()?.content?.contains("Chlorophyll") == true }
        // The inline math is drawn as math, not as escaped brackets.
        rule.waitUntil(20_000) { viewTexts().any { "captures E = hf from sunlight" in it } }

        rule.onNodeWithContentDescription("Copy").performClick()
        // The clipboard must hold the raw reply, escapes included, not the rendered math.
        val copied = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(reply, copied)
        // Copy also puts the same text into the question field.
        rule.onNodeWithTag("askInput").assertTextEquals(copied.toString())

        rule.onNodeWithText("New Chat").performClick()
        // New Chat removes every answer box from the screen.
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("answerBox")).fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithContentDescription("History").performClick()
        waitText("What is photosynthesis?")
        rule.onNodeWithText("What is photosynthesis?").performClick()
        // Opening the history entry brings back the retried answer, not the first one.
        waitFor(hasTestTag("answerBox") and hasText("Plants make sugar from light."))
    }

    /**
     * Uploads a text file, a PDF and a Word file in that order and expects the summary record
     * count to rise by one after each.
     */
    @Test fun textDocumentAndPdfAreSummarisedAndRecorded() {
        val context = rule.activity
        val text = File(context.cacheDir, "cells.txt").apply { writeText("Cells are the basic unit of life.\n") }
        // A field code and a tracked deletion, each on its own line, which a reader doesn't see.
        val docx = File(context.cacheDir, "cells.docx")
        // A .docx is a zip; this one holds only word/document.xml, and the later content
        // comparison needs its first paragraph to be the only text taken from it.
        ZipOutputStream(docx.outputStream()).use {
            it.putNextEntry(ZipEntry("word/document.xml"))
            it.write(("<w:document xmlns:w=\"urn:w\"><w:body><w:p><w:r><w:t>Cells are the basic unit of life.</w:t></w:r></w:p>" +
                "<w:p><w:r><w:instrText> PAGE </w:instrText></w:r></w:p>" +
                "<w:p><w:del><w:r><w:delText>Cells are rare.</w:delText></w:r></w:del></w:p></w:body></w:document>").toByteArray())
        }
        val pdf = File(context.cacheDir, "osmosis.pdf")
        // PDFBox on Android must be initialised with a Context before fonts are used or documents
        // are written.
        PDFBoxResourceLoader.init(context)
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use {
                // One line of Helvetica text placed 72 points from the left and 700 up gives the
                // PDF a text layer that can be extracted.
                it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(72f, 700f)
                it.showText("Osmosis moves water across a membrane."); it.endText()
            }
            doc.save(pdf)
        }

        openFromHome("Document Summarizer")
        // Each pair is a file and the record count expected once it is summarised: text 1, PDF 2,
        // Word 3.
        for ((file, count) in listOf(text to 1, pdf to 2, docx to 3)) {
            rule.onNodeWithText("Upload Document").performClick()
            pick(Uri.fromFile(file))
            rule.waitUntil(20_000) { records("DOCUMENT_SUMMARY").size == count }
            // The status message confirms the screen finished, not only the storage write.
            waitText("Summary saved to your offline contents.")
        }
        val summaries = records("DOCUMENT_SUMMARY")
        // Records come back newest first, so the captions are in the reverse of the upload order.
        assertEquals(listOf("Summary: cells.docx", "Summary: osmosis.pdf", "Summary: cells.txt"), summaries.map { it.caption })
        // The model got the same lines from the Word file as from the text file.
        assertEquals(summaries[2].content, summaries[0].content)
        // Each short file fits in one part, so every summary carries the 1/1 marker and the
        // completion line.
        assertTrue(summaries.all { "final part (1/1)" in it.content && "Document Processing Complete" in it.content })
        assertTrue(viewTexts().any { "final part (1/1)" in it })
    }

    /**
     * Seeds a notes record and a chat record directly, checks the list order, opens the notes in
     * the reader, then continues the chat in Ask Master.
     */
    @Test fun offlineContentsListsOpensAndContinuesAChat() {
        runBlocking {
            OfflineContentsSpaceManagmentHandler.recordService(
                userId = uid, serviceType = "PROVIDED_NOTES", content = "Mitosis has four phases.", caption = "Notes on mitosis"
            )
            // The pause makes the chat record strictly newer than the notes, so the newest-first
            // check below has a fixed answer.
            Thread.sleep(5)
            // Turns are tagged [USER] and [AI] and separated by a ---CHAT_MSG--- line; Continue AI
            // Conversation must turn this back into a question and an answer box.
            OfflineContentsSpaceManagmentHandler.recordService(
                userId = uid, serviceType = "AI_HISTORY", caption = "What is osmosis?",
                content = "[USER]: What is osmosis?\n---CHAT_MSG---\n[AI]: Water moves across a membrane.\n\nFrom dilute to concentrated."
            )
        }
        openFromHome("Offline Contents")
        waitText("Notes on mitosis")
        fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        // A smaller top coordinate is higher on screen, so the chat saved last is listed above the
        // notes.
        assertTrue("newest first", top("What is osmosis?") < top("Notes on mitosis"))

        rule.onNodeWithText("Notes on mitosis").performClick()
        rule.waitUntil(20_000) { viewTexts().any { "Mitosis has four phases." in it } }
        // Back goes through the dispatcher on the UI thread, as a system back press would.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        waitText("What is osmosis?")
        rule.onNodeWithText("What is osmosis?").performClick()
        waitText("Continue AI Conversation")
        rule.onNodeWithText("Continue AI Conversation").performClick()
        waitFor(hasTestTag("answerBox") and hasText("Water moves across a membrane."))
        // The restored question is shown beside its answer.
        rule.onNodeWithText("What is osmosis?").assertExists()
    }
}
