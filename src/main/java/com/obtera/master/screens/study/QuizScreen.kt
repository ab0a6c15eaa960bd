/*
 * Shows a multiple-choice quiz for one subject and chapter, built from a prompt sent to askMaster,
 * and puts a rewarded ad in front of it unless the current user is premium. A first effect sets
 * adShown when the ad callback fires or when the ad is skipped. A second effect, keyed on adShown,
 * sends the prompt and parses the tagged reply into QuizQuestion objects. A spinner shows until
 * adShown is true and parsing has cleared isLoading. The screen keeps the chosen answers, and each
 * QuizItem keeps only its own explanation toggle.
 */
package com.obtera.master.screens.study

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.service.AdService
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.launch

/**
 * All quiz state here is held in remembered Compose state, so it lasts only as long as this
 * composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuizScreen(subject: String, chapter: String, onBack: () -> Unit, aiViewModel: AiViewModel = viewModel(), profileViewModel: ProfileViewModel = viewModel()) {
    var quizQuestions by remember { mutableStateOf<List<QuizQuestion>>(emptyList()) }
    // Maps a question's position in quizQuestions to the option index the user picked. A missing
    // key means the question is unanswered, and picking again replaces the entry.
    var selectedAnswers by remember { mutableStateOf(mapOf<Int, Int>()) }
    // Becomes true once the quiz may be shown, and the question request waits on it.
    var adShown by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    // Guards recordQuizResponse so it runs once even if askMaster calls back more than once.
    var resultRecorded by remember { mutableStateOf(false) }
    val context = androidx.compose.ui.platform.LocalContext.current

    // Runs once when the screen enters composition. A non-premium user only gets past the ad when
    // its completion callback fires. A context that is not an Activity skips the ad, because the
    // ad call takes an Activity.
    LaunchedEffect(Unit) {
        val currentUser = profileViewModel.currentUser ?: User()
        if (currentUser.premium) {
            adShown = true
        } else {
            val activity = context as? Activity
            if (activity != null) {
                AdService.showRewardedInterstitialAd(activity) { adShown = true }
            } else {
                adShown = true
            }
        }
    }

    // Restarts whenever adShown changes. The isEmpty check keeps a repeat launch from requesting a
    // second quiz once questions exist.
    LaunchedEffect(adShown) {
        if (adShown && quizQuestions.isEmpty()) {
            val currentUser = profileViewModel.currentUser ?: User()
            // The parser below relies on this tag layout: [Q], [O], [A] and [E] in that order for
            // each question, options separated by commas, and the answer given as one digit.
            val prompt = """
                Generate 20 multiple choice questions for $subject, Chapter: $chapter.
                Format EXACTLY like this for each question:
                [Q] Question text
                [O] Option A, Option B, Option C, Option D
                [A] IndexOfCorrect(0-3)
                [E] Easy step-by-step explanation to reach the answer.
                Jump straight into the quiz. Include academic diagrams/descriptions where needed.
            """.trimIndent()

            aiViewModel.askMaster(prompt, currentUser, isPremium = currentUser.premium) { result ->
                // Record result once when we get first response
                if (!resultRecorded) {
                    resultRecorded = true
                    // Recording runs in a new main-dispatcher scope instead of this effect's
                    // scope, so cancelling this effect does not cancel it.
                    kotlinx.coroutines.MainScope().launch {
                        recordQuizResponse(result, chapter)
                    }
                }
                val list = mutableListOf<QuizQuestion>()
                // Each callback reparses the whole reply and replaces the list. Example: the block
                // " What is 2+2?\n[O] 3, 4, 5, 6\n[A] 1\n[E] Add them." yields question "What is
                // 2+2?", options [3, 4, 5, 6], answer 1 and explanation "Add them.".
                result.split("[Q]").filter { it.isNotBlank() }.forEach { block ->
                    try {
                        val q = block.substringBefore("[O]").trim()
                        // Options are split on every comma, so an option that contains a comma
                        // becomes two entries. Blocks with fewer than four parts are dropped at
                        // the size check below.
                        val o = block.substringAfter("[O]").substringBefore("[A]").trim().split(",").map { it.trim() }
                        // Only the first character is read, so "[A] 2)" gives 2. A non-digit
                        // throws, and the catch drops that block.
                        val a = block.substringAfter("[A]").substringBefore("[E]").trim().take(1).toInt()
                        val e = block.substringAfter("[E]").trim()
                        if (o.size >= 4) list.add(QuizQuestion(q, o, a, e))
                    } catch (ignored: Exception) {}
                }
                // Clearing isLoading here ends the spinner even when no block parsed, which leaves
                // an empty list.
                quizQuestions = list
                isLoading = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$subject Quiz", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } }
            )
        }
    ) { padding ->
        if (!isLoading && adShown) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // The item position serves both as the displayed question number and as the key
                // into selectedAnswers.
                itemsIndexed(quizQuestions) { index, question ->
                    QuizItem(
                        index = index,
                        question = question,
                        selectedOption = selectedAnswers[index],
                        onOptionSelected = { opt -> selectedAnswers = selectedAnswers + (index to opt) }
                    )
                }
            }
        } else {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        }
    }
}

/**
 * Draws one question with a numbered badge and tappable option cards. Once an option is chosen, it
 * also shows feedback and an explanation toggle. The caller owns the selection; only showSteps is
 * local, and it starts hidden.
 */
