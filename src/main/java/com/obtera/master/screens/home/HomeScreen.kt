/*
 * Builds the home dashboard from the current profile: a greeting with the grade or the university
 * and course, a two-column grid of tool entries, and a list of the learner's subjects or modules.
 * Each tool is a HomeEntry that pairs a title and icon with one of the navigation callbacks. Two
 * entries appear only when schoolType is "University". The screen keeps no state of its own. It
 * reads ProfileViewModel.currentUser on every composition and falls back to a default User, so
 * everything shown follows that object.
 */
package com.obtera.master.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.Spellcheck
import androidx.compose.material.icons.filled.VideoCameraFront
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obtera.master.model.User
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.ProfileViewModel

/**
 * Pairs a tile's title and icon with the callback it runs. The order of the entries list below is
 * the order of the tiles in the grid, left to right, then top to bottom.
 */
private class HomeEntry(val title: String, val icon: ImageVector, val onClick: () -> Unit)

/**
 * The learner's name and grade, an entry for each tool, and the learner's subjects, each opening
 * its ATP. The Sadie and Cambridge callbacks are kept for the callers but offer no entry: their
 * browsers do not exist.
 */
@Composable
fun HomeScreen(
    onGoToSubjects: () -> Unit,
    onGoToStudyHub: () -> Unit,
    onGoToAsk: () -> Unit,
    onGoToProfile: () -> Unit,
    onGoToAnnouncements: () -> Unit,
    onGoToHomeworkSolver: () -> Unit,
    onGoToPracticeExam: () -> Unit,
    onGoToPdfSummarizer: () -> Unit,
    onGoToAtpViewer: (String) -> Unit,
    onGoToSadiePublic: () -> Unit,
    onGoToSadieAsk: () -> Unit,
    onGoToCambridgePublic: () -> Unit,
    onGoToCambridgeAsk: () -> Unit,
    onGoToFormulaVault: () -> Unit,
    onGoToOfflineContents: () -> Unit,
    onGoToProofreadLens: () -> Unit,
    onGoToVarsityPaperAnalyzer: () -> Unit,
    onGoToVarsitySlidesInterpreter: () -> Unit,
    profileViewModel: ProfileViewModel
) {
    /**
     * A default User stands in until a profile is loaded, so the name, level and subject sections
     * fall back to their blank-value handling.
     */
    val user = profileViewModel.currentUser ?: User()
    /**
     * An exact, case-sensitive string match. Any other schoolType value gets the school layout.
     */
    val isUniversity = user.schoolType == "University"
    /**
     * AppState.isDarkMode() is read here on each composition, and these two colours are reused by
     * every tile, subject card and text below.
     */
    val textColor = if (AppState.isDarkMode()) Color.White else Color.Black
    val cardColor = if (AppState.isDarkMode()) Color(0xFF1E1E1E) else Color.White
    /**
     * listOfNotNull drops the null university-only entries so the grid has no gaps. A school
     * learner gets 9 tiles and a university learner gets 11. "Tutor" runs onGoToSubjects.
     */
    val entries = listOfNotNull(
        HomeEntry("Study Hub", Icons.Default.AutoStories, onGoToStudyHub),
        HomeEntry("Ask Master", Icons.AutoMirrored.Filled.Chat, onGoToAsk),
        HomeEntry("Homework Solver", Icons.Default.CameraAlt, onGoToHomeworkSolver),
        HomeEntry("Practice Exam", Icons.Default.Quiz, onGoToPracticeExam),
        HomeEntry("Document Summarizer", Icons.Default.Description, onGoToPdfSummarizer),
        HomeEntry("Proofread Lens", Icons.Default.Spellcheck, onGoToProofreadLens),
        HomeEntry("Formula Vault", Icons.Default.Calculate, onGoToFormulaVault),
        HomeEntry("Offline Contents", Icons.Default.Folder, onGoToOfflineContents),
        if (isUniversity) HomeEntry("Paper Analyzer", Icons.Default.FactCheck, onGoToVarsityPaperAnalyzer) else null,
        if (isUniversity) HomeEntry("Slides Interpreter", Icons.Default.Slideshow, onGoToVarsitySlidesInterpreter) else null,
        HomeEntry("Tutor", Icons.Default.VideoCameraFront, onGoToSubjects)
    )
    // University learners keep modules (onboarding files them as enrolled courses), not subjects.
    val subjects = user.subjects.ifEmpty { user.modules }.ifEmpty { user.enrolledCourses }

    /**
     * The padding comes after verticalScroll, so it scrolls along with the content instead of
     * framing the viewport.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The name column takes weight 1f, which pushes the two icon buttons to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Hello, ${user.name.ifBlank { "Learner" }}",
                    color = textColor,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                // For university learners, varsityName and courseName are joined with " · " after
                // blank ones are dropped. Both set gives "Uni · Course", only a course gives just
                // the course, and neither gives an empty string. For school learners the stored
                // grade is shown as is.
                val level = if (isUniversity) listOf(user.varsityName, user.courseName).filter { it.isNotBlank() }.joinToString(" · ") else user.grade
                // An empty or blank level hides the line instead of leaving an empty gap.
                if (level.isNotBlank()) {
                    Text(level, color = MasterBlue, style = MaterialTheme.typography.titleMedium)
                }
            }
            // Announcements and Profile live here rather than in the grid, so they are always in
            // the header.
            IconButton(onClick = onGoToAnnouncements) { Icon(Icons.Default.Notifications, "Announcements", tint = textColor) }
            IconButton(onClick = onGoToProfile) { Icon(Icons.Default.AccountCircle, "Profile", tint = textColor) }
        }

        // Splits the tiles into rows of two. 9 tiles give four full rows and one row with a single
        // tile, and 11 tiles give five full rows and one single.
        entries.chunked(2).forEach { row ->
            // Both cards of a row take the taller one's height, so a two-line title is not cut.
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // weight(1f) splits the row width evenly. heightIn keeps each tile at least 104dp
                // tall, even when both titles fit on one line.
                row.forEach { entry ->
                    Card(
                        onClick = entry.onClick,
                        modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 104.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = cardColor),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                    ) {
                        Column(
                            Modifier.fillMaxSize().padding(12.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(entry.icon, null, tint = MasterBlue, modifier = Modifier.size(32.dp))
                            Spacer(Modifier.height(8.dp))
                            Text(entry.title, color = textColor, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // An odd last entry keeps half the width, like the others.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // The section is hidden only when subjects, modules and enrolledCourses are all empty.
        if (subjects.isNotEmpty()) {
            // The heading follows isUniversity, not which of the three lists actually supplied the
            // names.
            Text(
                if (isUniversity) "My Modules" else "My Subjects",
                color = textColor,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp)
            )
            // Each name is passed unchanged to onGoToAtpViewer. This is a plain forEach with no
            // keys, so a repeated name simply draws twice.
            subjects.forEach { subject ->
                Card(
                    onClick = { onGoToAtpViewer(subject) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = cardColor)
                ) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.AutoMirrored.Filled.MenuBook, null, tint = MasterBlue)
                        Spacer(Modifier.width(16.dp))
                        Text(subject, color = textColor, modifier = Modifier.weight(1f))
                        // A fixed "ATP" tag on every card, marking what a tap opens.
                        Text("ATP", color = Color.Gray, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}
