/*
 * Runs the learner's study features end to end under Robolectric on top of StudyTestBase, which
 * signs in a new Grade 12 learner with Mathematics and Life Sciences before MainActivity starts.
 * Tests drive screens through Compose semantics. AI output is read from the activity's plain Views
 * with waitView, and what a screen saved is checked through OfflineContentsSpaceManagmentHandler
 * records or Firestore. The model's default reply restates the prompt and counts its context
 * lines, so tests can match prompt wording. Setting GenerativeModel.nextReply instead feeds one
 * fixed marked-up reply to exercise the app's parsing. Data a screen reads is seeded in the test
 * body before that screen is opened.
 */
package com.obtera.master.study

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.ai.client.generativeai.GenerativeModel
import com.obtera.master.admin.bulkUploadPapers
import com.obtera.master.blankPdf
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.model.Announcement
import com.obtera.master.repository.AnnouncementRepository
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudyJobsTest : StudyTestBase() {

    @Test fun homeListsEntriesAndOpensEach() {
        home()
        rule.onNodeWithText("Grade 12").assertExists()
        // Announcements and Profile are icons, so they are matched by content description, not
        // text; homeEntry keeps only clickable nodes under a scrolling ancestor, so the bottom
        // bar's Profile never matches.
        val entries = listOf("Study Hub", "Ask Master", "Homework Solver", "Practice Exam", "Document Summarizer",
            "Proofread Lens", "Formula Vault", "Offline Contents", "Tutor").map { hasText(it) } +
            listOf("Announcements", "Profile").map { hasContentDescription(it) }
        for (entry in entries) {
            homeEntry(entry).performScrollTo().performClick()
            // The greeting disappearing is the proof that the tap left home; back() then returns,
            // and home() waits for the greeting again before the next entry.
            waitGone("Hello, $name")
            back()
            home()
        }
        homeEntry(hasText("Life Sciences")).performScrollTo().performClick()
        // Nothing is uploaded for Life Sciences, so tapping the subject shows the empty-state
        // message with subject and grade filled in.
        waitText("No ATP has been uploaded for Life Sciences (Grade 12) yet.")
    }

    // Flashcards ask for the same learner as notes, so the model is given the same context, here with
    // a formula from the vault, which only a learner with a grade gets.
    @Test fun notesAreWrittenAndFlashcardsShareTheirContext() {
        FirebaseService.firestore.collection("formulas").add(mapOf("category" to "Algebra", "description" to "Area", "formulaText" to "A = l * w"))
        openStudyHub()
        rule.onNodeWithText("Notes").performScrollTo().performClick()
        // The default reply restates the prompt, so this text appearing in the Views shows the
        // notes prompt named the chosen subject and chapter.
        waitView("study notes for Mathematics, Chapter: Algebra")
        // Notes must be stored as a PROVIDED_NOTES record before going back; waitRecord idles the
        // looper so the save can run.
        waitRecord("PROVIDED_NOTES")
        back()
        waitText("Specify chapter or topic")
        rule.onNodeWithText("Flashcards").performScrollTo().performClick()
        waitRecord("PRODUCED_FLASHCARDS")
        // Matches the model's context count, such as "3 lines of context" or "1 line of context",
        // so equal matches mean both prompts carried the same number of context lines.
        val context = Regex("\\d+ lines? of context")
        // single() also asserts that exactly one record of each type exists for this new learner.
        val given = listOf("PROVIDED_NOTES", "PRODUCED_FLASHCARDS").map { type ->
            context.find(runBlocking { OfflineContentsSpaceManagmentHandler.getRecords(uid, type) }.single().content)!!.value
        }
        assertEquals(given[0], given[1])
    }

    @Test fun quizShowsQuestionsAndMarksAnswers() {
        // Fixed reply in the quiz markup: [Q] question, [O] comma-separated options, [A] answer,
        // [E] explanation; it is used for one request only.
        GenerativeModel.nextReply = "[Q] What is 2+2? [O] 3, 4, 5, 6 [A] 1 [E] Add the two numbers."
        openStudyHub()
        rule.onNodeWithText("Quiz").performScrollTo().performClick()
        waitView("What is 2+2?")
        // Option rows are told apart from other buttons by a Copy-described child; the first row
        // is 3 and the second 4.
        val options = rule.onAllNodes(hasClickAction() and hasAnyDescendant(hasContentDescription("Copy")))
        options[0].performClick()
        waitText("Correct answer:")
        // Tapping the first option shows the correct answer and tapping the second hides it again,
        // so the marking takes [A] 1 as the second option.
        options[1].performClick()
        waitGone("Correct answer:")
        rule.onNodeWithText("Show full steps").assertExists()
    }

    @Test fun flashcardsFlipAndTurn() {
        // Two [Front]/[Back] pairs, so the counter reads "Card 1 of 2".
        GenerativeModel.nextReply = "[Front] Cell [Back] The unit of life [Front] DNA [Back] The genetic code"
        openStudyHub()
        rule.onNodeWithText("Flashcards").performScrollTo().performClick()
        waitText("Card 1 of 2")
        waitView("Cell")
        // Tapping the side label flips the card, which shows the back text.
        rule.onNodeWithText("Front").performClick()
        waitView("The unit of life")
        rule.onNodeWithText("Next").performClick()
        waitText("Card 2 of 2")
        waitView("DNA")
        waitRecord("PRODUCED_FLASHCARDS")
    }

    @Test fun plannerIsMade() {
        openStudyHub()
        rule.onNodeWithText("Study Planner").performScrollTo().performClick()
        // The plan text restating the prompt shows the planner was asked for the chosen subject
        // and chapter.
        waitView("study planner for Mathematics, Chapter: Algebra")
    }

    @Test fun notebookAddsEditsDeletes() {
        openStudyHub()
        rule.onNodeWithText("Notebook").performScrollTo().performClick()
        waitText("No notes yet")
        rule.onNodeWithContentDescription("Add note").performClick()
        rule.onNodeWithText("Title").performTextInput("Cells")
        rule.onNodeWithText("Note").performTextInput("Mitochondria make energy")
        rule.onNodeWithText("Save").performClick()
        waitText("Mitochondria make energy")
        // Tapping the title opens the note for editing.
        rule.onNodeWithText("Cells").performClick()
        // Once cleared, the field shows its "Title" label, so the next line finds the same field
        // by that label and types the new title.
        rule.onNode(hasSetTextAction() and hasText("Cells")).performTextClearance()
        rule.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Organelles")
        rule.onNodeWithText("Save").performClick()
        waitText("Organelles")
        // Deleting the only note must bring the empty state back.
        rule.onNodeWithContentDescription("Delete note").performClick()
        waitText("No notes yet")
    }

    @Test fun previousPaperOpensPaperMemoAndExplanation() {
        // The paper is filed under the current year, which the test then picks from the year menu.
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()
        val ctx = rule.activity
        // runBlocking waits for the upload to finish before the screen that lists papers opens.
        runBlocking {
            // The grade, subject, year and term states match what the learner then picks, so the
            // paper shows under that selection.
            bulkUploadPapers(
                listOf(Triple("Paper 1", pdf("paper.pdf"), pdf("memo.pdf"))), ctx, mutableStateOf(false),
                mutableStateOf("Grade 12"), mutableStateOf("Mathematics"), mutableStateOf(year), mutableStateOf("Term 1"),
                mutableFloatStateOf(0f), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
                mutableStateOf(null), mutableStateOf(null), mutableStateOf(null)
            )
        }
        openStudyHub()
        rule.onNodeWithText("Previous Papers").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Select year").performClick()
        rule.onNodeWithText(year).performClick()
        rule.onNodeWithContentDescription("Select term").performClick()
        rule.onNodeWithText("Term 1").performClick()
        rule.onNodeWithText("Mathematics").performClick()
        // Paper and memo each open a PDF view; a "Page 1" node shows the first page was drawn, and
        // back() returns to the paper screen.
        for (button in listOf("VIEW PAPER", "VIEW MEMO")) {
            waitText(button)
            rule.onNodeWithText(button).performClick()
            waitFor(hasContentDescription("Page 1"))
            back()
        }
        waitText("LET MASTER EXPLAIN")
        // substring is true because the button's text holds more than these words.
        rule.onNodeWithText("LET MASTER EXPLAIN", substring = true).performClick()
        // The analysis prompt is restated in the reply, and the result must be stored as a
        // PAPER_ANALYSIS record.
        waitView("Please analyze the following academic content")
        waitRecord("PAPER_ANALYSIS")
    }

    @Test fun practiceExamAnswersAndSaves() {
        home()
        homeEntry(hasText("Practice Exam")).performScrollTo().performClick()
        rule.onNodeWithText("Generate Practice Exam").performClick()
        waitText("Saved to your practice exams")
        waitView("practice exam for Grade 12 Mathematics")
        // Reads the learner's generated_exams subcollection directly; single() fails if the exam
        // was saved zero times or more than once.
        val saved = runBlocking {
            FirebaseService.firestore.collection("users").document(uid).collection("generated_exams").get().await()
        }
        assertEquals("Mathematics", saved.documents.single().getString("subject"))
    }

    @Test fun announcementsShowWhatTheDeveloperPublishedForTheLearner() {
        // One announcement per target, with ids and titles carrying the learner's name so earlier
        // runs in the same process do not collide.
        for (target in listOf("All", "High School", "University")) AnnouncementRepository().publish(
            Announcement(id = "$target-$name", title = "$target timetable $name", message = "Finals start in May.", createdBy = "Developer",
                createdAt = System.currentTimeMillis(), target = target)
        )
        home()
        homeEntry(hasContentDescription("Announcements")).performClick()
        waitText("All timetable $name")
        rule.onNodeWithText("High School timetable $name").assertExists()
        // A High School learner sees the All and High School announcements, but never the
        // University one.
        rule.onNodeWithText("University timetable $name").assertDoesNotExist()
        // Every announcement has this message, so several nodes match and only the first is
        // checked.
        rule.onAllNodesWithText("Finals start in May.")[0].assertExists()
        rule.onAllNodesWithText("NEW")[0].assertExists()
    }

    @Test fun reminderAsksPermissionAndShowsItsNotification() {
        home()
        // Reaching home must have asked for POST_NOTIFICATIONS and no other permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Fires the next scheduled alarm's PendingIntent directly instead of moving the clock; the
        // !! fails if no alarm was set.
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        // Lets the broadcast posted by the alarm run before notifications are read.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Master", shown.single().extras.getString(Notification.EXTRA_TITLE))
    }

    /**
     * Wraps the blank PDF that the activity writes under this name as a file Uri for the upload.
     */
    private fun pdf(name: String): Uri = Uri.fromFile(rule.activity.blankPdf(name))
}
