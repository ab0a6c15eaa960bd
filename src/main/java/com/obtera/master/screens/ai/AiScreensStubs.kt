/*
 * Five composables here render only their own name as text, and the practice exam screen is the
 * one with behaviour. It reads the current user from ProfileViewModel and keeps the chosen
 * subject, menu visibility, exam text and saved flag in remembered state. A button press goes
 * straight to generate() or through AdService first. generate() clears the old result, sends a
 * prompt to AiViewModel.askMaster, and in its callback stores the response and hands it to
 * AiRepository for saving. AiViewModel.isLoading decides whether a spinner or the result is drawn.
 */
package com.obtera.master.screens.ai

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.repository.AiRepository
import com.obtera.master.service.AdService
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel

/**
 * Takes no arguments and holds no state; like the other single-text screens it only shows its
 * name.
 */
@Composable
fun AiTutorScreen() {
    Text("AiTutorScreen")
}

@Composable
fun HomeworkSolverScreen() {
    Text("HomeworkSolverScreen")
}

@Composable
fun PdfSummarizerScreen() {
    Text("PdfSummarizerScreen")
}

/**
 * A practice exam for one of the learner's subjects (modules for university learners), asked of
 * Master after the rewarded-ad gate, shown as Markdown and saved to users/{uid}/generated_exams.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PracticeExamGeneratorScreen(
    onBack: () -> Unit,
    profileViewModel: ProfileViewModel,
    aiViewModel: AiViewModel = viewModel()
) {
    val context = LocalContext.current
    // A blank User stands in when no one is loaded, so later reads of grade, premium and the
    // subject lists need no null checks.
    val user = profileViewModel.currentUser ?: User()
    // Takes the first non-empty list in the order subjects, modules, enrolledCourses. For example,
    // empty subjects and modules ["Calculus"] give ["Calculus"]. If all three are empty, the menu
    // has no items and subject stays empty, which keeps the button disabled.
    val subjects = user.subjects.ifEmpty { user.modules }.ifEmpty { user.enrolledCourses }
    // Seeded only on first composition because remember has no keys, so a later change to the
    // user's lists does not reset the chosen subject.
    var subject by remember { mutableStateOf(subjects.firstOrNull() ?: "") }
    var expanded by remember { mutableStateOf(false) }
    var exam by remember { mutableStateOf("") }
    // Becomes true only in the repository's success callback for the latest generation.
    var saved by remember { mutableStateOf(false) }

    // Resets exam and saved on every call, so the previous result and its saved notice are not
    // shown while a new request runs.
    fun generate() {
        exam = ""
        saved = false
        // Grade and subject are inserted as they are; for example, grade "Grade 12" and subject
        // "Physics" give "...practice exam for Grade 12 Physics in the style...".
        val prompt = "Generate a full practice exam for ${user.grade} $subject in the style of a final examination paper, " +
            "with numbered questions, marks per question and a memorandum at the end."
        // The response is shown as soon as it arrives, and the save runs afterwards, so the
        // display does not wait for storage.
        aiViewModel.askMaster(prompt, user, isPremium = user.premium) { response ->
            exam = response
            // Stores the subject and grade as they were when the response arrived, with a
            // device-clock timestamp in epoch milliseconds.
            val examData = hashMapOf<String, Any>(
                "subject" to subject,
                "grade" to user.grade,
                "content" to response,
                "timestamp" to System.currentTimeMillis()
            )
            // A new repository is created for each save. The first lambda marks success, and the
            // trailing lambda's argument goes straight into a short Toast.
            AiRepository().saveGeneratedExam(examData, { saved = true }) {
                Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Practice Exam", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
            )
        },
        containerColor = if (AppState.isDarkMode()) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(Modifier.fillMaxWidth()) {
                // The field is read-only with a no-op onValueChange, so it only displays a value.
                // It shows "Select Subject" while empty, and only its trailing icon opens the
                // menu.
                OutlinedTextField(
                    value = subject.ifEmpty { "Select Subject" },
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Subject") },
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = { IconButton(onClick = { expanded = true }) { Icon(Icons.Default.ArrowDropDown, "Select subject") } }
                )
                // Picking an item both sets the subject and closes the menu; dismissing it changes
                // nothing.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    subjects.forEach { s ->
                        DropdownMenuItem(text = { Text(s) }, onClick = { subject = s; expanded = false })
                    }
                }
            }
            // A context that is not an Activity also skips the ad and generates directly. The
            // button is disabled while no subject is chosen or a request is loading, which
            // prevents overlapping requests.
            Button(
                onClick = {
                    val activity = context as? Activity
                    // Premium users skip the ad; the ad's callback runs even when none is loaded.
                    if (user.premium || activity == null) generate()
                    else AdService.showRewardedInterstitialAd(activity) { generate() }
                },
                enabled = subject.isNotEmpty() && !aiViewModel.isLoading,
                modifier = Modifier.fillMaxWidth().height(56.dp)
            ) { Text("Generate Practice Exam") }
            // While loading, the spinner replaces any result. Because generate() empties exam,
            // nothing appears below the button until a new response arrives.
            if (aiViewModel.isLoading) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else if (exam.isNotEmpty()) {
                // Shown only after the save callback succeeds, above the exam text.
                if (saved) Text("Saved to your practice exams", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                SmartChatRenderer(exam)
            }
        }
    }
}

/**
 * Takes no arguments and only shows its own name.
 */
@Composable
fun FlashcardGeneratorScreen() {
    Text("FlashcardGeneratorScreen")
}

@Composable
fun TeacherVideoScreen() {
    Text("TeacherVideoScreen")
}
