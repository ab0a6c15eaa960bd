/*
 * Shows an AI analysis of an uploaded question paper, test or quiz for one module. On first
 * composition it builds a prompt from the module name and the profile user's varsity, then sends
 * it to AiViewModel.askMaster with the image or extracted PDF text. Non-premium users whose
 * context is an Activity watch a rewarded interstitial ad before the request runs. The reply
 * callback stores the text in local state and records it through
 * OfflineContentsSpaceManagmentHandler, while the Scaffold shows a spinner during loading and the
 * rendered result afterwards.
 */
package com.obtera.master.UniversityPapersUPloadsService

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.service.AdService
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The image and pdfText are passed straight to askMaster, while fileName and moduleName also go
 * into the stored record's metadata.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaperAnalysisResultScreen(
    moduleName: String,
    fileName: String,
    image: Bitmap?,
    fileUri: String?,
    pdfText: String?,
    onBack: () -> Unit,
    aiViewModel: AiViewModel = viewModel(),
    profileViewModel: ProfileViewModel = viewModel()
) {
    val context = LocalContext.current
    // Starts empty, so the renderer shows nothing until the askMaster callback assigns the reply.
    var result by remember { mutableStateOf("") }
    // Read from the view model on each recomposition; it alone chooses between the spinner and the
    // result column.
    val isLoading = aiViewModel.isLoading

    // Keyed on Unit, so the request runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // Falls back to a default User when no profile is loaded, so the prompt and premium check
        // then use that object's defaults.
        val user = profileViewModel.currentUser ?: User()
        val prompt = """
            Analyze the uploaded academic content (Question Paper/Test/Quiz) for the module: $moduleName.
            The user is at ${user.varsityName}.
            
            STRICT OUTPUT RULES:
            1. TALK ONLY ABOUT THE ACTUAL DOCUMENT UPLOADED. DO NOT GREET THE USER. STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.
            2. If you cannot see or read the document, state exactly that.
            3. Go through the content QUESTION BY QUESTION.
            4. For EACH question, provide:
               - The original question (summarized if very long).
               - A clear, correct answer.
               - DETAILED STEPS showing how the answer was derived.
            5. KEY POINTS: Highlight the most important academic concepts from the document in bullet points for maximum visibility.
            6. Use broad varsity-level knowledge but stay strictly focused on the provided content.
            7. Do not use Markdown headers like #. Use normal capitalization for titles.
            8. Make sure to use mathematical explanations where necessary for calculations.
            9. make sure you attend each question in the paper no matter how long is your response.
        """.trimIndent()

        // Wrapped in a lambda so the same request can run at once or later from the ad callback.
        val performAnalysis = {
            aiViewModel.askMaster(
                prompt = prompt,
                user = user,
                isPremium = true,
                image = image,
                pdfText = pdfText
            ) { resultMsg ->
                result = resultMsg
                
                // Record the analysis result
                MainScope().launch {
                    // Runs in a fresh MainScope, not tied to this composable, so recording
                    // continues even if the screen is left. Without a signed-in user the record is
                    // still sent, with an empty id.
                    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                    val meta = mapOf(
                        "moduleName" to moduleName,
                        "fileName" to fileName
                    )
                    // The stored content is the full reply text, with the module and file names as
                    // extra data.
                    OfflineContentsSpaceManagmentHandler.recordService(
                        userId = uid,
                        serviceType = "PAPER_ANALYSIS",
                        content = resultMsg,
                        caption = "Analysis for $moduleName",
                        extraData = meta
                    )
                }
            }
        }

        // askMaster always gets isPremium = true; the ad gate here is the only difference for free
        // users.
        if (user.premium) {
            performAnalysis()
        } else {
            // Show Rewarded Interstitial Ad for free users
            if (context is Activity) {
                // The analysis starts only when AdService invokes this callback, so its timing
                // depends on that service.
                AdService.showRewardedInterstitialAd(context) {
                    performAnalysis()
                }
            } else {
                // No Activity is available to host an ad, so the analysis runs without one.
                performAnalysis()
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(
            title = { Text("Paper Analysis") }, 
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
        ) }
    ) { padding ->
        if (isLoading) {
            // The spinner box ignores the Scaffold padding and centres across the whole content
            // area.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Scrolls vertically because the prompt asks for every question to be answered, which
            // can make the reply long.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    "MODULE: $moduleName",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(16.dp))
                
                // Receives the raw reply text, including any formatting the model returns.
                SmartChatRenderer(
                    text = result,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
