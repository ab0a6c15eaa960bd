/*
 * Builds an admin form in Jetpack Compose for choosing a grade, year, subject and term, and for
 * attaching a question paper and a memo for each exam paper the subject has, then passes
 * everything to bulkUploadPapers. The grade decides which subject list the subject menu offers,
 * and the subject decides whether one, two or three upload cards appear. Each card's buttons set
 * AppState.isSystemPickerOpen to true and open a system file picker. The matching result callback
 * clears that flag and stores the chosen Uri in the card's state. On submit, the code checks the
 * four menu fields and then checks that every visible card has both files before it launches the
 * upload in a coroutine tied to this screen.
 */
package com.obtera.master.admin

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtera.master.util.AppState
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Holds all form state in remembered MutableStates and recomputes the subject list, year list and
 * paper count on each recomposition, so every menu pick flows straight into what is shown. onBack
 * is wired only to the top bar's navigation icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadPaperScreen(
    onBack: () -> Unit
) {
    // Each field starts as an empty string, which the submit check treats as unset through
    // isBlank. The menus only ever write one of their listed strings into these fields.
    val selectedGrade = remember { mutableStateOf("") }
    // Cleared whenever a grade is picked. This drops the paper count back to 0 and hides every
    // upload card until a new subject is chosen.
    val subject = remember { mutableStateOf("") }
    val year = remember { mutableStateOf("") }
    val term = remember { mutableStateOf("") }

    // Dropdown expansion states
    val isGradeExpanded = remember { mutableStateOf(false) }
    val isSubjectExpanded = remember { mutableStateOf(false) }
    val isYearExpanded = remember { mutableStateOf(false) }
    val isTermExpanded = remember { mutableStateOf(false) }

    // These exact strings are matched in the subjectOptions when below. Renaming one here without
    // changing it there leaves that grade with an empty subject menu.
    val grades = listOf("Grade 8", "Grade 9", "Grade 10", "Grade 11", "Grade 12")
    // Sorted with the default String ordering, which compares character codes, so uppercase
    // letters come before lowercase. Names that start in lowercase, such as isiZulu and isiXhosa,
    // therefore land after Xitsonga at the end of the menu.
    val juniorSubjects = listOf(
        "Mathematics", "Natural Sciences", "Social Sciences", "Technology",
        "Economic and Management Sciences", "Life Orientation", "Creative Arts",
        "English Home Language", "English First Additional Language",
        "Afrikaans Home Language", "Afrikaans First Additional Language",
        "isiZulu", "isiXhosa", "Sepedi", "Sesotho", "Setswana", "Xitsonga",
        "Tshivenda", "isiNdebele", "Siswati"
    ).sorted()

    // Uses the same ordering rule as the junior list. Subjects such as Mathematics and Life
    // Orientation appear in both lists, so a subject string alone does not tell which grade band
    // it came from.
    val seniorSubjects = listOf(
        "Mathematics", "Mathematical Literacy", "Physical Sciences", "Life Sciences",
        "Geography", "History", "Accounting", "Business Studies", "Economics",
        "CAT", "IT", "Tourism", "Agricultural Sciences", "Consumer Studies",
        "Hospitality Studies", "Engineering Graphics and Design", "Civil Technology",
        "Electrical Technology", "Mechanical Technology", "Life Orientation",
        "English Home Language", "English First Additional Language",
        "Afrikaans Home Language", "Afrikaans First Additional Language",
        "Xitsonga", "Tshivenda", "Sepedi", "Sesotho", "Setswana", "isiZulu",
        "isiXhosa", "isiNdebele", "Siswati",
        "South African Sign Language",
        "Visual Arts", "Dramatic Arts", "Dance Studies", "Music", "Design",
        "Religion Studies"
    ).sorted()

    // Subjects offered depend on the selected grade
    val subjectOptions = when (selectedGrade.value) {
        "Grade 8", "Grade 9" -> juniorSubjects
        "Grade 10", "Grade 11", "Grade 12" -> seniorSubjects
        else -> emptyList() // No grade selected yet
    }

    // Years from 2019 up to the current year, newest first
    val currentYearValue = Calendar.getInstance().get(Calendar.YEAR)
    // Reversing the ascending range puts the newest year first. If the device clock reads year N,
    // the entries run N, N-1 and so on down to 2019. If the clock reports a year before 2019, the
    // range is empty and no year can be chosen.
    val years = (2019..currentYearValue).map { it.toString() }.reversed()

    // Term values are stored and submitted as the displayed text, for example "Term 3", not as a
    // number.
    val terms = listOf("Term 1", "Term 2", "Term 3", "Term 4")

    // Language subjects have three papers
    val isLanguageSubject = remember(subject.value) {
        // Lowercasing first lets the tests below match regardless of how the subject name is
        // capitalised.
        val currentSub = subject.value.lowercase()
        // Traced through: "English First Additional Language" matches on "language", "isiXhosa"
        // matches on "isi", and "Sesotho" matches by equality. "Physical Sciences" fails every
        // test and stays false. The "isi" test is a substring match, so any subject name
        // containing those three letters anywhere would count as a language.
        currentSub.contains("language") || 
        currentSub.contains("isi") || 
        currentSub == "sepedi" || 
        currentSub == "sesotho" || 
        currentSub == "setswana" || 
        currentSub == "xitsonga" || 
        currentSub == "tshivenda" ||
        currentSub == "afrikaans" ||
        currentSub.contains("sign language") ||
        currentSub == "siswati" ||
        currentSub == "isindebele"
    }
    
    // Life Orientation has a single paper
    val isLifeOrientation = subject.value == "Life Orientation"
    
    // Number of papers to upload; none until a subject is chosen
    val totalExamPapers = if (subject.value.isEmpty()) {
        // An empty subject gives no cards. This also happens right after any grade pick, because
        // the grade menu clears the subject.
        0
    } else if (isLifeOrientation) {
        // This branch is checked before the language test, so Life Orientation gets one paper
        // whatever the language rule would say.
        1
    } else if (isLanguageSubject) {
        // Reached for names the language test accepts; for example, "Siswati" gives 3.
        3
    } else {
        // Every other chosen subject falls through to two papers; for example, "Accounting" gives
        // 2.
        2
    }

    // The six Uri slots are independent of grade and subject, so changing either leaves earlier
    // picks in place. A slot whose card is hidden keeps its file but is left out of the
    // submission, because only sections up to the current count are collected.
    val paper1 = remember { mutableStateOf<android.net.Uri?>(null) }
    val memo1 = remember { mutableStateOf<android.net.Uri?>(null) }
    val paper2 = remember { mutableStateOf<android.net.Uri?>(null) }
    val memo2 = remember { mutableStateOf<android.net.Uri?>(null) }
    val paper3 = remember { mutableStateOf<android.net.Uri?>(null) }
    val memo3 = remember { mutableStateOf<android.net.Uri?>(null) }
    
    // In this file the flag is only read, to show the progress bar and to disable the submit
    // button. It is handed on as a holder to the upload call.
    val isUploading = remember { mutableStateOf(false) }
    // A primitive float state. Like isUploading, it is only read here, by the progress bar, and is
    // handed on as a holder to the upload call.
    val progress = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    val context = LocalContext.current
    // Coroutines started from this scope are cancelled when the screen leaves composition, so an
    // upload in progress stops if the user navigates away.
    val coroutineScope = rememberCoroutineScope()

    // One file picker per paper and memo
    val paperLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        AppState.isSystemPickerOpen.set(false)
        // GetContent delivers null when the picker is dismissed without a choice, and that null is
        // stored too, so cancelling clears any file already attached to Paper 1. The flag is reset
        // before the Uri is stored, whether or not a file was picked.
        paper1.value = uri
    }

    val memoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        AppState.isSystemPickerOpen.set(false)
        // Follows the Paper 1 pattern but writes only section 1's memo slot.
        memo1.value = uri
    }

    // The section 2 and 3 launchers repeat the section 1 pair. Each launcher writes exactly one
    // slot, so wiring a card button to the wrong launcher would fill another section's file.
    val paper2Launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        AppState.isSystemPickerOpen.set(false)
        paper2.value = uri
    }

    val memo2Launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        AppState.isSystemPickerOpen.set(false)
        memo2.value = uri
    }

    val paper3Launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        AppState.isSystemPickerOpen.set(false)
        paper3.value = uri
    }

    val memo3Launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        AppState.isSystemPickerOpen.set(false)
        memo3.value = uri
    }

    // The scaffold padding p is applied before the 16dp inset so the content clears the top bar.
    // verticalScroll lets the form run past the screen when three cards and the progress bar are
    // shown.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Bulk Upload Paper 1, 2 & 3", fontWeight = FontWeight.ExtraBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(androidx.compose.material.icons.Icons.Default.ArrowBack, contentDescription = null) } }
            )
        }
    ) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(16.dp).verticalScroll(rememberScrollState())) {
            
            // Grade and year selectors
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Grade Dropdown Selector
                Box(modifier = Modifier.weight(1f)) {
                    // Each menu box flips its own Boolean when the anchor is tapped. An item click
                    // and onDismissRequest both set it back to false.
                    ExposedDropdownMenuBox(
                        expanded = isGradeExpanded.value,
                        onExpandedChange = { isGradeExpanded.value = !isGradeExpanded.value }
                    ) {
                        // The field is read-only with a no-op onValueChange, so its text can only
                        // change through the menu. The placeholder word "Grade" is only displayed
                        // and never reaches selectedGrade, so validation still sees the grade as
                        // blank.
                        OutlinedTextField(
                            value = if (selectedGrade.value.isNotEmpty()) selectedGrade.value else "Grade",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Grade", fontSize = 12.sp) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isGradeExpanded.value) },
                            modifier = Modifier.menuAnchor().fillMaxWidth()
                        )
                        ExposedDropdownMenu(
                            expanded = isGradeExpanded.value,
                            onDismissRequest = { isGradeExpanded.value = false }
                        ) {
                            // Picking a grade, even the one already selected, clears the subject.
                            // Re-selecting the current grade therefore also hides the upload cards
                            // until a subject is chosen again.
                            grades.forEach { gradeItem ->
                                DropdownMenuItem(
                                    text = { Text(gradeItem) },
                                    onClick = {
                                        selectedGrade.value = gradeItem
                                        // Reset subject if grade changes to avoid cross-grade inconsistency
                                        subject.value = ""
                                        isGradeExpanded.value = false
                                    }
                                )
                            }
                        }
                    }
                }

                // Year Dropdown Selector
                Box(modifier = Modifier.weight(1f)) {
                    ExposedDropdownMenuBox(
                        expanded = isYearExpanded.value,
                        onExpandedChange = { isYearExpanded.value = !isYearExpanded.value }
                    ) {
                        // As with the grade field, "Year" is only display text; year.value stays
                        // empty until an item is clicked.
                        OutlinedTextField(
                            value = if (year.value.isNotEmpty()) year.value else "Year",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Year", fontSize = 12.sp) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isYearExpanded.value) },
                            modifier = Modifier.menuAnchor().fillMaxWidth()
                        )
                        ExposedDropdownMenu(
                            expanded = isYearExpanded.value,
                            onDismissRequest = { isYearExpanded.value = false }
                        ) {
                            // Stores the same decimal string that the menu shows for that year.
                            years.forEach { y ->
                                DropdownMenuItem(
                                    text = { Text(y) },
                                    onClick = {
                                        year.value = y
                                        isYearExpanded.value = false
                                    }
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            
            // Subject Selection
            ExposedDropdownMenuBox(
                expanded = isSubjectExpanded.value,
                onExpandedChange = { isSubjectExpanded.value = !isSubjectExpanded.value }
            ) {
                // The placeholder and label never become the stored value; only a clicked subject
                // name is written to subject.
                OutlinedTextField(
                    value = if (subject.value.isNotEmpty()) subject.value else "Select Subject",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Norms-Standard Subject Name") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isSubjectExpanded.value) },
                    modifier = Modifier.menuAnchor().fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = isSubjectExpanded.value,
                    onDismissRequest = { isSubjectExpanded.value = false }
                ) {
                    // With no grade chosen, subjectOptions is empty. The menu then opens with no
                    // items, and the subject cannot be set until a grade is picked.
                    subjectOptions.forEach { sub ->
                        DropdownMenuItem(
                            text = { Text(sub) },
                            onClick = {
                                subject.value = sub
                                isSubjectExpanded.value = false
                            }
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            
            // Term selection
            ExposedDropdownMenuBox(
                expanded = isTermExpanded.value,
                onExpandedChange = { isTermExpanded.value = !isTermExpanded.value }
            ) {
                OutlinedTextField(
                    value = if (term.value.isNotEmpty()) term.value else "Select Term",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Academic Term") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isTermExpanded.value) },
                    modifier = Modifier.menuAnchor().fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = isTermExpanded.value,
                    onDismissRequest = { isTermExpanded.value = false }
                ) {
                    // Changing the term does not touch the subject or any files; the term only
                    // feeds the submit check and the upload call.
                    terms.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t) },
                            onClick = {
                                term.value = t
                                isTermExpanded.value = false
                            }
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // Paper 1 is shown once a subject is chosen
            if (totalExamPapers >= 1) {
                // The card receives the current Uris only to pick its colours and labels, and it
                // calls back into the launchers. Each click sets the picker flag before launching,
                // and the wildcard MIME type lets the picker offer any file type.
                PaperUploadCard(
                    title = "Paper 1",
                    paperUri = paper1.value,
                    memoUri = memo1.value,
                    onPaperClick = {
                        AppState.isSystemPickerOpen.set(true)
                        paperLauncher.launch("*/*")
                    },
                    onMemoClick = {
                        AppState.isSystemPickerOpen.set(true)
                        memoLauncher.launch("*/*")
                    }
                )
                Spacer(Modifier.height(16.dp))
            }

            // Paper 2 for every subject except Life Orientation
            if (totalExamPapers >= 2) {
                // Wired the same way as Paper 1 but to the section 2 slots and launchers. It is
                // shown for counts of 2 and 3.
                PaperUploadCard(
                    title = "Paper 2",
                    paperUri = paper2.value,
                    memoUri = memo2.value,
                    onPaperClick = {
                        AppState.isSystemPickerOpen.set(true)
                        paper2Launcher.launch("*/*")
                    },
                    onMemoClick = {
                        AppState.isSystemPickerOpen.set(true)
                        memo2Launcher.launch("*/*")
                    }
                )
                Spacer(Modifier.height(16.dp))
            }

            // Paper 3 for language subjects only
            if (totalExamPapers >= 3) {
                // Shown only when the count is 3, which happens only for subjects that pass the
                // language test.
                PaperUploadCard(
                    title = "Paper 3",
                    paperUri = paper3.value,
                    memoUri = memo3.value,
                    onPaperClick = {
                        AppState.isSystemPickerOpen.set(true)
                        paper3Launcher.launch("*/*")
                    },
                    onMemoClick = {
                        AppState.isSystemPickerOpen.set(true)
                        memo3Launcher.launch("*/*")
                    }
                )
                Spacer(Modifier.height(16.dp))
            }

            // The bar and its caption appear only while isUploading is true, and this file never
            // sets that flag itself.
            if (isUploading.value) {
                Spacer(Modifier.height(16.dp))
                // The lambda overload reads progress.floatValue inside the indicator rather than
                // in this composable's body, so progress updates redraw the bar without re-running
                // the form.
                LinearProgressIndicator(
                    progress = { progress.floatValue },
                    modifier = Modifier.fillMaxWidth()
                )
                Text("Uploading Bulk Content... Please wait", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(32.dp))

            // Validation runs in two stages: first all four menu fields must be non-blank, then
            // every visible section must have both files. Only after both checks pass is the
            // upload launched.
            Button(
                onClick = {
                    if (selectedGrade.value.isBlank() || subject.value.isBlank() || year.value.isBlank() || term.value.isBlank()) {
                        // Shown when any of grade, subject, year or term is blank; nothing else
                        // changes.
                        Toast.makeText(context, "Please fill all fields", Toast.LENGTH_SHORT).show()
                    } else {
                        // Collect the paper and memo of every visible section
                        val attachments = mutableListOf<Triple<String, android.net.Uri?, android.net.Uri?>>()
                        
                        // Sections are added in order, up to the current paper count, each as a
                        // triple of label, paper Uri and memo Uri. A language subject yields three
                        // triples and Life Orientation yields one. The subject is already
                        // non-blank at this point, so the count is at least 1 and the list is
                        // never empty.
                        if (totalExamPapers >= 1) attachments.add(Triple("Paper 1", paper1.value, memo1.value))
                        if (totalExamPapers >= 2) attachments.add(Triple("Paper 2", paper2.value, memo2.value))
                        if (totalExamPapers >= 3) attachments.add(Triple("Paper 3", paper3.value, memo3.value))
                        
                        // Validation for all currently visible papers
                        val hasMissing = attachments.any { it.second == null || it.third == null }

                        // One missing file in any collected section blocks the whole submission.
                        // For Mathematics, attaching both Paper 1 files but only the Paper 2 paper
                        // still ends here.
                        if (hasMissing) {
                            Toast.makeText(context, "Please attach both paper and memo for all required sections", Toast.LENGTH_SHORT).show()
                        } else {
                            // The click handler returns as soon as the coroutine is launched.
                            // Repeat clicks are blocked only once isUploading becomes true,
                            // through the button's enabled flag.
                            coroutineScope.launch {
                                // State holders go in rather than their current values, so the
                                // callee can read and write isUploading, progress and the fields,
                                // and clear the picked files after a full success.
                                bulkUploadPapers(
                                    uploads = attachments,
                                    context = context,
                                    isLoading = isUploading,
                                    grade = selectedGrade,
                                    subject = subject,
                                    year = year,
                                    term = term,
                                    progress = progress,
                                    p1PaperUri = paper1,
                                    p1MemoUri = memo1,
                                    p2PaperUri = paper2,
                                    p2MemoUri = memo2,
                                    p3PaperUri = paper3,
                                    p3MemoUri = memo3
                                )
                            }
                        }
                    }
                },
                enabled = !isUploading.value,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Upload All Records", fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * Renders one section as a card with two full-width buttons, one for the paper and one for the
 * memo. It holds no state and derives each button's colour and label from whether its Uri is null.
 * The title is reused in both labels, so "Paper 2" yields "Select Paper 2 PDF" and "Select Paper 2
 * Memo PDF".
 */
@Composable
fun PaperUploadCard(
    title: String,
    paperUri: android.net.Uri?,
    memoUri: android.net.Uri?,
    onPaperClick: () -> Unit,
    onMemoClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(12.dp))
            // Turns a fixed green once a paper Uri is present and otherwise uses the theme's
            // primary colour, so the attached state shows at a glance.
            Button(
                onClick = onPaperClick, 
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (paperUri != null) Color(0xFF4CAF50) else MaterialTheme.colorScheme.primary
                )
            ) {
                Text(if (paperUri != null) "Paper Attached ✓" else "Select $title PDF")
            }
            Spacer(Modifier.height(12.dp))
            // Before a memo is attached, this button uses the secondary colour rather than
            // primary, which keeps the two buttons apart. Both share the same green once their
            // files are attached.
            Button(
                onClick = onMemoClick, 
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (memoUri != null) Color(0xFF4CAF50) else MaterialTheme.colorScheme.secondary
                )
            ) {
                Text(if (memoUri != null) "Memo Attached ✓" else "Select $title Memo PDF")
            }
        }
    }
}
