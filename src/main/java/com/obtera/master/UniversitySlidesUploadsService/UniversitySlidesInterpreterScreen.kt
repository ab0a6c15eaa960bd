package com.obtera.master.UniversitySlidesUploadsService

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import com.obtera.master.UniversityPapersUPloadsService.UniversityUploadForm
import com.obtera.master.viewmodel.AiViewModel

/**
 * The paper analyzer's form with the slides' title and types; the result screen interprets them.
 */
@Composable
fun UniversitySlidesInterpreterScreen(
    onAnalyzeClick: (String, String, Bitmap?, Uri?, String?) -> Unit,
    onBack: () -> Unit,
    viewModel: AiViewModel
) {
    UniversityUploadForm(
        title = "Slides Interpreter",
        types = listOf("Slides", "Notes"),
        onAnalyzeClick = onAnalyzeClick,
        onBack = onBack,
        viewModel = viewModel
    )
}
