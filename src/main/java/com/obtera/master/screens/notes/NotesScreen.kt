/*
 * Shows AI-generated study notes for one subject and chapter, unlocked straight away for premium
 * users and otherwise after a rewarded ad. The first effect sets adShown, and a second effect
 * keyed on that flag sends the notes request to AiViewModel. The request's callback stores each
 * reply in content and clears isLoading. Its first reply is also recorded for offline access. A
 * spinner covers the screen until the ad gate has opened and a reply has arrived.
 */
package com.obtera.master.screens.notes

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.service.AdService
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesScreen(
    subject: String,
    chapter: String,
    onBack: () -> Unit,
    aiViewModel: AiViewModel = viewModel(),
    profileViewModel: ProfileViewModel = viewModel()
) {
    // Holds the latest reply, replaced each time the request callback runs.
    var content by remember { mutableStateOf("") }
    // Guards the offline recording so later callbacks for the same request do not store it again.
    var isRecorded by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    var adShown by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Premium users skip the ad; everyone else unlocks the notes after the rewarded ad
    LaunchedEffect(Unit) {
        // A missing current user falls back to a default User, whose premium flag then decides
        // whether the ad is shown.
        val user = profileViewModel.currentUser ?: User()
        if (user.premium) {
            adShown = true
        } else {
            // If the context is not an Activity, the ad cannot be shown, so the notes are unlocked
            // without it.
            val activity = context as? Activity
            if (activity != null) {
                AdService.showRewardedInterstitialAd(activity) {
                    adShown = true
                }
            } else {
                adShown = true
            }
        }
    }

    // Keyed on adShown, so this runs once on entry and again when the flag turns true; the content
    // check skips the request if notes are already present.
    LaunchedEffect(adShown) {
        if (adShown && content.isEmpty()) {
            val user = profileViewModel.currentUser ?: User()
            aiViewModel.askMaster("Generate detailed study notes for $subject, Chapter: $chapter. Use professional formatting.", user, true) { response ->
                // Store the first response for offline access only once
                if (!isRecorded) {
                    isRecorded = true
                    // MainScope is not tied to this composition, so the recording can continue
                    // after the user leaves the screen.
                    MainScope().launch {
                        // When no Firebase user is signed in, an empty id is passed to the
                        // recorder.
                        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                        OfflineContentsSpaceManagmentHandler.recordService(
                            userId,
                            "PROVIDED_NOTES",
                            response,
                            "Study Notes: $chapter"
                        )
                    }
                }
                content = response
                // The spinner goes away on the first reply, while later replies keep updating the
                // shown text.
                isLoading = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$subject Notes", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
            )
        }
    ) { padding ->
        if (isLoading || !adShown) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // The column scrolls vertically so that long notes stay reachable below the top bar
            // padding.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                SmartChatRenderer(content, color = MaterialTheme.colorScheme.onBackground)
            }
        }
    }
}
