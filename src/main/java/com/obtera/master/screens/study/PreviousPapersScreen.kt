/*
 * Shows a past-papers picker where the user chooses a year and a term from two read-only
 * dropdowns, then taps a subject to hand subject, year and term to onOpenOptions. Subjects come
 * from the profile that ProfileViewModel loads for the signed-in Firebase user, and its
 * currentUser and isLoading are read again on each recomposition. The year, term and menu-open
 * flags are remembered state local to this composable, so they reset when it leaves composition. A
 * subject tap only reaches onOpenOptions once both a year and a term are chosen.
 */
package com.obtera.master.screens.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.model.User
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.ProfileViewModel
import java.util.Calendar

/**
 * Past papers screen.
 * Select a Year and Term, then a subject to open its options.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreviousPapersScreen(
    onOpenOptions: (subject: String, year: String, term: String) -> Unit,
    onBack: () -> Unit,
    profileViewModel: ProfileViewModel = viewModel()
) {
    val auth = FirebaseAuth.getInstance()
    // currentUser is null when nobody is signed in, and then no profile load is ever started.
    val currentUser = auth.currentUser

    // Keyed on Unit, this effect runs once each time the screen enters composition, so opening
    // menus or picking values does not trigger another load.
    LaunchedEffect(Unit) {
        currentUser?.uid?.let { profileViewModel.loadProfile(it) }
    }

    // When the view model has no user yet, a freshly built User stands in, so the code reads its
    // subjects rather than handling null.
    val subjects = (profileViewModel.currentUser ?: User()).subjects
    // Read here rather than inside the branches so the loading and empty checks below see one
    // consistent value per recomposition.
    val isLoading = profileViewModel.isLoading

    // Year and Term selection state
    var selectedYear by remember { mutableStateOf("") }
    // An empty string means no choice yet; the field then shows the placeholder, and subject taps
    // are ignored.
    var selectedTerm by remember { mutableStateOf("") }
    // Each flag controls one DropdownMenu: the trailing icon sets it true, and a pick or a dismiss
    // sets it false.
    var yearExpanded by remember { mutableStateOf(false) }
    var termExpanded by remember { mutableStateOf(false) }

    // Built from the device clock on each recomposition, newest first; for example, in 2025 the
    // range 2019..2025 yields seven entries, "2025" down to "2019".
    val years = (2019..Calendar.getInstance().get(Calendar.YEAR)).map { it.toString() }.reversed()
    // These labels are passed unchanged as the term argument of onOpenOptions.
    val terms = listOf("Term 1", "Term 2", "Term 3", "Term 4")

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Past papers & marking schemes") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                }
            )
        },
        containerColor = if (AppState.isDarkMode()) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Year and Term dropdowns
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Year dropdown
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // readOnly with a no-op onValueChange blocks typing; the menu opens only from
                    // the trailing icon, not from a tap on the field.
                    OutlinedTextField(
                        value = selectedYear.ifEmpty { "Year" },
                        onValueChange = { /* Read-only */ },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Year") },
                        readOnly = true,
                        trailingIcon = {
                            IconButton(onClick = { yearExpanded = true }) {
                                Icon(Icons.Default.MoreVert, "Select year")
                            }
                        }
                    )
                    // Placed in the same Box as the field so the menu anchors to the year field.
                    DropdownMenu(
                        expanded = yearExpanded,
                        onDismissRequest = { yearExpanded = false }
                    ) {
                        // Choosing an entry stores its text as the year and closes the menu in the
                        // same click.
                        years.forEach { year ->
                            DropdownMenuItem(
                                text = { Text(year) },
                                onClick = {
                                    selectedYear = year
                                    yearExpanded = false
                                }
                            )
                        }
                    }
                }

                // Term dropdown
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Same read-only pattern as the year field, with "Term" as the placeholder.
                    OutlinedTextField(
                        value = selectedTerm.ifEmpty { "Term" },
                        onValueChange = { /* Read-only */ },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Term") },
                        readOnly = true,
                        trailingIcon = {
                            IconButton(onClick = { termExpanded = true }) {
                                Icon(Icons.Default.MoreVert, "Select term")
                            }
                        }
                    )
                    DropdownMenu(
                        expanded = termExpanded,
                        onDismissRequest = { termExpanded = false }
                    ) {
                        // Choosing an entry stores the label, such as "Term 2", and closes the
                        // menu.
                        terms.forEach { term ->
                            DropdownMenuItem(
                                text = { Text(term) },
                                onClick = {
                                    selectedTerm = term
                                    termExpanded = false
                                }
                            )
                        }
                    }
                }
            }

            // The spinner shows only while loading with no subjects at hand; if subjects are
            // already present, the list stays visible during a reload.
            if (isLoading && subjects.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (subjects.isEmpty()) {
                // Reached when loading has stopped, or never started because no user is signed in,
                // and the profile still lists no subjects.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "No subjects found. Please onboard first.",
                        color = Color.Gray
                    )
                }
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                ) {
                    // No key is given, so rows are identified by their position in the subjects
                    // list.
                    items(subjects) { subject ->
                        val isEnabled = selectedYear.isNotEmpty() && selectedTerm.isNotEmpty()
                        // isEnabled is not passed to StudyHubButton; it only guards the click
                        // handler, so a tap made before both choices exist simply does nothing.
                        StudyHubButton(
                            text = subject,
                            icon = Icons.AutoMirrored.Filled.Assignment,
                            onClick = {
                                if (isEnabled) {
                                    // Passes the current picks, for example subject as shown, year
                                    // "2024" and term "Term 2".
                                    onOpenOptions(subject, selectedYear, selectedTerm)
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
