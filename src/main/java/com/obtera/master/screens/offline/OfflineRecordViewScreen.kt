/*
 * Shows one saved offline record, read from the signed-in user's offline_contents collection in
 * Firestore, and picks a layout from the record's serviceType. OfflineRecordViewScreen fetches the
 * document once per recordId and userId into Compose state, then shows a spinner, a not-found
 * message or the record. Flashcard and quiz records are parsed from tagged text into cards, and
 * content that yields no cards falls back to RenderSimpleContent. History records also get a
 * button that passes the raw content to onContinueChat.
 */
package com.obtera.master.screens.offline

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtera.master.OffflineContentsSpaceManagement.OfflineRecord
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.firebase.FirebaseService
import kotlinx.coroutines.tasks.await

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineRecordViewScreen(
    serviceType: String,
    recordId: String,
    userId: String,
    onBack: () -> Unit,
    onContinueChat: ((String) -> Unit)? = null
) {
    // Stays null both when the document is absent and when the fetch throws, so both cases end on
    // the same not-found text.
    var record by remember { mutableStateOf<OfflineRecord?>(null) }
    // Starts true so the first frame shows the spinner; the effect's finally block is the only
    // place it is cleared.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on recordId and userId, so the fetch reruns when either changes; a change to
    // serviceType alone does not refetch.
    LaunchedEffect(recordId, userId) {
        // A blank userId cannot form a document path, so loading ends at once and the not-found
        // message appears.
        if (userId.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }
        try {
            // await suspends until the Firestore task completes and rethrows its failure, which
            // the catch below logs.
            val doc = FirebaseService.firestore.collection("users").document(userId)
                .collection("offline_contents").document(recordId)
                .get()
                .await()
            // A missing document is not an error; record simply stays null.
            if (doc.exists()) {
                // Each absent field gets a default (empty string, 0L or empty map); extraData is
                // kept only when the stored value is a Map.
                record = OfflineRecord(
                    id = doc.id,
                    serviceType = doc.getString("serviceType") ?: "",
                    caption = doc.getString("caption") ?: "",
                    date = doc.getString("date") ?: "",
                    timestamp = doc.getLong("timestamp") ?: 0L,
                    content = doc.getString("content") ?: "",
                    extraData = doc.get("extraData") as? Map<String, Any> ?: emptyMap()
                )
            }
        } catch (e: Exception) {
            Log.e("OfflineDetail", "Failed to fetch record details", e)
        } finally {
            // Runs after success, a missing document and an exception alike, so the spinner does
            // not outlast the fetch.
            isLoading = false
        }
    }

    // The title comes from the serviceType argument, not the loaded record, e.g. "AI_HISTORY"
    // becomes "ai history" and then "Ai history".
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(serviceType.replace("_", " ").lowercase().capitalize(), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                }
            )
        }
    ) { padding ->
        val r = record
        // Loading is tested before the null check so the empty record during the fetch shows the
        // spinner instead of not-found.
        if (isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (r == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Record not found or deleted.")
            }
        } else {
            // The child layouts are plain Columns, so the whole record scrolls as one block under
            // this verticalScroll.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(r.caption, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text("Recorded on: ${r.date}", modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(16.dp))
                HorizontalDivider()
                Spacer(Modifier.height(16.dp))

                val content = r.content
                // Dispatch uses the stored serviceType; any value not listed renders as plain
                // content.
                when (r.serviceType) {
                    "FLASHCARDS", "PRODUCED_FLASHCARDS" -> FlashcardRecordContent(content)
                    "QUIZZES", "PROVIDED_QUIZZES" -> QuizRecordContent(content)
                    "HISTORY", "AI_HISTORY" -> {
                        // onContinueChat is optional; when it is null the button still shows but a
                        // click does nothing.
                        Button(
                            onClick = { onContinueChat?.invoke(content) },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("Continue AI Conversation")
                        }
                        RenderSimpleContent(content)
                    }
                    else -> RenderSimpleContent(content)
                }
            }
        }
    }
}

