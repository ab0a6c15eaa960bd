/*
 * Shows two switches saved through PreferenceManager, buttons for password reset, log out and
 * account deletion, and a confirmation dialog for each of reset and delete. Password change and
 * deletion go through AuthViewModel: its isLoading disables the dialog buttons and its
 * errorMessage is shown inside them. Log out and a completed delete both reset AppState before
 * calling the screen's callback. Two remembered flags, set from the buttons, decide which dialog
 * is on screen.
 */
package com.obtera.master.screens.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.util.AppState
import com.obtera.master.util.PreferenceManager
import com.obtera.master.util.ValidationUtil
import com.obtera.master.viewmodel.AuthViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onLogout: () -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    // PreferenceManager is remembered, so one instance serves this screen instead of a new one on
    // each recomposition.
    val preferenceManager = remember { PreferenceManager(context) }
    val authViewModel: AuthViewModel = viewModel()
    // This is read from AppState only on first composition. After that the switch shows this local
    // copy, which each toggle updates.
    var biometricEnabled by remember { mutableStateOf(AppState.isBiometricEnabled) }
    var showResetDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    val isDark = AppState.isDarkMode()

    Scaffold(
        containerColor = if (isDark) Color(0xFF121212) else Color(0xFFF8F9FA),
        topBar = {
            TopAppBar(
                title = settingsTitle,
                // backIcon carries no description, so the button gives one.
                navigationIcon = { IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Back" }, content = backIcon) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // The switch position comes from AppState.isDarkMode(), not from local state, so it
            // moves only when that value reflects the saved choice.
            SettingSwitch("Dark Mode", isDark) { preferenceManager.saveDarkMode(it) }
            SettingSwitch("Fingerprint Login", biometricEnabled) {
                // Local state is set first so the switch flips at once, and then the choice is
                // persisted.
                biometricEnabled = it
                preferenceManager.saveBiometricEnabled(it)
            }
            Spacer(Modifier.height(24.dp))
            OutlinedButton(onClick = { showResetDialog = true }, modifier = Modifier.fillMaxWidth(), content = resetPasswordButton)
            Spacer(Modifier.height(8.dp))
            // AppState is reset before onLogout, so the state is already cleared by the time the
            // callback runs.
            OutlinedButton(
                onClick = {
                    AppState.reset()
                    onLogout()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Log Out") }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { showDeleteDialog = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Red),
                content = deleteAccountButton
            )
        }
    }

    if (showResetDialog) {
        // These fields are remembered inside the if. Closing the dialog therefore discards them,
        // and the next opening starts with empty fields and no error.
        var current by remember { mutableStateOf("") }
        var new by remember { mutableStateOf("") }
        var confirm by remember { mutableStateOf("") }
        var error by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = resetPasswordTitle,
            text = {
                Column {
                    if (error.isNotEmpty()) Text(error, color = Color.Red)
                    // Each triple pairs a field's value, its label and the setter for its own
                    // state, so all three password fields share one OutlinedTextField call.
                    listOf(
                        Triple(current, currentPasswordLabel) { v: String -> current = v },
                        Triple(new, newPasswordLabel) { v: String -> new = v },
                        Triple(confirm, confirmNewPasswordLabel) { v: String -> confirm = v }
                    ).forEach { (value, label, onChange) ->
                        OutlinedTextField(value = value, onValueChange = onChange, label = label, visualTransformation = PasswordVisualTransformation())
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val weak = ValidationUtil.isPasswordSecure(new)
                        error = when {
                            // The checks run in this order and only the first failure is shown.
                            // With current blank, nothing about the new password appears. With
                            // current "a", new "b" and confirm "c", the weakness list is shown
                            // before any mismatch is reported. An empty result starts
                            // changePassword.
                            current.isBlank() -> "Please enter your current password."
                            // isPasswordSecure returns the unmet requirements, so a non-empty list
                            // means the new password fails, and its items are joined with commas.
                            weak.isNotEmpty() -> "Password needs: ${weak.joinToString(", ")}"
                            new != confirm -> "Passwords do not match."
                            else -> ""
                        }
                        if (error.isEmpty()) authViewModel.changePassword(current.trim(), new.trim()) { ok ->
                            if (ok) {
                                // On success the dialog closes and a short toast confirms it. On
                                // failure the dialog stays open and shows the view model's
                                // errorMessage.
                                showResetDialog = false
                                Toast.makeText(context, "Password updated", Toast.LENGTH_SHORT).show()
                            } else error = authViewModel.errorMessage
                        }
                    },
                    enabled = !authViewModel.isLoading,
                    content = updateButton
                )
            },
            dismissButton = { TextButton(onClick = { showResetDialog = false }, content = updateCancelButton) }
        )
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = deleteAccountTitle,
            text = {
                Column {
                    deleteAccountMessage()
                    // This reads the same errorMessage that the password dialog uses, so it shows
                    // whatever AuthViewModel set last.
                    if (authViewModel.errorMessage.isNotEmpty()) Text(authViewModel.errorMessage, color = Color.Red)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        authViewModel.deleteAccount {
                            // This runs only when deleteAccount invokes the callback: the dialog
                            // closes, AppState is reset, and onDelete is called last.
                            showDeleteDialog = false
                            AppState.reset()
                            onDelete()
                        }
                    },
                    enabled = !authViewModel.isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red),
                    content = settingsContinueButton
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }, content = dialogCancelButton) }
        )
    }
}

/**
 * One labelled switch row. The label's weight pushes the switch to the end, and only the switch
 * toggles, not the label.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
