/*
 * Lists the offline records for the current profile in one lazy list and hands a tapped record to
 * the caller. The records are fetched once per userId by the suspending getAllRecords call inside
 * a LaunchedEffect. They are kept in remembered state together with an isLoading flag. The body
 * then shows a spinner, an empty message or the cards. Records are drawn in the order
 * getAllRecords returns them, with no sorting on this screen.
 */
package com.obtera.master.screens.offline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.OffflineContentsSpaceManagement.OfflineRecord
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.ProfileViewModel

/**
 * The learner's saved records of every type, newest first; a tap opens one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineContentsScreen(
    onBack: () -> Unit,
    onRecordClick: (OfflineRecord) -> Unit,
    profileViewModel: ProfileViewModel
) {
    // Read once per composition and reused for the background and card colours.
    val isDark = AppState.isDarkMode()
    var records by remember { mutableStateOf<List<OfflineRecord>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // A blank uid makes getRecords fall back to the signed-in user.
    val userId = profileViewModel.currentUser?.uid ?: ""

    // Keyed on userId, so a change of profile uid fetches again. isLoading is not set back to
    // true, so the old list stays visible until the new one arrives.
    LaunchedEffect(userId) {
        records = OfflineContentsSpaceManagmentHandler.getAllRecords(userId)
        isLoading = false
    }

    Scaffold(
        containerColor = if (isDark) Color(0xFF121212) else Color.White,
        topBar = {
            TopAppBar(
                title = { Text("Offline Contents", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { padding ->
        when {
            // Unlike the other two branches, the spinner box keeps the Scaffold padding.
            isLoading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            records.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Nothing saved yet. Your notes, quizzes, summaries and chats appear here.", color = Color.Gray)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Record ids are the LazyColumn keys and must be unique within the list.
                items(records, key = { it.id }) { record ->
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { onRecordClick(record) },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (isDark) Color(0xFF2A2A2A) else Color(0xFFF5F7FB)
                        )
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            // Underscores become spaces, so "PRODUCED_FLASHCARDS" shows as
                            // "PRODUCED FLASHCARDS". No other formatting is applied.
                            Text(
                                record.serviceType.replace("_", " "),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                color = MasterBlue
                            )
                            // Captions are cut to two lines with an ellipsis.
                            Text(
                                record.caption,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                color = if (isDark) Color.White else Color.Black
                            )
                            // The date string is shown exactly as stored on the record, with no
                            // parsing or reformatting.
                            Text(record.date, fontSize = 12.sp, color = Color.Gray)
                        }
                    }
                }
            }
        }
    }
}
