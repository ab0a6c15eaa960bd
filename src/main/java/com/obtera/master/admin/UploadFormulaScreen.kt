package com.obtera.master.admin

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.util.AppState
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Writes one "formulas" document: category, description and formulaText (what AiViewModel and the
 * formula vault read) plus pdfUrl, the optional sheet stored like an ATP file.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadFormulaScreen(onBackClick: () -> Unit) {
    var category by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var formulaText by remember { mutableStateOf("") }
    var selectedPdfUri by remember { mutableStateOf<Uri?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        AppState.isSystemPickerOpen.set(false)
        selectedPdfUri = uri
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Upload Formula") },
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
            OutlinedTextField(category, { category = it }, Modifier.fillMaxWidth(), label = { Text("Category") })
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
            OutlinedTextField(
                value = formulaText,
                onValueChange = { formulaText = it },
                modifier = Modifier.fillMaxWidth().height(140.dp),
                label = { Text("Formula") }
            )
            Button(
                onClick = {
                    AppState.isSystemPickerOpen.set(true)
                    launcher.launch("application/pdf")
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
            ) {
                Text(if (selectedPdfUri != null) "PDF Ready" else "Select Formula Sheet PDF (optional)")
            }
            if (isLoading) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            }
            Button(
                onClick = {
                    if (category.isBlank() || formulaText.isBlank()) {
                        Toast.makeText(context, "Please enter a category and formula", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    scope.launch {
                        isLoading = true
                        try {
                            // Same storage layout as the ATP upload: a millisecond name per file.
                            val pdfUrl = selectedPdfUri?.let { uri ->
                                val ref = FirebaseService.storage.reference
                                    .child("formulas/${category.trim()}/formula_${System.currentTimeMillis()}.pdf")
                                ref.putFile(uri).addOnProgressListener {
                                    progress = it.bytesTransferred.toFloat() / it.totalByteCount
                                }.await()
                                ref.downloadUrl.await().toString()
                            } ?: ""
                            val data = mapOf(
                                "category" to category.trim(),
                                "description" to description.trim(),
                                "formulaText" to formulaText.trim(),
                                "pdfUrl" to pdfUrl,
                                "timestamp" to System.currentTimeMillis()
                            )
                            FirebaseService.firestore.collection("formulas").add(data).await()
                            Toast.makeText(context, "Formula Uploaded Successfully", Toast.LENGTH_SHORT).show()
                            category = ""
                            description = ""
                            formulaText = ""
                            selectedPdfUri = null
                        } catch (e: Exception) {
                            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                        } finally {
                            isLoading = false
                            progress = 0f
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !isLoading
            ) {
                Text("Save Formula")
            }
        }
    }
}
