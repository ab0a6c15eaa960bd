/*
 * Lets the learner list, create, edit and delete personal notes. NotebookScreen is a thin wrapper
 * for the tab, and NotebookContent does the work. It reads the list from NotesViewModel and writes
 * through a NotesRepository remembered for the composition. Every successful add, update or delete
 * calls notesViewModel.loadNotes() again, so the list is reloaded rather than patched locally. A
 * single nullable editing state drives one AlertDialog for both new and existing notes, and a
 * blank id tells them apart.
 */
package com.obtera.master.screens.notebook

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.model.Note
import com.obtera.master.repository.NotesRepository
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.NotesViewModel
import java.util.UUID

/**
 * The notebook tab: the learner's own notes.
 */
@Composable
fun NotebookScreen(modifier: Modifier = Modifier) {
    // Passes only the modifier, so the tab gets no back arrow, an empty subject for new notes and
    // the default view model.
    NotebookContent(modifier = modifier)
}

/**
 * The one notebook body: notes under users/{uid}/notes, listed newest first through
 * NotesViewModel, and added, edited and deleted through NotesRepository. onBack is null on the tab,
 * which has no back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NotebookContent(
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    subject: String = "",
    notesViewModel: NotesViewModel = viewModel()
) {
    // Kept for the failure toasts shown by onFailure.
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions instead of creating one per
    // frame.
    val repository = remember { NotesRepository() }
    // null: no dialog; a note with a blank id: a new note; otherwise the note being edited.
    var editing by remember { mutableStateOf<Note?>(null) }
    // Shared by delete, add and update, and shows whatever message the repository hands back.
    val onFailure: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }

    // Loads once when the screen enters composition. After that, only the success callbacks
    // reload.
    LaunchedEffect(Unit) { notesViewModel.loadNotes() }

    // The floating button opens the dialog with a fresh Note that carries only the current
    // subject, so its blank id marks it as new.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("My Notebook", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { editing = Note(subject = subject) }) {
                Icon(Icons.Default.Add, "Add note")
            }
        },
        containerColor = if (AppState.isDarkMode()) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        val notes = notesViewModel.notes.sortedByDescending { it.timestamp }
        // The spinner appears only when nothing is loaded yet. During a reload after a save, the
        // old list stays visible.
        if (notesViewModel.isLoading && notes.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (notes.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No notes yet. Tap + to write one.", color = Color.Gray)
            }
        } else {
            // Padded by the Scaffold first and then horizontally, so the cards clear both the app
            // bar and the screen edges.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Note ids are the LazyColumn keys, and Compose requires them to be unique. New
                // notes get a random UUID on save, which keeps keys distinct.
                items(notes, key = { it.id }) { note ->
                    Card(
                        onClick = { editing = note },
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = if (AppState.isDarkMode()) Color(0xFF1E1E1E) else Color.White)
                    ) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(note.title.ifBlank { "Untitled" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                if (note.subject.isNotBlank()) {
                                    Text(note.subject, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                                }
                                // Only the first three lines of content are previewed. The full
                                // text is seen by opening the dialog.
                                Text(note.content, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                            }
                            // Deletes at once with no confirmation, and reloads the list only if
                            // the repository reports success.
                            IconButton(onClick = {
                                repository.deleteNote(note.id, { notesViewModel.loadNotes() }, onFailure)
                            }) {
                                Icon(Icons.Default.Delete, "Delete note", tint = Color.Gray)
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold whenever editing is non-null. remember(note) resets the two
    // fields whenever a different note is opened.
    editing?.let { note ->
        var title by remember(note) { mutableStateOf(note.title) }
        var content by remember(note) { mutableStateOf(note.content) }
        // Save is enabled when either field has text, so a title-only or body-only note is
        // allowed. The dialog closes as soon as Save is pressed, without waiting for the
        // repository, so a failure appears as a toast after the dialog is gone.
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (note.id.isBlank()) "New note" else "Edit note") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // singleLine keeps the title to one line. The content field below has no line
                    // limit and starts at least 120dp tall.
                    OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Title") }, singleLine = true)
                    OutlinedTextField(
                        value = content,
                        onValueChange = { content = it },
                        label = { Text("Note") },
                        modifier = Modifier.heightIn(min = 120.dp)
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // updateNote replaces the whole document, so the edited note keeps its id
                        // and gets a fresh timestamp.
                        val saved = note.copy(
                            id = note.id.ifBlank { UUID.randomUUID().toString() },
                            title = title.trim(),
                            content = content.trim(),
                            timestamp = System.currentTimeMillis()
                        )
                        val onSaved = { notesViewModel.loadNotes() }
                        if (note.id.isBlank()) repository.addNote(saved, onSaved, onFailure)
                        else repository.updateNote(saved, onSaved, onFailure)
                        editing = null
                    },
                    enabled = title.isNotBlank() || content.isNotBlank()
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } }
        )
    }
}
