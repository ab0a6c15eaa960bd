/*
 * Shows an AI-written explanation of a question paper and its memorandum. On first composition it
 * pulls text from both PDF URLs, places them in a single prompt, and sends that prompt to the AI
 * view model along with the user's premium flag. The response callback stores the text, ends
 * loading and records the response under the signed-in user's id. A centred spinner fills the
 * screen until the callback runs, after which the text is rendered in a scrolling column.
 */
package com.obtera.master.screens.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.util.AppState
import com.obtera.master.util.PdfUtil
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Both view models default to the view-model store of the current owner, so callers can pass their
 * own instances instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MasterExplainScreen(
    paperUrl: String,
    memoUrl: String,
    onBack: () -> Unit,
    aiViewModel: AiViewModel = viewModel(),
    profileViewModel: ProfileViewModel = viewModel()
) {
    // Starts empty and is only replaced by the single AI response.
    var explanation by remember { mutableStateOf("") }
    // Starts true so that the spinner shows right away, before the effect starts running.
    var isLoading by remember { mutableStateOf(true) }
    val context = LocalContext.current

    // Keyed on Unit, so it runs once per entry into composition and does not run again if paperUrl
    // or memoUrl change.
    LaunchedEffect(Unit) {
        // When no profile is loaded, a default User is sent, and its premium value decides
        // isPremium.
        val user = profileViewModel.currentUser ?: User()
        isLoading = true
        
        // The paper and the memo are read one after the other, and the prompt is built only after
        // both are done.
        val paperRawText = PdfUtil.extractTextFromUrl(context, paperUrl)
        val memoRawText = PdfUtil.extractTextFromUrl(context, memoUrl)
        
        // Specialized prompt for deep-dive academic analysis
        val prompt = """ 
            Please analyze the following academic content in strict alignment with the provided Annual Teaching Plans (ATPs) and formula vault.
            
            QUESTION PAPER CONTENT:
            $paperRawText
            
            MEMORANDUM CONTENT:
            $memoRawText
            
            STRICT OUTPUT RULES:
            1. Provide a high-level summary of what the paper is testing based on the ATP curriculum.
            2. Explain the most complex questions from the paper so they are easily understandable.
            3. Explain how the answers in the memo were derived, providing full step-by-step logic, formula applications, and working calculations.
            4. Make sure your explanation is academic, step-by-step, and uses LaTeX for all math/formula notations.
            5. make sure you attend each question in the paper and memo no matter how long is your response.
        """.trimIndent()

        // The result arrives through this callback, not as a return value, so all UI state changes
        // happen inside it.
        aiViewModel.askMaster(prompt, user, isPremium = user.premium) { response ->
            explanation = response
            // Only this callback clears loading, so the spinner stays up until a response is
            // delivered.
            isLoading = false
            
            // Record the analysis as offline content for the signed-in user
            MainScope().launch {
                // MainScope is a new scope that is not bound to this composable, so the recording
                // keeps going even after the user leaves the screen.
                OfflineContentsSpaceManagmentHandler.recordService(
                    userId = FirebaseAuth.getInstance().currentUser?.uid ?: "",
                    serviceType = "PAPER_ANALYSIS",
                    content = response,
                    caption = "Q&A Analysis"
                )
            }
        }
    }

    // The back button calls onBack in both states, so the user can leave while loading is still in
    // progress.
    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onClick = onBack) { BackIcon() } }) }
    ) { p ->
        if (isLoading) {
            // The scaffold padding p is not applied here, so the spinner is centred on the full
            // screen, top bar area included.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            // Scrolling is vertical, because the prompt asks the model to cover every question and
            // the response can be long.
            Column(modifier = Modifier.fillMaxSize().padding(p).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The text colour is read again on each recomposition: white in dark mode and
                // black otherwise.
                SmartChatRenderer(explanation, color = if (AppState.isDarkMode()) Color.White else Color.Black)
            }
        }
    }
}
