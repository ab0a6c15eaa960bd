package com.obtera.master.admin

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.util.AppState
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Every account in "users", searchable by name, email or phone. Revoking deletes users/{uid}; the
 * learner's app watches that document and signs out with "Access Denied".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserMonitoringScreen(onUserClick: (String, String) -> Unit, onBackClick: () -> Unit) {
    var users by remember { mutableStateOf<List<User>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    var userToRevoke by remember { mutableStateOf<User?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isDark = AppState.isDarkMode()

    LaunchedEffect(Unit) {
        try {
            val snapshot = FirebaseService.firestore.collection("users").get().await()
            // The document id is the uid, also for documents written without a uid field.
            users = snapshot.documents.mapNotNull { doc -> doc.toObject(User::class.java)?.copy(uid = doc.id) }
        } catch (e: Exception) {
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            isLoading = false
        }
    }

    val shown = users.filter { user ->
        query.isBlank() || listOf(user.name, user.email, user.phone).any { it.contains(query.trim(), ignoreCase = true) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsUserMonitoringScreen.titleText,
                navigationIcon = { IconButton(onClick = onBackClick, content = ComposableSingletonsUserMonitoringScreen.backIcon) }
            )
        },
        containerColor = if (isDark) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = ComposableSingletonsUserMonitoringScreen.searchPlaceholder,
                leadingIcon = ComposableSingletonsUserMonitoringScreen.searchIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            )
            if (isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(shown, key = { it.uid }) { user ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onUserClick(user.uid, user.name) },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = if (isDark) Color(0xFF2A2A2A) else Color.White)
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(user.name, fontWeight = FontWeight.Bold, color = if (isDark) Color.White else Color.Black)
                                    Text(user.email, color = Color.Gray)
                                    if (user.phone.isNotBlank()) Text(user.phone, color = Color.Gray)
                                }
                                IconButton(onClick = { userToRevoke = user }, content = ComposableSingletonsUserMonitoringScreen.revokeIcon)
                            }
                        }
                    }
                }
            }
        }
    }

    userToRevoke?.let { user ->
        AlertDialog(
            onDismissRequest = { userToRevoke = null },
            title = ComposableSingletonsUserMonitoringScreen.revokeDialogTitle,
            text = { Text("${user.name} (${user.email}) loses access to the app.") },
            confirmButton = {
                Button(
                    onClick = {
                        userToRevoke = null
                        scope.launch {
                            try {
                                FirebaseService.firestore.collection("users").document(user.uid).delete().await()
                                users = users.filter { it.uid != user.uid }
                            } catch (e: Exception) {
                                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red),
                    content = ComposableSingletonsUserMonitoringScreen.deleteButtonLabel
                )
            },
            dismissButton = { TextButton(onClick = { userToRevoke = null }, content = ComposableSingletonsUserMonitoringScreen.cancelButtonLabel) }
        )
    }
}
