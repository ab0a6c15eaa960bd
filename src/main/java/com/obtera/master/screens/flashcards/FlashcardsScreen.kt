/*
 * Shows a deck of AI-made study cards for one subject and chapter, and holds non-premium learners
 * behind a rewarded ad first. The first effect decides whether the ad is needed and sets adShown.
 * The second effect is keyed on adShown. Once the gate opens, it sends a fixed-format prompt to
 * AiViewModel.askMaster, turns the reply into cards with parseFlashcards and saves the raw reply
 * as an offline record. All screen state is remembered inside the composable. The body switches
 * between a spinner, an empty message and a single card with flip and Previous/Next controls.
 */
package com.obtera.master.screens.flashcards

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.service.AdService
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The same "[Front] … [Back] …" form OfflineRecordViewScreen parses, so a recorded set reopens as
 * cards.
 */
internal fun parseFlashcards(text: String): List<Flashcard> =
    Regex("\\[Front\\](.*?)\\[Back\\](.*?)(?=\\[Front\\]|$)", RegexOption.DOT_MATCHES_ALL)
        .findAll(text)
        .map { Flashcard(front = it.groupValues[1].trim(), back = it.groupValues[2].trim()) }
        .toList()

/**
 * subject and chapter go straight into the prompt, and subject also goes into the title. The two
 * view models default to viewModel(), so they come from the nearest ViewModelStoreOwner unless the
 * caller passes them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlashcardsScreen(
    subject: String,
    chapter: String,
    onBack: () -> Unit,
    aiViewModel: AiViewModel = viewModel(),
    profileViewModel: ProfileViewModel = viewModel()
) {
    // Stays empty until the AI reply is parsed. The second effect only asks the AI while this list
    // is empty.
    var cards by remember { mutableStateOf<List<Flashcard>>(emptyList()) }
    // Zero-based position in cards. The buttons disable themselves at the ends, so this stays
    // between 0 and cards.lastIndex: with 15 cards, Next is disabled at index 14.
    var index by remember { mutableIntStateOf(0) }
    // false shows the front. Every Previous or Next press resets it to false.
    var showBack by remember { mutableStateOf(false) }
    var adShown by remember { mutableStateOf(false) }
    // Starts true and turns false only inside the askMaster callback, so the spinner stays up
    // until a reply has come back, whether or not any cards could be parsed from it.
    var isLoading by remember { mutableStateOf(true) }
    val context = LocalContext.current

    // Premium users skip the ad; everyone else unlocks the cards after the rewarded ad.
    LaunchedEffect(Unit) {
        // With no profile loaded, a default User is used, and its premium value decides the ad
        // branch.
        val user = profileViewModel.currentUser ?: User()
        val activity = context as? Activity
        // Without an Activity the rewarded ad cannot be shown, so the gate opens at once;
        // otherwise adShown would stay false and the spinner would never leave.
        if (user.premium || activity == null) {
            adShown = true
        } else {
            // adShown is set only from this callback. If the callback never runs, the screen stays
            // on the spinner.
            AdService.showRewardedInterstitialAd(activity) { adShown = true }
        }
    }

    // Runs at first composition with adShown false, which does nothing, and again when the gate
    // flips to true; that second run makes the request.
    LaunchedEffect(adShown) {
        if (adShown && cards.isEmpty()) {
            val user = profileViewModel.currentUser ?: User()
            // The [Front] and [Back] markers asked for here are exactly what parseFlashcards
            // searches for, so changing this format means changing that regex too. The 15 is only
            // a request; the deck size is however many pairs parse.
            val prompt = """
                Generate 15 flashcards for $subject, Chapter: $chapter.
                Format EXACTLY like this for each card:
                [Front] Question or term
                [Back] Answer or definition
                Jump straight into the cards.
            """.trimIndent()
            // If the reply contains no [Front]…[Back] pairs, cards stays empty and the body shows
            // the "No flashcards" message instead of a card.
            aiViewModel.askMaster(prompt, user, isPremium = user.premium) { response ->
                cards = parseFlashcards(response)
                isLoading = false
                // Recorded once, as the whole set, so the offline view shows every card.
                MainScope().launch {
                    // Stores the unparsed response under the type "PRODUCED_FLASHCARDS" with the
                    // caption "Flashcards: <chapter>". The uid is taken from FirebaseAuth, not
                    // from the profile.
                    OfflineContentsSpaceManagmentHandler.recordService(
                        FirebaseAuth.getInstance().currentUser?.uid ?: "",
                        "PRODUCED_FLASHCARDS",
                        response,
                        "Flashcards: $chapter"
                    )
                }
            }
        }
    }

    // Which branch draws is decided only by isLoading, adShown and cards; index is read only in
    // the last branch.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$subject Flashcards", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletons.FlashcardsScreenKt.backIcon)
                }
            )
        }
    ) { padding ->
        if (isLoading || !adShown) {
            // The spinner box ignores the Scaffold padding and simply centres on the whole area.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (cards.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No flashcards could be made. Please try again.", color = Color.Gray)
            }
        } else {
            // Safe to index because cards is non-empty here and index is only moved by the bounded
            // buttons below.
            val card = cards[index]
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Shown one-based, so index 0 of 15 cards reads "Card 1 of 15".
                Text("Card ${index + 1} of ${cards.size}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                // Tapping the card flips it between its front and back.
                Card(
                    onClick = { showBack = !showBack },
                    // The card takes what the buttons leave, so Previous and Next stay on small
                    // screens.
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    colors = CardDefaults.cardColors(
                        containerColor = if (showBack) MaterialTheme.colorScheme.secondaryContainer
                        else if (AppState.isDarkMode()) Color(0xFF1E1E1E) else Color.White
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                ) {
                    // Long answers scroll inside the card, and the card keeps the height the
                    // weight gives it.
                    Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())) {
                        Text(if (showBack) "Back" else "Front", style = MaterialTheme.typography.labelLarge, color = Color.Gray)
                        // The text shown is the trimmed side chosen by showBack, drawn through
                        // SmartChatRenderer rather than a plain Text.
                        SmartChatRenderer(if (showBack) card.back else card.front, Modifier.padding(top = 12.dp))
                    }
                }
                Text("Tap the card to flip it", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Moving to another card always shows its front first.
                    OutlinedButton(
                        onClick = { index--; showBack = false },
                        enabled = index > 0,
                        content = ComposableSingletons.FlashcardsScreenKt.previousText
                    )
                    // Disabled on the last card (index == cards.lastIndex), so index never runs
                    // past the end.
                    Button(
                        onClick = { index++; showBack = false },
                        enabled = index < cards.lastIndex,
                        content = ComposableSingletons.FlashcardsScreenKt.nextText
                    )
                }
            }
        }
    }
}
