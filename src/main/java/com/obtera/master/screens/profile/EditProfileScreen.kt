/*
 * Edits the signed-in user's display name and saves it through ProfileViewModel, with email and
 * phone shown read-only. The name is local state seeded from currentUser. Save trims it, copies it
 * into the user object and passes onBack to updateProfile, while the view model's isLoading and
 * errorMessage drive the button state and the error line.
 */
package com.obtera.master.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.ProfileViewModel

/**
 * Email and phone are how the account signs in, so they are shown but only the name is edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(onBack: () -> Unit, viewModel: ProfileViewModel) {
    val user = viewModel.currentUser
    // The state is keyed on the uid. If currentUser is still null on first draw, the field starts
    // empty and is refilled with the stored name once a user with a uid appears. Typed text is
    // kept across recompositions while the uid stays the same.
    var name by remember(user?.uid) { mutableStateOf(user?.name ?: "") }

    Scaffold(
        containerColor = if (AppState.isDarkMode()) Color(0xFF121212) else Color(0xFFF8F9FA),
        topBar = {
            TopAppBar(
                title = { Text("PERSONAL DETAILS", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // The error line is shown only while the view model's message is non-empty.
            if (viewModel.errorMessage.isNotEmpty()) Text(viewModel.errorMessage, color = Color.Red)
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Full Name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = user?.email ?: "", onValueChange = {}, readOnly = true, label = { Text("Email") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = user?.phone ?: "", onValueChange = {}, readOnly = true, label = { Text("Phone") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(24.dp))
            // Save is disabled with no user, during a save, or for a blank name, so a name of only
            // spaces cannot be saved. Any other name is trimmed before the copy, so " Student One
            // " is stored as "Student One".
            Button(
                onClick = { user?.let { viewModel.updateProfile(it.copy(name = name.trim()), onBack) } },
                enabled = user != null && name.isNotBlank() && !viewModel.isLoading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("SAVE CHANGES") }
        }
    }
}
