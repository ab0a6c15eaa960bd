/*
 * Shows a form for choosing a grade, a subject valid for that grade and a PDF, then uploads that
 * PDF to Firebase Storage and records it in the "atps" Firestore collection. The subject list is
 * derived from the chosen grade on every recomposition, and choosing a new grade clears the
 * subject. The file picker is bracketed by the shared AppState.isSystemPickerOpen flag, which is
 * set before launch and cleared in the result callback. Upload runs in a coroutine in a fixed
 * order: store the file while tracking progress, fetch its download URL, extract its text, then
 * add the Firestore document.
 */
package com.obtera.master.admin

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.util.AppState
import com.obtera.master.util.PdfUtil
import com.obtera.master.util.SubjectUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The opt-in covers the experimental Material 3 exposed dropdown APIs used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadAtpScreen(onBack: () -> Unit) {
    // An empty string means nothing is chosen yet. It shows the placeholder text in the field and
    // fails the isNotBlank check before upload.
    var grade by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    // Holds whatever URI the picker returns, so a cancelled pick sets it back to null.
    var selectedPdfUri by remember { mutableStateOf<Uri?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // Upload fraction in the range 0 to 1, fed to the progress bar and reset to 0 in the finally
    // block.
    var progress by remember { mutableFloatStateOf(0f) }
    
    // Dropdown states
    var gradeExpanded by remember { mutableStateOf(false) }
    var subjectExpanded by remember { mutableStateOf(false) }

    // These strings must match the branches of the when below exactly, or the subject menu stays
    // empty.
    val gradeOptions = listOf("Grade 8", "Grade 9", "Grade 10", "Grade 11", "Grade 12")
    
    // The list is sorted with String natural order, which is case-sensitive, so lowercase-first
    // names such as "isiZulu" land after every capitalised name, including "Visual Arts".
    val seniorSubjects = listOf(
        "Mathematics", "Mathematical Literacy", "Physical Sciences", "Life Sciences", "Geography", "History",
        "Accounting", "Business Studies", "Economics", "CAT", "IT", "Tourism", "Agricultural Sciences",
        "Consumer Studies", "Hospitality Studies", "Engineering Graphics and Design", "Civil Technology",
        "Electrical Technology", "Mechanical Technology", "Life Orientation", "English Home Language",
        "English First Additional Language", "Afrikaans Home Language", "Afrikaans First Additional Language",
        "Xitsonga", "Tshivenda", "Sepedi", "Sesotho", "Setswana", "isiZulu", "isiXhosa", "isiNdebele", "Siswati",
        "South African Sign Language", "Visual Arts", "Dramatic Arts", "Dance Studies", "Music", "Design",
        "Religion Studies"
    ).sorted()

    val juniorSubjects = listOf(
        "Mathematics", "Natural Sciences", "Social Sciences", "Technology", "Economic and Management Sciences",
        "Life Orientation", "Creative Arts", "English Home Language", "English First Additional Language",
        "Afrikaans Home Language", "Afrikaans First Additional Language", "isiZulu", "isiXhosa", "Sepedi",
        "Sesotho", "Setswana", "Xitsonga", "Tshivenda", "isiNdebele", "Siswati"
    ).sorted()

    // For example, "Grade 9" yields juniorSubjects and "Grade 11" yields seniorSubjects. The
    // initial empty grade yields an empty list, so the subject menu has no items until a grade is
    // picked.
    val subjectOptions = when (grade) {
        "Grade 8", "Grade 9" -> juniorSubjects
        "Grade 10", "Grade 11", "Grade 12" -> seniorSubjects
        else -> emptyList()
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The callback clears the shared picker flag before storing the result.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        AppState.isSystemPickerOpen.set(false)
        selectedPdfUri = uri
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Upload ATP PDF") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Grade Dropdown
            ExposedDropdownMenuBox(
                expanded = gradeExpanded,
                onExpandedChange = { gradeExpanded = !gradeExpanded }
            ) {
                // The field is read-only with a no-op onValueChange, so only menu clicks change
                // grade. The placeholder is passed as the value itself, not as a hint.
                OutlinedTextField(
                    value = if (grade.isEmpty()) "Select Grade" else grade,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Grade") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = gradeExpanded) },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = gradeExpanded,
                    onDismissRequest = { gradeExpanded = false }
                ) {
                    // Clearing the subject matters because a senior subject such as "Physical
                    // Sciences" has no match in the junior list, so a stale value would otherwise
                    // pass validation.
                    gradeOptions.forEach { selectionOption ->
                        DropdownMenuItem(
                            text = { Text(selectionOption) },
                            onClick = {
                                grade = selectionOption
                                subject = "" // Reset subject when grade changes
                                gradeExpanded = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Subject Dropdown
            ExposedDropdownMenuBox(
                expanded = subjectExpanded,
                onExpandedChange = { subjectExpanded = !subjectExpanded }
            ) {
                // This mirrors the grade field: read-only, with the placeholder shown as the
                // value.
                OutlinedTextField(
                    value = if (subject.isEmpty()) "Select Subject" else subject,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Subject") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = subjectExpanded) },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = subjectExpanded,
                    onDismissRequest = { subjectExpanded = false }
                ) {
                    // Items come from subjectOptions as derived from the current grade.
                    subjectOptions.forEach { selectionOption ->
                        DropdownMenuItem(
                            text = { Text(selectionOption) },
                            onClick = {
                                subject = selectionOption
                                subjectExpanded = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The flag is set before launch so the picker callback has a matching true value to
            // clear.
            Button(
                onClick = {
                    AppState.isSystemPickerOpen.set(true)
                    launcher.launch("application/pdf")
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
            ) {
                // The label only tells whether a URI is held. It does not check that the file is a
                // readable PDF.
                Text(if (selectedPdfUri != null) "PDF Ready" else "Select ATP PDF")
            }
            
            // The bar appears only while an upload coroutine is running.
            if (isLoading) {
                Spacer(modifier = Modifier.height(16.dp))
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The button is disabled while isLoading is true, so a second upload cannot start
            // until the finally block runs.
            Button(
                onClick = {
                    if (grade.isNotBlank() && subject.isNotBlank() && selectedPdfUri != null) {
                        scope.launch {
                            isLoading = true
                            try {
                                // The timestamp name yields a path like "atps/Grade
                                // 10/Mathematics/atp_<millis>.pdf", with raw grade and subject
                                // strings as folder names.
                                val fileName = "atp_${System.currentTimeMillis()}.pdf"
                                val storageRef = FirebaseService.storage.reference.child("atps/$grade/$subject/$fileName")
                                
                                // await suspends until the upload task finishes. A failed task
                                // throws into the catch below. Each progress event divides
                                // transferred bytes by total bytes, for example 512 of 2048 gives
                                // 0.25.
                                storageRef.putFile(selectedPdfUri!!).addOnProgressListener {
                                    progress = it.bytesTransferred.toFloat() / it.totalByteCount
                                }.await()

                                // The URL is requested only after the upload completes, because
                                // the object must exist first.
                                val downloadUrl = storageRef.downloadUrl.await().toString()

                                // Text is read from the same local URI, not from the uploaded
                                // copy.
                                val extractedText = PdfUtil.extractText(context, selectedPdfUri!!)
                                
                                // Both the display strings and the ids from SubjectUtil are
                                // stored, so the document can be queried either way.
                                val atpData = mapOf(
                                    "grade" to grade.trim(),
                                    "subject" to subject.trim(),
                                    "gradeId" to SubjectUtil.getGradeId(grade),
                                    "subjectId" to SubjectUtil.getSubjectId(subject),
                                    "pdfUrl" to downloadUrl,
                                    "content" to extractedText,
                                    "timestamp" to System.currentTimeMillis()
                                )

                                // add lets Firestore generate the document id. Awaiting it keeps
                                // the success toast from showing before the write completes.
                                FirebaseService.firestore.collection("atps").add(atpData).await()

                                Toast.makeText(context, "ATP Uploaded Successfully", Toast.LENGTH_SHORT).show()
                                // The form is cleared only on success. After an error the
                                // selections stay so the user can retry.
                                grade = ""
                                subject = ""
                                selectedPdfUri = null
                            } catch (e: Exception) {
                                // Any exception from upload, URL fetch, extraction or the
                                // Firestore write ends up here with its message shown.
                                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                            } finally {
                                // The finally block runs on both paths, which re-enables the
                                // button and hides the bar.
                                isLoading = false
                                progress = 0f
                            }
                        }
                    } else {
                        // This toast appears when any of grade, subject or PDF is missing.
                        Toast.makeText(context, "Please select grade, subject and PDF", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading
            ) {
                Text("Upload ATP & Extract Content")
            }
        }
    }
}
