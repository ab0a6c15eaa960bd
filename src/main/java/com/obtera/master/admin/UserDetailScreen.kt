package com.obtera.master.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.OffflineContentsSpaceManagement.OfflineRecord
import com.obtera.master.util.AppState

/**
 * The saved records of one user (users/{uid}/offline_contents), all kinds together, newest first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserDetailScreen(
    userId: String,
    userName: String,
    onRecordClick: (OfflineRecord) -> Unit,
    onBackClick: () -> Unit
) {
    var records by remember { mutableStateOf<List<OfflineRecord>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    val isDark = AppState.isDarkMode()

    LaunchedEffect(userId) {
        // getRecords, and so getAllRecords, never throws.
        records = OfflineContentsSpaceManagmentHandler.getAllRecords(userId)
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(userName, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                }
            )
        },
        containerColor = if (isDark) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            if (isLoading) {
                CircularProgressIndicator()
            } else if (records.isEmpty()) {
                Text("No saved records", color = Color.Gray)
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(records, key = { it.id }) { record ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onRecordClick(record) },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = if (isDark) Color(0xFF2A2A2A) else Color.White)
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(
                                    text = record.caption.ifBlank { record.serviceType },
                                    fontWeight = FontWeight.Bold,
                                    color = if (isDark) Color.White else Color.Black,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text("${record.serviceType} · ${record.date}", color = Color.Gray)
                            }
                        }
                    }
                }
            }
        }
    }
}
