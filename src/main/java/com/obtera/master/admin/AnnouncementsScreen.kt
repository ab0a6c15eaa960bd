package com.obtera.master.admin

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.Announcement
import com.obtera.master.repository.AnnouncementRepository
import com.obtera.master.util.AppState
import java.util.UUID

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnouncementsScreen(onBackClick: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("All") }
    val repository = remember { AnnouncementRepository() }
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Publish Announcement") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                }
            )
        },
        containerColor = if (AppState.isDarkMode()) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Title") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                label = { Text("Message") },
                modifier = Modifier.fillMaxWidth().height(160.dp)
            )
            // "All" is the model's default; the others are the two school types learners sign up as.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("All", "High School", "University").forEach { option ->
                    FilterChip(
                        selected = target == option,
                        onClick = { target = option },
                        label = { Text(option) }
                    )
                }
            }
            Button(
                onClick = {
                    if (title.isBlank() || message.isBlank()) {
                        Toast.makeText(context, "Please enter a title and message", Toast.LENGTH_SHORT).show()
                    } else {
                        // publish writes document(id), so the id is made here; an empty one names
                        // no document.
                        repository.publish(
                            Announcement(
                                id = UUID.randomUUID().toString(),
                                title = title.trim(),
                                message = message.trim(),
                                target = target,
                                createdBy = FirebaseService.auth.currentUser?.email ?: "",
                                createdAt = System.currentTimeMillis()
                            )
                        )
                        Toast.makeText(context, "Announcement Published", Toast.LENGTH_SHORT).show()
                        title = ""
                        message = ""
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) {
                Text("Publish")
            }
        }
    }
}