@Composable
fun QuizItem(index: Int, question: QuizQuestion, selectedOption: Int?, onOptionSelected: (Int) -> Unit) {
    var showSteps by remember { mutableStateOf(false) }
    
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge is gray while unanswered. It turns green when the chosen index equals
            // correctAnswer and red otherwise.
            Surface(
                modifier = Modifier.size(28.dp),
                shape = CircleShape,
                color = if (selectedOption == null) Color.Gray else if (selectedOption == question.correctAnswer) Color.Green else Color.Red
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text("${index + 1}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(12.dp))
            SmartChatRenderer(question.question, color = MaterialTheme.colorScheme.onBackground)
        }
        
        Spacer(Modifier.height(12.dp))
        
        // Only the chosen card is tinted, green if correct and red if not. The correct option gets
        // no highlight of its own, which is why its text is repeated below after a wrong pick.
        question.options.forEachIndexed { optIndex, option ->
            val selected = selectedOption == optIndex
            val isCorrect = question.correctAnswer == optIndex
            
            // Tapping any card reports its index upward, so the user can change an answer and the
            // colours follow the new choice.
            OutlinedCard(
                onClick = { onOptionSelected(optIndex) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.outlinedCardColors(
                    containerColor = if (selected && isCorrect) Color.Green.copy(alpha = 0.1f) 
                    else if (selected && !isCorrect) Color.Red.copy(alpha = 0.1f) 
                    else Color.Transparent
                ),
                border = BorderStroke(1.dp, if (selected && isCorrect) Color.Green else if (selected && !isCorrect) Color.Red else Color.LightGray)
            ) {
                Box(Modifier.padding(12.dp)) {
                    SmartChatRenderer(option, color = MaterialTheme.colorScheme.onSurface)
                }
            }
        }

        if (selectedOption != null) {
            // After a wrong pick, the correct option's text is shown, looked up in options by
            // correctAnswer.
            if (selectedOption != question.correctAnswer) {
                Column(modifier = Modifier.padding(top = 4.dp)) {
                    Text("Correct answer:", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    SmartChatRenderer(question.options[question.correctAnswer], color = Color(0xFF2E7D32))
                }
            }
            
            Spacer(Modifier.height(8.dp))
            Text(
                if (showSteps) "Hide steps" else "Show full steps",
                modifier = Modifier.clickable { showSteps = !showSteps }.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
            
            // The explanation from the [E] tag renders only while showSteps is on, and the toggle
            // itself appears only after an answer is chosen.
            if (showSteps) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.1f)
                ) {
                    SmartChatRenderer(question.explanation, Modifier.padding(12.dp), MaterialTheme.colorScheme.onSurface)
                }
            }
        }
    }
}
