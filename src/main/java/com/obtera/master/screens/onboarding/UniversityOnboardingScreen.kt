/*
 * Collects a university student's profile in a form and hands the finished User to onComplete.
 * Each field's value lives in remembered Compose state inside the single composable, and every
 * edit or menu pick clears the local validation message. Submit checks that every field is
 * non-blank and that at least one module is filled in, then either builds the User or shows an
 * error. The caller drives the loading and error display through isLoading and externalError, and
 * it handles the back action through onBack.
 */
package com.obtera.master.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtera.master.model.User
import com.obtera.master.util.InstitutionData

/**
 * Stateless toward the caller apart from its callbacks. Any failure after submit has to come back
 * through externalError, and isLoading should be true while the caller is working.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UniversityOnboardingScreen(
    isLoading: Boolean = false,
    externalError: String = "",
    onComplete: (User) -> Unit,
    onBack: () -> Unit
) {
    // The values are held with remember, not rememberSaveable, so they survive recomposition but
    // are lost when the activity is recreated.
    var university by remember { mutableStateOf("") }
    var programme by remember { mutableStateOf("") }
    var qualification by remember { mutableStateOf("") }
    var studentId by remember { mutableStateOf("") }
    var graduationYear by remember { mutableStateOf("") }
    // Starts with one empty entry, so one module field is shown from the start. Being a state
    // list, add, remove and indexed set all trigger recomposition.
    val modules = remember { mutableStateListOf("") }
    var universityExpanded by remember { mutableStateOf(false) }
    var qualificationExpanded by remember { mutableStateOf(false) }
    // Not remembered, so the list is rebuilt on each recomposition. Its values are the only ones
    // qualification can ever take.
    val qualificationOptions = listOf("Undergraduate", "Postgraduate", "Diploma", "Certificate", "Honours", "Masters", "Doctorate")

    // Holds only the local validation message. Field edits and menu picks reset it to empty.
    var submitError by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("University Profile", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Tell Master about your studies", style = MaterialTheme.typography.bodyMedium, color = Color.Gray)

            // externalError takes priority over the local message. For example, with externalError
            // "Network error" and submitError "All fields are required…", only "Network error" is
            // shown, and submitError shows only when externalError is empty.
            val shownError = externalError.ifEmpty { submitError }
            if (shownError.isNotEmpty()) {
                Text(text = shownError, color = Color.Red, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 4.dp))
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Tapping the anchor toggles the menu, and a pick or a dismiss closes it.
            ExposedDropdownMenuBox(
                expanded = universityExpanded,
                onExpandedChange = { universityExpanded = !universityExpanded }
            ) {
                // The field is read-only and its onValueChange is empty, so university changes
                // only through a menu pick. The prompt text is displayed only while university is
                // "", which means validation still fails until a real choice is made.
                OutlinedTextField(
                    value = university.ifEmpty { "Select University / College" },
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("University / College") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = universityExpanded) },
                    modifier = Modifier.menuAnchor().fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = universityExpanded,
                    onDismissRequest = { universityExpanded = false }
                ) {
                    // Each entry in InstitutionData.allInstitutions becomes one menu item. Picking
                    // it stores that exact string, closes the menu and clears submitError.
                    InstitutionData.allInstitutions.forEach { inst ->
                        DropdownMenuItem(
                            text = { Text(inst) },
                            onClick = {
                                university = inst
                                universityExpanded = false
                                submitError = ""
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = programme,
                onValueChange = {
                    programme = it
                    submitError = ""
                },
                label = { Text("Programme / Course") },
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(12.dp))

            ExposedDropdownMenuBox(
                expanded = qualificationExpanded,
                onExpandedChange = { qualificationExpanded = !qualificationExpanded }
            ) {
                // Unlike the university field, this one shows an empty value rather than a prompt
                // until an option is picked.
                OutlinedTextField(
                    value = qualification,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Qualification Type") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = qualificationExpanded) },
                    modifier = Modifier.menuAnchor().fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = qualificationExpanded,
                    onDismissRequest = { qualificationExpanded = false }
                ) {
                    qualificationOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                qualification = option
                                qualificationExpanded = false
                                submitError = ""
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = studentId,
                onValueChange = {
                    studentId = it
                    submitError = ""
                },
                label = { Text("Student ID") },
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Any text is accepted here, with no numeric keyboard or format check.
            OutlinedTextField(
                value = graduationYear,
                onValueChange = {
                    graduationYear = it
                    submitError = ""
                },
                label = { Text("Graduation Year") },
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(24.dp))

            Text("Modules (Max 9)", fontWeight = FontWeight.Bold)
            // Rows are drawn by position. Each field's label is numbered from its index plus one,
            // so the labels renumber after a deletion.
            modules.forEachIndexed { index, module ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = module,
                        onValueChange = {
                            modules[index] = it
                            submitError = ""
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("Module ${index + 1}") }
                    )
                    // The delete button is hidden when only one row remains, so the list never
                    // becomes empty and at least one module field is always on screen.
                    if (modules.size > 1) {
                        // removeAt shifts every later entry down by one. For example, removing
                        // index 1 of ["A","B","C"] leaves ["A","C"], labelled Module 1 and Module
                        // 2.
                        IconButton(onClick = { modules.removeAt(index) }) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete")
                        }
                    }
                }
            }

            // Caps the list at nine rows. At eight rows a tap adds a ninth and the button
            // disappears, and deleting any row brings it back.
            if (modules.size < 9) {
                // Appends a blank row. Unlike field edits, adding or deleting rows does not clear
                // submitError.
                TextButton(onClick = { modules.add("") }, modifier = Modifier.align(Alignment.End)) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Text("Add Module")
                }
            }

            Spacer(modifier = Modifier.height(32.dp))

            Button(
                onClick = {
                    val validModules = modules.filter { it.isNotBlank() }
                    if (university.isNotBlank() && programme.isNotBlank() && qualification.isNotBlank() &&
                        studentId.isNotBlank() && graduationYear.isNotBlank() && validModules.isNotEmpty()
                    ) {
                        // Text fields are trimmed here, but qualification comes only from the
                        // fixed option list. Module text is passed as typed, with blank entries
                        // dropped, for example ["Maths", "", "Physics"] becomes ["Maths",
                        // "Physics"]. graduationYear only has to be non-blank, not numeric. The
                        // fields carry the names the onboarding_varsity route reads.
                        onComplete(
                            User(
                                educationLevel = "University",
                                varsityName = university.trim(),
                                courseName = programme.trim(),
                                level = qualification,
                                studentNumber = studentId.trim(),
                                graduationYear = graduationYear.trim(),
                                modules = validModules
                            )
                        )
                    } else {
                        // The message stays visible until the next field edit or menu pick clears
                        // it, or until externalError, if non-empty, covers it.
                        submitError = "All fields are required, including at least one module."
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading
            ) {
                if (isLoading) {
                    // The spinner replaces the button label for as long as isLoading stays true.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                } else {
                    Text("Complete Registration")
                }
            }
        }
    }
}
