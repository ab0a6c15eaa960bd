/*
 * Lets the learner pick one file, streams a summary of it onto the screen, and saves summaries
 * that finish. The picker callback resets the file name, the text and the saved flag, then
 * launches a coroutine that appends each chunk the processor emits, so the rendered text grows as
 * chunks arrive. When the flow ends, the text is checked for a completion marker, and only then is
 * it recorded. A thrown exception appends a message to whatever text was already there, and
 * isProcessing is cleared in every case.
 */
package com.obtera.master.screens.ai

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler
import com.obtera.master.OffflineContentsSpaceManagement.OfflineServiceTypes
import com.obtera.master.components.SmartChatRenderer
import com.obtera.master.model.User
import com.obtera.master.service.PdfAiProcessor
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.AppState
import com.obtera.master.util.PdfUtil
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.launch

/**
 * Summarises a picked document (PDF, Word, PowerPoint, Excel or text): PdfUtil reads its text by
 * type, PdfAiProcessor has Master summarise it part by part and then as a whole, and the finished
 * summary is recorded in the learner's offline contents.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentSummarizerScreen(onBack: () -> Unit, profileViewModel: ProfileViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isDark = AppState.isDarkMode()
    var fileName by remember { mutableStateOf("") }
    var summary by remember { mutableStateOf("") }
    // Also disables the upload button, so a second file cannot be started while one is running.
    var isProcessing by remember { mutableStateOf(false) }
    var isRecorded by remember { mutableStateOf(false) }

    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        AppState.isSystemPickerOpen().set(false)
        // A cancelled pick changes nothing, and the previous summary stays on screen.
        if (uri == null) return@rememberLauncherForActivityResult
        // Falls back to a default User when no profile is loaded; its uid is used for the record.
        val user = profileViewModel.currentUser ?: User()
        fileName = PdfUtil.getFileName(context, uri)
        // Cleared before starting so the new chunks are not appended to the last document's
        // summary.
        summary = ""
        isRecorded = false
        isProcessing = true
        // The scope belongs to this screen, so leaving it cancels the job.
        scope.launch {
            try {
                // A new processor is made for each file; collect suspends until the flow
                // completes.
                PdfAiProcessor(context, user).processPdfFromUri(uri).collect { summary += it }
                // Only a document that was read to the end is recorded, not an extraction error.
                if (summary.contains("Document Processing Complete")) {
                    // The caption reuses the displayed name, for example "Summary: notes.pdf".
                    OfflineContentsSpaceManagmentHandler.recordService(
                        userId = user.uid,
                        serviceType = OfflineServiceTypes.SUMMARY,
                        content = summary,
                        caption = "Summary: $fileName"
                    )
                    isRecorded = true
                }
            } catch (e: Exception) {
                // The error is appended rather than replacing the text, so any partial summary
                // stays visible; nothing is recorded.
                summary += "\nMaster is currently unavailable: ${e.localizedMessage}"
            } finally {
                // Runs on success, on the marker being missing and on error alike, so the button
                // is always re-enabled.
                isProcessing = false
            }
        }
    }

    Scaffold(
        containerColor = if (isDark) Color(0xFF121212) else Color.White,
        topBar = {
            TopAppBar(
                title = DocumentSummarizerScreenSingletons.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = DocumentSummarizerScreenSingletons.backIcon) }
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
            Button(
                onClick = {
                    AppState.isSystemPickerOpen().set(true)
                    documentLauncher.launch("*/*")
                },
                enabled = !isProcessing,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MasterBlue),
                content = DocumentSummarizerScreenSingletons.uploadButtonContent
            )
            Spacer(Modifier.height(16.dp))
            if (fileName.isNotEmpty()) {
                Text(fileName, color = if (isDark) Color.White else Color.Black)
            }
            if (isProcessing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            }
            // Set only after recordService returns, so the notice never appears for a failed or
            // unfinished run.
            if (isRecorded) {
                Text("Summary saved to your offline contents.", color = MasterBlue)
            }
            if (summary.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = if (isDark) Color(0xFF1E1E1E) else Color(0xFFF5F7FB)
                ) {
                    // Re-renders as each chunk is appended to summary.
                    SmartChatRenderer(summary, modifier = Modifier.padding(16.dp))
                }
            }
        }
    }
}
