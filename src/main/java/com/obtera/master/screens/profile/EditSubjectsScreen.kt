/*
 * Lets a user edit their academic profile, showing a university course form or a school subject
 * picker depending on the current user's school type. Each form copies the user's stored values
 * into its own Compose state, and edits change only that local state. Saving builds a copy of the
 * user with the edited fields and hands it to `viewModel.updateProfile` together with `onBack`. No
 * save happens until the user presses the button, and backing out discards the local edits.
 */
package com.obtera.master.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.model.User
import com.obtera.master.util.InstitutionData
import com.obtera.master.viewmodel.ProfileViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditSubjectsScreen(onBack: () -> Unit, viewModel: ProfileViewModel = viewModel()) {
    // The user is read on each recomposition. `isUniversity` is false when the user is null, so a
    // missing user falls through to the school form.
    val user = viewModel.currentUser
    val isUniversity = user?.schoolType == "University"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isUniversity) "COURSE CONTENT" else "EDIT SUBJECTS", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }
            )
        }
    ) { padding ->
        if (isUniversity) {
            // `isUniversity` can only be true when `user` is non-null, so the `!!` holds on this
            // branch.
            UniversityCourseContent(padding, user!!, viewModel, onBack)
        } else {
            // `user` is passed as nullable here, and the school form handles the null case itself.
            HighSchoolEditSubjects(padding, user, viewModel, onBack)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UniversityCourseContent(padding: PaddingValues, user: User, viewModel: ProfileViewModel, onBack: () -> Unit) {
    // These `remember` calls have no keys, so the fields are seeded once from `user` on first
    // composition. A later change to `user` does not reset what has been typed here.
    var varsityName by remember { mutableStateOf(user.varsityName) }
    var faculty by remember { mutableStateOf(user.faculty) }
    var degreeLevel by remember { mutableStateOf(user.level) }
    var degree by remember { mutableStateOf(user.courseName) }
    var studentNumber by remember { mutableStateOf(user.studentNumber) }
    
    // Copies the modules into a snapshot list, so adding, editing and removing rows recomposes the
    // form without touching `user.modules` until save.
    val courseModules = remember { mutableStateListOf<String>().apply { addAll(user.modules) } }

    var varsityExpanded by remember { mutableStateOf(false) }
    var degreeLevelExpanded by remember { mutableStateOf(false) }
    
    val varsityOptions = InstitutionData.allInstitutions
    val degreeLevels = listOf("Undergraduate", "Postgraduate", "Diploma", "Certificate", "Honours", "Masters", "Doctorate")

    Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Institution & Course", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        
        // Tapping the anchor toggles the menu, and picking an item or dismissing closes it.
        ExposedDropdownMenuBox(expanded = varsityExpanded, onExpandedChange = { varsityExpanded = !varsityExpanded }) {
            // The placeholder is shown as the field's value only while `varsityName` is empty.
            // Because the field is read-only, only a menu choice can change the institution.
            OutlinedTextField(value = varsityName.ifEmpty { "Select University / College" }, onValueChange = {}, readOnly = true, modifier = Modifier.menuAnchor().fillMaxWidth(), label = { Text("Institution") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = varsityExpanded) })
            ExposedDropdownMenu(expanded = varsityExpanded, onDismissRequest = { varsityExpanded = false }) {
                varsityOptions.forEach { v -> DropdownMenuItem(text = { Text(v) }, onClick = { varsityName = v; varsityExpanded = false }) }
            }
        }
        OutlinedTextField(value = faculty, onValueChange = { faculty = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Faculty") })
        
        Spacer(Modifier.height(8.dp))
        ExposedDropdownMenuBox(expanded = degreeLevelExpanded, onExpandedChange = { degreeLevelExpanded = !degreeLevelExpanded }) {
            // The level is shown as stored, so an empty level shows an empty field with only its
            // label.
            OutlinedTextField(value = degreeLevel, onValueChange = {}, readOnly = true, modifier = Modifier.menuAnchor().fillMaxWidth(), label = { Text("Level") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = degreeLevelExpanded) })
            ExposedDropdownMenu(expanded = degreeLevelExpanded, onDismissRequest = { degreeLevelExpanded = false }) {
                degreeLevels.forEach { l -> DropdownMenuItem(text = { Text(l) }, onClick = { degreeLevel = l; degreeLevelExpanded = false }) }
            }
        }
        
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = degree, onValueChange = { degree = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Course Name") })
        OutlinedTextField(value = studentNumber, onValueChange = { studentNumber = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Student Number") })

        Spacer(Modifier.height(24.dp))
        Text("Manage Modules (Max 9)", fontWeight = FontWeight.Bold)
        // Each row edits its module in place by index. With modules ["A", "B"], typing in row 2
        // replaces `courseModules[1]`.
        courseModules.forEachIndexed { index, module ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = module, onValueChange = { courseModules[index] = it }, modifier = Modifier.weight(1f), label = { Text("Module ${index + 1}") })
                // The delete button is hidden when one module is left, so the list cannot be
                // emptied from here. If `user.modules` starts empty, no row shows until "Add
                // Module" is pressed.
                if (courseModules.size > 1) {
                    IconButton(onClick = { courseModules.removeAt(index) }) { Icon(Icons.Filled.Delete, contentDescription = "Remove Module") }
                }
            }
        }
        // "Add Module" disappears once there are 9 entries, so adding from 8 gives 9 and hides the
        // button. A stored list already longer than 9 is not trimmed.
        if (courseModules.size < 9) {
            TextButton(onClick = { courseModules.add("") }, modifier = Modifier.align(Alignment.End)) { Text("Add Module") }
        }
        
        Spacer(Modifier.height(32.dp))
        // Text fields are trimmed, and blank module rows are dropped. For example, ["Calc ", "",
        // "Stats"] saves as ["Calc ", "Stats"], because the module text itself is not trimmed. The
        // same filtered list is written to both `modules` and `subjects`.
        Button(onClick = {
            viewModel.updateProfile(user.copy(
                varsityName = varsityName.trim(),
                faculty = faculty.trim(),
                level = degreeLevel,
                courseName = degree.trim(),
                studentNumber = studentNumber.trim(),
                modules = courseModules.filter { it.isNotBlank() },
                subjects = courseModules.filter { it.isNotBlank() }
            ), onBack)
        }, modifier = Modifier.fillMaxWidth()) { Text("SAVE COURSE DETAILS") }
        Spacer(Modifier.height(20.dp))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HighSchoolEditSubjects(padding: PaddingValues, user: User?, viewModel: ProfileViewModel, onBack: () -> Unit) {
    // With no user, the grade is empty. Neither band then matches, so the full list is offered and
    // nothing is locked.
    val grade = user?.grade ?: ""
    val isGrade10to12 = grade in listOf("Grade 10", "Grade 11", "Grade 12")
    val isGrade8to9 = grade in listOf("Grade 8", "Grade 9")
    
    // Subject options depend on the grade band
    val subjectOptions = remember(grade) {
        if (isGrade8to9) listOf("Mathematics", "Natural Sciences", "Social Sciences", "Technology", "EMS", "Creative Arts", "Life Orientation")
        else listOf(
            "Mathematics", "Mathematical Literacy", "Life Orientation", "Physical Sciences", 
            "Life Sciences", "Geography", "History", "Accounting", "Business Studies", 
            "Economics", "CAT", "IT", "Tourism", "Consumer Studies", 
            "Hospitality Studies", "Agricultural Sciences", "Visual Arts", "Music", "Dramatic Arts"
        ) 
    }
    // Shown ticked and locked, and always saved: Life Orientation in Grades 10–12, every subject in
    // Grades 8–9.
    val lockedSubjects = subjectOptions.filter { (isGrade10to12 && it == "Life Orientation") || isGrade8to9 }
    
    // These start empty and are filled by the `LaunchedEffect` below once a user is present.
    val selectedSubjects = remember { mutableStateListOf<String>() }
    var homeLanguage by remember { mutableStateOf("") }
    var firstAdditionalLanguage by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    // `sorted()` uses plain string order, where capitals come before lowercase. The list therefore
    // runs Afrikaans, English, Sepedi … Xitsonga, and only then isiNdebele, isiXhosa, isiZulu.
    val southAfricanLanguages = listOf(
        "English", "Afrikaans", "isiZulu", "isiXhosa", "Sepedi", "Sesotho", 
        "Setswana", "Xitsonga", "Tshivenda", "isiNdebele", "Siswati"
    ).sorted()

    var homeLangExpanded by remember { mutableStateOf(false) }
    var firstAdditionalLangExpanded by remember { mutableStateOf(false) }

    // Initialize state from user data
    LaunchedEffect(user) {
        if (user != null) {
            selectedSubjects.clear()
            // The two language entries are removed from the stored subjects because save puts them
            // back at the front. For example, ["English Home Language", "Afrikaans First
            // Additional Language", "History"] selects only ["History"].
            val currentSubjects = user.subjects.filter { it !in listOf(user.homeLanguage, user.firstAdditionalLanguage) }
            selectedSubjects.addAll(currentSubjects)
            
            homeLanguage = user.homeLanguage
            firstAdditionalLanguage = user.firstAdditionalLanguage
        }
    }

    Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
        // When there is no user, the heading ends with the empty grade.
        Text("CAPS Requirements for $grade", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        // The error line appears only after a save attempt with a missing language.
        if (error.isNotEmpty()) {
            Text(error, color = Color.Red, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(16.dp))
        
        Text("Languages", fontWeight = FontWeight.Bold)
        ExposedDropdownMenuBox(expanded = homeLangExpanded, onExpandedChange = { homeLangExpanded = !homeLangExpanded }) {
            // The stored and displayed value is the full label, such as "isiZulu Home Language".
            // That exact string is also what gets saved into `subjects`.
            OutlinedTextField(value = homeLanguage.ifEmpty { "Select Home Language" }, onValueChange = {}, readOnly = true, modifier = Modifier.menuAnchor().fillMaxWidth(), label = { Text("Home Language") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = homeLangExpanded) })
            ExposedDropdownMenu(expanded = homeLangExpanded, onDismissRequest = { homeLangExpanded = false }) {
                southAfricanLanguages.forEach { lang ->
                    val langLabel = "$lang Home Language"
                    DropdownMenuItem(text = { Text(langLabel) }, onClick = { homeLanguage = langLabel; homeLangExpanded = false })
                }
            }
        }
        
        Spacer(Modifier.height(8.dp))
        ExposedDropdownMenuBox(expanded = firstAdditionalLangExpanded, onExpandedChange = { firstAdditionalLangExpanded = !firstAdditionalLangExpanded }) {
            OutlinedTextField(value = firstAdditionalLanguage.ifEmpty { "Select First Additional Language" }, onValueChange = {}, readOnly = true, modifier = Modifier.menuAnchor().fillMaxWidth(), label = { Text("First Additional Language") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = firstAdditionalLangExpanded) })
            ExposedDropdownMenu(expanded = firstAdditionalLangExpanded, onDismissRequest = { firstAdditionalLangExpanded = false }) {
                southAfricanLanguages.forEach { lang ->
                    val langLabel = "$lang First Additional Language"
                    DropdownMenuItem(text = { Text(langLabel) }, onClick = { firstAdditionalLanguage = langLabel; firstAdditionalLangExpanded = false })
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("Select Subjects", fontWeight = FontWeight.Bold)
        // A locked subject always shows as ticked, whether or not it is in `selectedSubjects`. Its
        // checkbox is disabled, and its change handler also ignores input.
        subjectOptions.forEach { subject ->
            val isLocked = subject in lockedSubjects
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = selectedSubjects.contains(subject) || isLocked,
                    onCheckedChange = {
                        if (!isLocked) {
                            // `add` runs only when the box goes from unticked to ticked, so a
                            // subject is not added twice by toggling.
                            if (it) selectedSubjects.add(subject) else selectedSubjects.remove(subject)
                        }
                    },
                    enabled = !isLocked
                )
                Text(subject)
            }
        }
        
        // Only the two languages are checked here, so saving with no ticked subjects is allowed.
        Button(onClick = { 
            if (homeLanguage.isNotBlank() && firstAdditionalLanguage.isNotBlank()) {
                // The languages always come first: home language, then first additional language,
                // then the ticked subjects, then any locked subject shown ticked but not yet stored.
                val updatedSubjects = listOf(homeLanguage, firstAdditionalLanguage) + (selectedSubjects.toList() + lockedSubjects).distinct()
                // For example, in Grade 11 with "English Home Language", "Afrikaans First
                // Additional Language" and Mathematics ticked, this saves [English HL, Afrikaans
                // FAL, Mathematics, Life Orientation]. When `user` is null, nothing is saved and
                // `onBack` is not passed on.
                user?.copy(
                    subjects = updatedSubjects,
                    homeLanguage = homeLanguage,
                    firstAdditionalLanguage = firstAdditionalLanguage
                )?.let { viewModel.updateProfile(it, onBack) }
            } else {
                // The message is shown under the heading at the top of the form and is not cleared
                // by later edits.
                error = "Please select both languages."
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("SAVE CHANGES") }
    }
}