@Composable
fun RenderSimpleContent(content: String) {
    // Common fallback renderer: the raw text goes to SmartChatRenderer on a primaryContainer tint
    // at 5% alpha.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.05f)
    ) {
        SmartChatRenderer(content, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
fun FlashcardRecordContent(content: String) {
    // remember keyed on content reparses only when the text changes, not on every recomposition.
    val cards = remember(content) {
        val list = mutableListOf<Pair<String, String>>()
        try {
            // Each match runs from a [Front] tag up to the next [Front] or the end, and the lazy
            // first group stops at the first [Back]. "[Front]2+2[Back]4[Front]Capital?[Back]Paris"
            // yields ("2+2","4") and ("Capital?","Paris"); text before the first [Front] is
            // ignored.
            val regex = Regex("\\[Front\\](.*?)\\[Back\\](.*?)(?=\\[Front\\]|$)", RegexOption.DOT_MATCHES_ALL)
            regex.findAll(content).forEach { match ->
                list.add(match.groupValues[1].trim() to match.groupValues[2].trim())
            }
        } catch (e: Exception) {
            // Any parse error drops all cards, so the view shows the raw text rather than a
            // partial set.
            list.clear()
        }
        list
    }

    // No matches means the text is not in the tagged card format, so it is shown as is.
    if (cards.isEmpty()) {
        RenderSimpleContent(content)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            cards.forEachIndexed { index, pair ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Card ${index + 1}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Text("Q:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        SmartChatRenderer(pair.first, color = MaterialTheme.colorScheme.onSurface)
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        Text("A:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        SmartChatRenderer(pair.second, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }
    }
}

@Composable
fun QuizRecordContent(content: String) {
    val quizzes = remember(content) {
        val list = mutableListOf<QuizData>()
        try {
            // Each [Q]-separated chunk is one question; blank chunks, like the empty text before a
            // leading [Q], are dropped.
            val questions = content.split("[Q]").filter { it.isNotBlank() }
            questions.forEach { q ->
                try {
                    // If a tag is absent, substringBefore and substringAfter return the whole
                    // chunk, so such a field repeats the chunk text.
                    val questionText = q.substringBefore("[O]").trim()
                    val optionsPart = q.substringAfter("[O]").substringBefore("[A]").trim()
                    // Only the first character is read as a 0-based index: "2" selects option C,
                    // "12" reads as 1, and a non-digit falls back to 0.
                    val answerIdx = q.substringAfter("[A]").substringBefore("[E]").trim().take(1)
                    val explanation = q.substringAfter("[E]").trim()
                    // Options are comma-separated, so "Paris, Rome, Oslo" gives three options and
                    // any option text containing a comma is split apart.
                    val options = optionsPart.split(",").map { it.trim() }
                    if (options.isNotEmpty()) {
                        list.add(QuizData(questionText, options, answerIdx.toIntOrNull() ?: 0, explanation))
                    }
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {
            // An outer failure clears everything so the screen falls back to the raw text.
            list.clear()
        }
        list
    }

    // With no parsed questions the content is rendered unformatted.
    if (quizzes.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            quizzes.forEachIndexed { index, quiz ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Question ${index + 1}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        SmartChatRenderer(quiz.question, color = MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.height(12.dp))
                        quiz.options.forEachIndexed { i, opt ->
                            val isCorrect = i == quiz.correctIndex
                            // Only the option whose index equals correctIndex is tinted; an index
                            // past the last option marks none.
                            val bg = if (isCorrect) Color.Green.copy(alpha = 0.05f) else Color.Transparent
                            Surface(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                shape = RoundedCornerShape(4.dp),
                                color = bg
                            ) {
                                Column(Modifier.padding(6.dp)) {
                                    // The correct option uses a fixed dark green whatever the
                                    // theme, and the rest use the theme's onSurface color.
                                    val textColor = if (isCorrect) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurface
                                    // The letter is an offset from 'A', so index 2 gives "C)";
                                    // only the correct option gets the check mark.
                                    Text("${('A' + i)}) ${if(isCorrect) "✓" else ""}", fontWeight = if(isCorrect) FontWeight.Bold else FontWeight.Normal, color = textColor)
                                    SmartChatRenderer(opt, color = textColor)
                                }
                            }
                        }
                        // The explanation block is skipped when the [E] part is blank.
                        if (quiz.explanation.isNotBlank()) {
                            Spacer(Modifier.height(12.dp))
                            Text("Explanation:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                            SmartChatRenderer(quiz.explanation, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    } else {
        RenderSimpleContent(content)
    }
}
