/*
 * Shows a generated study plan for one subject and chapter, with a rewarded ad in front of it for
 * users who are not premium. Two launched effects run in order through the adShown flag. The first
 * sets the flag, and the second, keyed on it, sends the prompt and stores the reply. A spinner
 * fills the screen until both the flag and the reply are in place, and then the reply is shown in
 * a scrolling column.
 */
package com.obtera.master.screens.planner

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.service.AdService
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel

/**
 * The default viewModel() calls return instances scoped to the nearest ViewModelStoreOwner, so
 * recomposition reuses them rather than building new ones.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudyPlannerScreen(
    subject: String,
    chapter: String,
    onBack: () -> Unit,
    aiViewModel: AiViewModel = viewModel(),
    profileViewModel: ProfileViewModel = viewModel()
) {
    var content by remember { mutableStateOf("") }
    var adShown by remember { mutableStateOf(false) }
    // Starts true so the spinner shows before any request is made. Only the askMaster callback
    // clears it.
    var isLoading by remember { mutableStateOf(true) }
    val context = LocalContext.current

    // Premium users skip the ad; everyone else must watch it before the plan is generated
    LaunchedEffect(Unit) {
        // When no current user is loaded, a freshly constructed User is checked in its place.
        val user = profileViewModel.currentUser ?: User()
        if (user.premium) {
            adShown = true
        } else {
            // If the context is not an Activity, the safe cast yields null and the ad is skipped
            // instead of blocking the plan.
            val activity = context as? Activity
            if (activity != null) {
                // The callback flips adShown, which restarts the effect keyed on it.
                AdService.showRewardedInterstitialAd(activity) { adShown = true }
            } else { adShown = true }
        }
    }

    // Runs once with false, doing nothing, and again when adShown turns true.
    LaunchedEffect(adShown) {
        if (adShown) {
            val user = profileViewModel.currentUser ?: User()
            val prompt = "Generate a study planner for $subject, Chapter: $chapter based on the ATP. Format as a professional Markdown TABLE."
            // The callback stores the reply before clearing isLoading, so the content branch never
            // renders an empty string.
            aiViewModel.askMaster(prompt, user, true) { result -> content = result; isLoading = false }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$subject Planner", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        if (isLoading || !adShown) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                SmartChatRenderer(text = content, color = MaterialTheme.colorScheme.onBackground)
            }
        }
    }
}
