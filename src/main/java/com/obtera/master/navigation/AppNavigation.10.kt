package com.obtera.master.navigation

import android.graphics.Bitmap
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.obtera.master.UniversityPapersUPloadsService.PaperAnalysisResultScreen
import com.obtera.master.UniversityPapersUPloadsService.UniversityPaperUploadsScreen
import com.obtera.master.UniversitySlidesUploadsService.SlidesInterpretationResultScreen
import com.obtera.master.UniversitySlidesUploadsService.UniversitySlidesInterpreterScreen
import com.obtera.master.camera_ui.MasterLensScreen
import com.obtera.master.screens.atp.AtpViewerScreen
import com.obtera.master.util.SharedImageManager
import com.obtera.master.viewmodel.ProfileViewModel

private fun NavGraphBuilder.miscNavGraph(
    controller: NavHostController,
    profileViewModel: ProfileViewModel
) {
    // pdfUrl is an optional query argument, so the route also matches "atp_viewer/x/y" and then
    // yields null.
    composable(
        route = "atp_viewer/{subject}/{grade}?pdfUrl={pdfUrl}",
        arguments = listOf(
            navArgument("subject") { type = NavType.StringType },
            navArgument("grade") { type = NavType.StringType },
            navArgument("pdfUrl") { type = NavType.StringType; nullable = true; defaultValue = null }
        )
    ) {
        AtpViewerScreen(
            subject = it.arguments?.getString("subject") ?: "",
            grade = it.arguments?.getString("grade") ?: "",
            onBack = remember(controller) { { controller.popBackStack() } },
            pdfUrl = it.arguments?.getString("pdfUrl")
        )
    }

    composable(
        route = Routes.VARSITY_PAPER_UPLOADS
    ) {
        UniversityPaperUploadsScreen(
            onAnalyzeClick = remember(controller) {
                { mod, pType, bmp, pdfUri, oneLiner ->
                    // The result screen reads these back from the previous entry's saved state
                    controller.currentBackStackEntry?.savedStateHandle?.set("extractedText", oneLiner)
                    controller.currentBackStackEntry?.savedStateHandle?.set("bitmap", bmp)
                    // Both values must be written before navigate(). Afterwards,
                    // currentBackStackEntry is the result screen, and the result screen reads from
                    // its previous entry.
                    controller.navigate("varsity_paper_result/$mod")
                }
            },
            onBack = remember(controller) { { controller.popBackStack() } },
            viewModel = profileViewModel
        )
    }

    composable(
        route = "varsity_paper_result/{moduleName}"
    ) {
        val mod = it.arguments?.getString("moduleName") ?: ""
        // The keys must match those written by the upload screen. Both values are null if the
        // previous entry never set them.
        val extractedText = controller.previousBackStackEntry?.savedStateHandle?.get<String>("extractedText")
        val bitmap = controller.previousBackStackEntry?.savedStateHandle?.get<Bitmap>("bitmap")
        PaperAnalysisResultScreen(
            moduleName = mod,
            paperType = "",
            bitmap = bitmap,
            pdfUri = null,
            oneLiner = extractedText,
            onBack = remember(controller) { { controller.popBackStack() } },
            viewModel = profileViewModel
        )
    }

    composable(
        route = Routes.VARSITY_SLIDES_INTERPRETER
    ) {
        UniversitySlidesInterpreterScreen(
            onAnalyzeClick = remember(controller) {
                { mod, pType, bmp, pdfUri, oneLiner ->
                    controller.currentBackStackEntry?.savedStateHandle?.set("extractedText", oneLiner)
                    controller.currentBackStackEntry?.savedStateHandle?.set("bitmap", bmp)
                    // The saved-state writes above must precede this navigate() for the same
                    // reason as in the paper flow.
                    controller.navigate("varsity_slides_result/$mod")
                }
            },
            onBack = remember(controller) { { controller.popBackStack() } },
            viewModel = profileViewModel
        )
    }

    composable(
        route = "varsity_slides_result/{moduleName}"
    ) {
        val mod = it.arguments?.getString("moduleName") ?: ""
        // The keys must match those set by the slides interpreter screen. Both values are null if
        // they are absent.
        val extractedText = controller.previousBackStackEntry?.savedStateHandle?.get<String>("extractedText")
        val bitmap = controller.previousBackStackEntry?.savedStateHandle?.get<Bitmap>("bitmap")
        SlidesInterpretationResultScreen(
            moduleName = mod,
            paperType = "",
            bitmap = bitmap,
            pdfUri = null,
            oneLiner = extractedText,
            onBack = remember(controller) { { controller.popBackStack() } },
            viewModel = profileViewModel
        )
    }

    composable(
        route = Routes.MASTER_LENS,
        arguments = listOf(
            navArgument("caller") { type = NavType.StringType }
        )
    ) { entry ->
        val caller = entry.arguments?.getString("caller")
        MasterLensScreen(
            onImageCaptured = remember(controller) {
                { bitmap ->
                    SharedImageManager.setBitmap(bitmap)
                    // The flag is set before popBackStack() because after the pop,
                    // previousBackStackEntry no longer points at the screen that opened the lens.
                    // The bitmap itself travels through SharedImageManager. Only the boolean goes
                    // into saved state.
                    controller.previousBackStackEntry?.savedStateHandle?.set("image_ready", true)
                    controller.popBackStack()
                }
            },
            onOpenGallery = remember(controller) {
                {
                    // The flag asks the calling screen to open its picker once it is back on top.
                    // As with image capture, it is set before popping.
                    controller.previousBackStackEntry?.savedStateHandle?.set("trigger_picker", true)
                    controller.popBackStack()
                }
            },
            onClose = remember(controller) { { controller.popBackStack() } }
        )
    }
}
