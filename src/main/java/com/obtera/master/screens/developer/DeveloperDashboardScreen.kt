/*
 * Lays out the developer's tools as a scrolling column of clickable cards, plus a log-out action
 * in the top bar. Each card calls one navigation lambda supplied by the caller. DashboardEntry
 * builds each card. Both it and the screen read AppState.isDarkMode to pick colors, so neither
 * keeps any state.
 */
package com.obtera.master.screens.developer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.AppState

/**
 * The developer's home: one entry per tool. The caller's onLogout resets AppState (which signs out
 * of Firebase) before leaving, so nothing here signs out itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeveloperDashboardScreen(
    onLogout: () -> Unit,
    onUploadATP: () -> Unit,
    onUploadPapers: () -> Unit,
    onUploadFormula: () -> Unit,
    onOpenUsageReport: () -> Unit,
    onPublishAnnouncement: () -> Unit,
    onMonitorUsers: () -> Unit
) {
    // The mode is read once here for the page background; DashboardEntry reads it again for its
    // own colors.
    val isDark = AppState.isDarkMode()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Developer Dashboard", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onLogout) {
                        // This is the only top-bar action, and it calls onLogout directly with no
                        // confirmation step.
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Log Out")
                    }
                }
            )
        },
        containerColor = if (isDark) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Cards appear in this order, 12dp apart; adding a tool means adding a parameter and a
            // line here.
            DashboardEntry("Upload ATP", Icons.Default.UploadFile, onUploadATP)
            DashboardEntry("Upload Papers", Icons.Default.Description, onUploadPapers)
            DashboardEntry("Upload Formula", Icons.Default.Functions, onUploadFormula)
            DashboardEntry("Publish Announcement", Icons.Default.Campaign, onPublishAnnouncement)
            DashboardEntry("App Usage Report", Icons.Default.Analytics, onOpenUsageReport)
            DashboardEntry("Monitor Users", Icons.Default.ManageAccounts, onMonitorUsers)
        }
    }
}

/**
 * Draws one dashboard card. The whole card is the click target, not just the icon or the text.
 */
@Composable
private fun DashboardEntry(title: String, icon: ImageVector, onClick: () -> Unit) {
    // The container color follows AppState.isDarkMode: one fixed color in dark mode and white
    // otherwise.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (AppState.isDarkMode()) Color(0xFF2A2A2A) else Color.White
        )
    ) {
        Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no contentDescription because the title beside it names the entry; it
            // is tinted MasterBlue in both modes.
            Icon(icon, contentDescription = null, tint = MasterBlue)
            Spacer(Modifier.width(16.dp))
            // The text color switches by hand with the mode, white on dark and black on light,
            // instead of coming from the theme.
            Text(
                text = title,
                fontWeight = FontWeight.SemiBold,
                color = if (AppState.isDarkMode()) Color.White else Color.Black
            )
        }
    }
}
