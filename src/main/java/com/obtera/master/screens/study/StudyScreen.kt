/*
 * Lets the user pick a subject or module from their profile and type a chapter or topic, then
 * sends both to one of several study destinations. A subject and a non-blank chapter must be set
 * before Flashcards, Notes, Quiz or Study Planner will open; otherwise the user gets a red message
 * and a vibration. The two choices are kept in local Compose state and copied into
 * ProfileViewModel on each change, so they survive leaving and returning. The back arrow clears
 * them in the ViewModel first, so the next visit starts empty.
 */
package com.obtera.master.screens.study

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.Note
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Style
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.model.User
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The four callbacks that take two strings receive (subject, chapter) and run only after
 * validation passes. Previous Papers and Notebook take no arguments and are never validated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudyScreen(
    onFlashcards: (String, String) -> Unit,
    onNotes: (String, String) -> Unit,
    onQuiz: (String, String) -> Unit,
    onPreviousPapers: () -> Unit,
    onPlanner: (String, String) -> Unit,
    onNotebook: () -> Unit,
    onBack: () -> Unit,
    profileViewModel: ProfileViewModel = viewModel()
) {
    // With no current user, a default User() is used, and every field below is read from it.
    val user = profileViewModel.currentUser ?: User()
    // Exact, case-sensitive match. Any other school type is treated as university: "module"
    // wording, a university-name header, and no Previous Papers button.
    val isHighSchool = remember(user.schoolType) { user.schoolType == "High School" }
    // Used when the profile has no subjects, so the dropdown never opens empty.
    val subjects = user.subjects.ifEmpty { listOf("Mathematics", "Physical Sciences", "Life Sciences", "English Home Language") }
    
    // Study profile state, seeded from the ViewModel
    var selectedSubject by remember { mutableStateOf(profileViewModel.selectedStudySubject) }
    // Seeded from the ViewModel only on first composition. Later ViewModel writes do not flow back
    // into this state.
    var chapterTopic by remember { mutableStateOf(profileViewModel.selectedStudyChapter) }
    var subjectExpanded by remember { mutableStateOf(false) }
    // An empty string means no error. The chapter field is flagged by matching this exact text.
    var validationError by remember { mutableStateOf("") }
    
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val vibrator = remember { context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }

    // Sync UI state back to ViewModel
    LaunchedEffect(selectedSubject) { profileViewModel.selectedStudySubject = selectedSubject }
    // Each effect runs after the first composition too, which writes back the same seeded value.
    LaunchedEffect(chapterTopic) { profileViewModel.selectedStudyChapter = chapterTopic }

    // Checks run in order, and only the first failure is reported. For example, subject
    // "Mathematics" with chapter "   " trims to empty and gives "Specify chapter". An empty
    // subject reports the subject message even if the chapter is also blank.
    fun validateAndNavigate(action: () -> Unit) {
        val error = when {
            selectedSubject.isEmpty() -> if (isHighSchool) "Specify subject" else "Specify module"
            chapterTopic.trim().isEmpty() -> "Specify chapter"
            else -> ""
        }

        if (error.isNotEmpty()) {
            validationError = error
            // Vibrates for 500 ms at the device's default strength.
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
            // Each failed tap starts its own one-second clear. Taps at 0 s and 0.6 s both clear at
            // 1.0 s, so the second message shows for only 0.4 s.
            scope.launch {
                delay(1000)
                validationError = ""
            }
        } else {
            // The action reads the current state, so the chapter is passed untrimmed.
            action()
        }
    }

    // The back arrow empties both ViewModel selections before calling onBack. Every other way off
    // this screen keeps them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Study Hub") },
                navigationIcon = {
                    IconButton(onClick = { 
                        profileViewModel.selectedStudySubject = ""
                        profileViewModel.selectedStudyChapter = ""
                        onBack() 
                    }) {
                        Icon(Icons.Default.ArrowBack, null)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shown only for non-high-school users.
            if (!isHighSchool) {
                Text(
                    text = user.varsityName.uppercase(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.align(Alignment.Start).padding(bottom = 12.dp)
                )
            }

            Box(modifier = Modifier.fillMaxWidth()) {
                // The placeholder is the field's actual value, not a hint, so the field never
                // looks empty.
                val displaySubject = selectedSubject.ifEmpty { if (isHighSchool) "Select Subject" else "Select Module" }
                
                // Read-only and ignores typing. Clicking the field or its arrow opens the menu.
                OutlinedTextField(
                    value = displaySubject,
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.fillMaxWidth().clickable { subjectExpanded = true },
                    label = { Text(if (isHighSchool) "Selected Subject" else "Selected Module") },
                    trailingIcon = { IconButton(onClick = { subjectExpanded = true }) { Icon(Icons.Default.ArrowDropDown, null) } }
                )
                // Picking an item sets the subject and closes the menu. Dismissing closes it
                // without changing the subject.
                DropdownMenu(expanded = subjectExpanded, onDismissRequest = { subjectExpanded = false }, modifier = Modifier.fillMaxWidth(0.9f)) {
                    subjects.forEach { subject ->
                        DropdownMenuItem(text = { Text(subject) }, onClick = { selectedSubject = subject; subjectExpanded = false })
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Only the chapter message marks this field as an error. A missing subject shows text
            // without highlighting anything.
            OutlinedTextField(
                value = chapterTopic, 
                onValueChange = { chapterTopic = it }, 
                modifier = Modifier.fillMaxWidth(), 
                label = { Text("Specify chapter or topic") },
                isError = validationError == "Specify chapter",
                shape = RoundedCornerShape(8.dp)
            )

            // This single message line sits under the chapter field, whichever check failed.
            if (validationError.isNotEmpty()) {
                Text(text = validationError, color = Color.Red, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Hub Buttons
            StudyHubButton("Flashcards", Icons.Default.Style) { validateAndNavigate { onFlashcards(selectedSubject, chapterTopic) } }
            StudyHubButton("Notes", Icons.Default.Note) { validateAndNavigate { onNotes(selectedSubject, chapterTopic) } }
            StudyHubButton("Quiz", Icons.Default.Quiz) { validateAndNavigate { onQuiz(selectedSubject, chapterTopic) } }
            // Previous Papers appears only for high school users and opens without needing a
            // subject or chapter.
            if (isHighSchool) {
                StudyHubButton("Previous Papers", Icons.Default.HistoryEdu, onPreviousPapers)
            }
            StudyHubButton("Study Planner", Icons.Default.Event) { validateAndNavigate { onPlanner(selectedSubject, chapterTopic) } }
            // Notebook is always shown and skips validation.
            StudyHubButton("Notebook", Icons.Default.Book, onNotebook)
        }
    }
}

/**
 * Full-width, 56 dp tall button with a left-aligned icon and label. The click handler is passed
 * through unchanged.
 */
@Composable
fun StudyHubButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).height(56.dp), shape = RoundedCornerShape(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null)
            Spacer(Modifier.width(16.dp))
            Text(text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
