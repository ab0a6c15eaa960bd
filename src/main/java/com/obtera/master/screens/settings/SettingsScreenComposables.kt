/*
 * Holds fixed text and icon content for the settings screen and its reset-password and
 * delete-account dialogs as top-level composable lambdas, so each slot value is created once and
 * shared by every caller.
 */
package com.obtera.master.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, and the white text
 * color is fixed rather than taken from the theme.
 */
val settingsContinueButton: @Composable RowScope.() -> Unit = { Text("Continue", color = Color.White) }

val dialogCancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

val settingsTitle: @Composable () -> Unit = {
    Text(
        "SETTINGS",
        fontWeight = FontWeight.Bold
    )
}

/**
 * A null contentDescription gives the arrow no spoken label for accessibility services.
 */
val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}

/**
 * Takes onSurface from the current theme, so this text follows light and dark schemes.
 */
val resetPasswordButton: @Composable RowScope.() -> Unit = {
    Text(
        "Reset Password",
        color = MaterialTheme.colorScheme.onSurface
    )
}

val deleteAccountButton: @Composable RowScope.() -> Unit = {
    Text(
        "Delete Account",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Titles, messages and labels use plain () -> Unit because those slots have no RowScope receiver.
 */
val resetPasswordTitle: @Composable () -> Unit = { Text("Reset Password", fontWeight = FontWeight.Bold) }

val updateButton: @Composable RowScope.() -> Unit = { Text("Update") }

val updateCancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

val deleteAccountTitle: @Composable () -> Unit = { Text("Delete Account?", fontWeight = FontWeight.Bold) }

val deleteAccountMessage: @Composable () -> Unit =
    { Text("Your account data will be permanently revoked from our servers. This action cannot be undone. Do you wish to continue?") }

val currentPasswordLabel: @Composable () -> Unit = { Text("Current Password") }

val newPasswordLabel: @Composable () -> Unit = { Text("New Password") }

val confirmNewPasswordLabel: @Composable () -> Unit = { Text("Confirm New Password") }
