/*
 * Shows an AI interpretation of uploaded lecture slides and records the reply. On its first
 * composition the screen builds a prompt from the module name and the user's university. It sends
 * that prompt with the optional image and PDF text through askMaster, then keeps the reply in
 * local state and saves it with recordSlidesInterpretation. Users who are not premium first see a
 * rewarded ad when an Activity is available, and the request starts only when that ad is
 * dismissed. While the view model reports loading, a spinner replaces the module label and the
 * rendered reply.
 */
package com.obtera.master.UniversitySlidesUploadsService

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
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
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.service.AdService
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SlidesInterpretationResultScreen(
    moduleName: String,
    fileName: String,
    image: Bitmap?,
    fileUri: String?,
    pdfText: String?,
    onBack: () -> Unit,
    aiViewModel: AiViewModel = viewModel(),
    profileViewModel: ProfileViewModel = viewModel()
) {
    // Starts empty and is set only in askMaster's callback. It is held with remember, so it resets
    // if this composable leaves the composition.
    var interpretation by remember { mutableStateOf("") }
    // Read at each composition, so the spinner and content branches below follow this value at
    // every recomposition.
    val isLoading = aiViewModel.isLoading
    val context = LocalContext.current

    // Keyed on Unit, so the request runs once per entry into composition. Later changes to the
    // image, PDF text or module do not send it again.
    LaunchedEffect(Unit) {
        // Without a loaded profile a default User is used, so its premium flag and varsityName
        // come from User's defaults.
        val user = profileViewModel.currentUser ?: User()
        // trimIndent removes the common leading indentation, so the model gets the rules without
        // the source's indentation.
        val query = """
            Interpret the uploaded lecture slides/notes for the module: $moduleName.
            The user is at ${user.varsityName}.
            
            STRICT OUTPUT RULES:
            1. TALK ONLY ABOUT THE ACTUAL DOCUMENT UPLOADED. DO NOT GREET THE USER. STRICTLY DO NOT GUESS. YOU MUST ONLY READ AND EXPLAIN WHAT YOU CLEARLY SEE IN THE PROVIDED TEXT OR IMAGE.
            2. If you cannot see or read the document, state exactly that.
            3. Provide a comprehensive SLIDE-BY-SLIDE interpretation.
            4. For EACH slide/section, provide:
               - A clear summary of the core academic concepts.
               - KEY POINTS: Use bullet points for potential exam focus areas and important facts to ensure maximum visibility.
               - Simplified explanations for complex technical terms.
            5. Use broad varsity-level knowledge but stay strictly focused on the provided content.
            6. Do not use Markdown headers like #. Use normal capitalization for titles.
            7. Make sure to use mathematical explanations where necessary for calculations.
            8. make sure you attend each question in the slides or upload no matter how long is your response.
        """.trimIndent()

        // Wrapped in a lambda so the same request can run at once or later from the ad callback.
        val runRequest = {
            aiViewModel.askMaster(
                prompt = query,
                user = user,
                isPremium = true,
                image = image,
                pdfText = pdfText
            ) { resp ->
                interpretation = resp
                // The callback is not a suspend context, so a new MainScope launches the suspend
                // recording call. That scope is not tied to this screen's lifecycle.
                MainScope().launch {
                    recordSlidesInterpretation(resp, moduleName, fileName)
                }
            }
        }

        // Non-premium users watch a rewarded ad before the request runs
        if (user.premium) {
            // The request is always sent with isPremium = true; the ad gate is the only difference
            // between premium and free users.
            runRequest()
        } else {
            // Showing the ad needs an Activity. If the context is not one, the else branch sends
            // the request without an ad.
            val activity = context as? Activity
            if (activity != null) {
                // The request is started only from the ad's callback, so it waits for the ad.
                AdService.showRewardedInterstitialAd(activity, onAdDismissed = {
                    runRequest()
                })
            } else {
                runRequest()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("SLIDES INTERPRETATION") },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                }
            )
        }
    ) { padding ->
        if (isLoading) {
            // The Box does not take the scaffold padding, so the spinner is centred on the whole
            // screen area.
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // The scaffold insets are applied before the extra 16dp. The column scrolls so that
            // long replies can be read in full.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "MODULE: $moduleName",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Renders the empty initial string until the callback assigns the reply.
                SmartChatRenderer(
                    text = interpretation,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
