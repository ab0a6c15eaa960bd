/*
 * Loads announcements once on entry, keeps those aimed at everyone or at the learner's school
 * type, and shows them as cards. The stored last-read time is read before loading and rewritten
 * afterwards, so during this visit every card is compared against the previous visit. A failed
 * load counts as no announcements. AnnouncementCard formats the creation time and draws the NEW
 * badge; it holds no state.
 */
package com.obtera.master.screens.announcements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtera.master.model.Announcement
import com.obtera.master.repository.AnnouncementRepository
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.AppState
import com.obtera.master.util.PreferenceManager
import com.obtera.master.viewmodel.ProfileViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The developer's active announcements for this learner, newest first. Those published since the
 * last visit are marked new, and this visit's time becomes the last-read time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserAnnouncementsScreen(onBackClick: () -> Unit, profileViewModel: ProfileViewModel) {
    val context = LocalContext.current
    // Remembered, so one instance serves the whole visit instead of a new one on every
    // recomposition.
    val preferenceManager = remember { PreferenceManager(context) }
    // Read once on entry, before it is overwritten below, so the marks stay for this visit.
    val lastRead = remember { preferenceManager.getLastReadAnnouncementTime() }
    var announcements by remember { mutableStateOf<List<Announcement>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so it runs once when the screen enters composition and not on recomposition.
    LaunchedEffect(Unit) {
        // Each is published for "All" or for one school type; the learner sees those and their own.
        val schoolType = profileViewModel.currentUser?.schoolType
        // Any failure in the fetch becomes an empty list, which shows "No announcements yet." With
        // no profile loaded, schoolType is null, so only targets equal to "All", or a null target,
        // pass.
        announcements = runCatching { AnnouncementRepository().getActiveAnnouncements() }.getOrDefault(emptyList())
            .filter { it.target == "All" || it.target == schoolType }
        // The spinner is dropped before the last-read time is saved, so the list appears without
        // waiting on the write.
        isLoading = false
        // Saved even when the list is empty or the fetch failed. Example: with lastRead 1000, an
        // announcement created at 1500 is new now, but after a visit at 2000 it is not.
        preferenceManager.saveLastReadAnnouncementTime(System.currentTimeMillis())
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Announcements", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                }
            )
        },
        containerColor = if (AppState.isDarkMode()) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        if (isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (announcements.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No announcements yet.", color = Color.Gray)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The comparison is strict, so an announcement created exactly at lastRead is not
                // new. createdAt is compared with a System.currentTimeMillis value, and the card
                // also reads it as milliseconds.
                items(announcements) { announcement ->
                    AnnouncementCard(announcement, isNew = announcement.createdAt > lastRead)
                }
            }
        }
    }
}

/**
 * Draws one announcement: the title with an optional NEW badge, the message slightly faded, then
 * the creation time in grey.
 */
@Composable
private fun AnnouncementCard(announcement: Announcement, isNew: Boolean) {
    val textColor = if (AppState.isDarkMode()) Color.White else Color.Black
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (AppState.isDarkMode()) Color(0xFF1E1E1E) else Color.White)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the remaining width, which keeps the badge at the
                // right edge.
                Text(announcement.title, color = textColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (isNew) {
                    Spacer(Modifier.width(8.dp))
                    Surface(color = MasterBlue, shape = RoundedCornerShape(8.dp)) {
                        Text("NEW", color = Color.White, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(announcement.message, color = textColor.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // Uses the device locale and time zone: a two-digit day, a short month name, a
            // four-digit year and 24-hour time. A new formatter is made on each composition.
            Text(
                SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(announcement.createdAt)),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
