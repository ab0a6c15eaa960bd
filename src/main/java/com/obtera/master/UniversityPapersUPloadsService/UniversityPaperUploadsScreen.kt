package com.obtera.master.UniversityPapersUPloadsService

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.obtera.master.camera_ui.MasterLensScreen
import com.obtera.master.util.AppState
import com.obtera.master.util.ImageUtils
import com.obtera.master.util.PdfUtil
import com.obtera.master.viewmodel.AiViewModel
import kotlinx.coroutines.launch

/**
 * Collects a module name and one source (a photo from Master Lens or a document whose text PdfUtil
 * extracts) and hands them to onAnalyzeClick; the result screen does the asking.
 */
@Composable
fun UniversityPaperUploadsScreen(
    onAnalyzeClick: (String, String, Bitmap?, Uri?, String?) -> Unit,
    onBack: () -> Unit,
    viewModel: AiViewModel
) {
    UniversityUploadForm(
        title = "Paper Analyzer",
        types = listOf("Question Paper", "Test", "Quiz"),
        onAnalyzeClick = onAnalyzeClick,
        onBack = onBack,
        viewModel = viewModel
    )
}

/**
 * Shared by the paper analyzer and the slides interpreter, which differ only in title and types.
 * Master Lens is shown in place (these screens have no navController to route to it).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UniversityUploadForm(
    title: String,
    types: List<String>,
    onAnalyzeClick: (String, String, Bitmap?, Uri?, String?) -> Unit,
    onBack: () -> Unit,
    viewModel: AiViewModel
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isDark = AppState.isDarkMode()
    var module by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(types.first()) }
    // One source at a time: picking a photo drops the document and the other way round.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var documentUri by remember { mutableStateOf<Uri?>(null) }
    var documentName by remember { mutableStateOf("") }
    var extractedText by remember { mutableStateOf<String?>(null) }
    var extracting by remember { mutableStateOf(false) }
    var showLens by remember { mutableStateOf(false) }

    val useBitmap: (Bitmap) -> Unit = {
        bitmap = it
        documentUri = null
        extractedText = null
    }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        AppState.isSystemPickerOpen.set(false)
        uri?.let { ImageUtils.getSafeBitmap(context, it) }?.let(useBitmap)
    }
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        AppState.isSystemPickerOpen.set(false)
        if (uri != null) {
            bitmap = null
            documentUri = uri
            documentName = PdfUtil.getFileName(context, uri)
            extracting = true
            scope.launch {
                // PdfUtil gives "" for a file it cannot read.
                extractedText = PdfUtil.extractText(context, uri)
                extracting = false
            }
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) showLens = true
    }

    if (showLens) {
        MasterLensScreen(
            onImageCaptured = {
                useBitmap(it)
                showLens = false
            },
            onOpenGallery = {
                showLens = false
                AppState.isSystemPickerOpen.set(true)
                imagePicker.launch("image/*")
            },
            onClose = { showLens = false }
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        containerColor = if (isDark) Color(0xFF121212) else Color(0xFFF8F9FA)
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
                value = module,
                onValueChange = { module = it },
                label = { Text("Module Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                types.forEach { option ->
                    FilterChip(selected = type == option, onClick = { type = option }, label = { Text(option) })
                }
            }
            Button(
                onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        showLens = true
                    } else {
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp)
            ) {
                Icon(Icons.Default.PhotoCamera, null)
                Spacer(Modifier.width(8.dp))
                Text("Take Photo")
            }
            OutlinedButton(
                onClick = {
                    AppState.isSystemPickerOpen.set(true)
                    documentPicker.launch("*/*")
                },
                modifier = Modifier.fillMaxWidth().height(56.dp)
            ) {
                Icon(Icons.Default.Description, null)
                Spacer(Modifier.width(8.dp))
                Text("Upload Document")
            }
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
            }
            if (documentUri != null) {
                Text(documentName, color = if (isDark) Color.White else Color.Black)
            }
            if (extracting) CircularProgressIndicator()
            Button(
                onClick = { onAnalyzeClick(module.trim(), type, bitmap, documentUri, extractedText) },
                enabled = module.isNotBlank() && (bitmap != null || documentUri != null) && !extracting && !viewModel.isLoading,
                modifier = Modifier.fillMaxWidth().height(56.dp)
            ) {
                Text("Analyze")
            }
        }
    }
}
