package com.obtera.master.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import com.obtera.master.model.User
import com.obtera.master.screens.FormulaVault.FormulaVaultCenter
import com.obtera.master.screens.offline.OfflineContentsScreen
import com.obtera.master.screens.offline.OfflineRecordViewScreen
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel
import java.net.URLEncoder

/**
 * Registers the miscellaneous destinations.
 *
 * Covers: formula_vault, offline_contents, offline_record_view/{serviceType}/{recordId}, offline_record_details/{serviceType}/{recordId}/{userId}, atp_viewer/{subject}/{grade}?pdfUrl={pdfUrl}, varsity_paper_analyzer, varsity_paper_result/{moduleName}, varsity_slides_interpreter, varsity_slides_result/{moduleName}, master_lens?caller={caller}
 */
private fun NavGraphBuilder.miscNavGraph(navController: NavHostController, profileViewModel: ProfileViewModel, aiViewModel: AiViewModel) {
    composable("formula_vault") {
        // The PDF link is URL-encoded so that any '?', '&' or '/' inside it stays within the
        // pdfUrl query value and does not split the route.
        FormulaVaultCenter(onBack = { navController.popBackStack() }, onViewPdf = { category, url ->
            // The category is passed as subject and "Formula" as grade
            navController.navigate("atp_viewer/$category/Formula?pdfUrl=${URLEncoder.encode(url, "UTF-8")}")
        })
    }

    composable("offline_contents") {
        OfflineContentsScreen(onBack = { navController.popBackStack() }, onRecordClick = { record ->
            navController.navigate("offline_record_view/${record.serviceType}/${record.id}")
        }, profileViewModel = profileViewModel)
    }

    composable("offline_record_view/{serviceType}/{recordId}", arguments = listOf(
        navArgument("serviceType") { type = NavType.StringType },
        navArgument("recordId") { type = NavType.StringType }
    )) { backStackEntry ->
        val serviceType = backStackEntry.arguments?.getString("serviceType") ?: ""
        // Missing path values become empty strings rather than null before they reach the screen.
        val recordId = backStackEntry.arguments?.getString("recordId") ?: ""
        // With no signed-in user, a blank User() is used, and its uid is what the record lookup
        // receives.
        val currentUser = profileViewModel.currentUser ?: User()
        
        OfflineRecordViewScreen(
            uid = currentUser.uid,
            serviceType = serviceType,
            recordId = recordId,
            onBack = { navController.popBackStack() },
            onContinueAiChat = { response ->
                // Load this history into AiViewModel and navigate
                aiViewModel.loadHistory(response, currentUser, recordId)
                navController.navigate("ask_ai?mode=continue")
            }
        )
    }

    // Same screen, but the record owner's uid comes from the route
    composable("offline_record_details/{serviceType}/{recordId}/{userId}", arguments = listOf(
        navArgument("serviceType") { type = NavType.StringType },
        navArgument("recordId") { type = NavType.StringType },
        navArgument("userId") { type = NavType.StringType }
    )) { backStackEntry ->
        val serviceType = backStackEntry.arguments?.getString("serviceType") ?: ""
        val recordId = backStackEntry.arguments?.getString("recordId") ?: ""
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        // The record is read under the route's userId, but the continued chat history is tied to
        // the signed-in user, so the two uids can differ here.
        val currentUser = profileViewModel.currentUser ?: User()
        OfflineRecordViewScreen(
            uid = userId,
            serviceType = serviceType,
            recordId = recordId,
            onBack = { navController.popBackStack() },
            onContinueAiChat = { response ->
                aiViewModel.loadHistory(response, currentUser, recordId)
                navController.navigate("ask_ai?mode=continue")
            }
        )
    }

    composable("atp_viewer/{subject}/{grade}?pdfUrl={pdfUrl}", arguments = listOf(
        navArgument("subject") { type = NavType.StringType },
        navArgument("grade") { type = NavType.IntType },
        navArgument("pdfUrl") { type = NavType.StringType; nullable = true; defaultValue = null }
    )) { backStackEntry ->
        val subject = backStackEntry.arguments?.getString("subject") ?: "General"
        // Bundle.getInt returns 0 for a missing key, so the 12 fallback applies only when there is
        // no arguments bundle at all.
        val grade = backStackEntry.arguments?.getInt("grade") ?: 12
        val rawPdfUrl = backStackEntry.arguments?.getString("pdfUrl")
        
        // Only non-Formula subjects go through FormulaManager.getBestPdfUrl. Formula entries from
        // the vault use their own link as given, and that link may be null.
        val finalPdfUrl = if (subject != "Formula") {
            com.obtera.master.screens.FormulaVault.FormulaManager.getBestPdfUrl(subject, grade, rawPdfUrl)
        } else rawPdfUrl

        ATPViewerScreen(
            subject = subject,
            grade = grade,
            directPdfUrl = finalPdfUrl,
            onBack = { navController.popBackStack() },
            onDismiss = { topic, gr ->
                navController.navigate("popup_practice/$topic/$gr")
            }
        )
    }

    // The analyzed subject becomes a path segment as-is, while the details text is encoded as a
    // query value.
    composable("varsity_paper_analyzer") { backStackEntry ->
        com.obtera.master.screens.PastQuestionPapersScreen(
            profileViewModel = profileViewModel,
            onBack = { navController.popBackStack() },
            onAnalyzeModules = { subject, details ->
                navController.navigate("varsity_paper_result/$subject?details=${java.net.URLEncoder.encode(details, "UTF-8")}")
            }
        )
    }

    composable("varsity_paper_result/{moduleName}") { backStackEntry ->
        val moduleName = backStackEntry.arguments?.getString("moduleName") ?: "General"
        // details is read from the arguments bundle and becomes an empty string when it is not
        // there.
        val details = backStackEntry.arguments?.getString("details") ?: ""
        com.obtera.master.screens.PastQuestionResultScreen(
            moduleName = moduleName,
            details = details,
            viewModel = com.obtera.master.common.util.viewModelSafe(profileViewModel, backStackEntry),
            profileViewModel = profileViewModel,
            onBack = { navController.popBackStack() }
        )
    }

    composable("varsity_slides_interpreter") { backStackEntry ->
        com.obtera.master.screens.VarsityPPTInterpreterScreen(
            profileViewModel = profileViewModel,
            onBack = { navController.popBackStack() },
            onSubjectSelected = { subject ->
                navController.navigate("varsity_slides_result/$subject")
            }
        )
    }

    composable("varsity_slides_result/{moduleName}") { backStackEntry ->
        val moduleName = backStackEntry.arguments?.getString("moduleName") ?: "General"
        com.obtera.master.screens.VarsitySlidesResultScreen(
            moduleName = moduleName,
            viewModel = com.obtera.master.common.util.viewModelSafe(profileViewModel, backStackEntry),
            profileViewModel = profileViewModel,
            onBack = { navController.popBackStack() }
        )
    }

    // The default lets callers navigate to plain "master_lens". The caller name is forwarded
    // unencoded as the from= value of ask_ai.
    composable("master_lens?caller={caller}", arguments = listOf(
        androidx.navigation.navArgument("caller") {
            type = androidx.navigation.NavType.StringType
            defaultValue = "TutorScreen"
        }
    )) { backStackEntry ->
        val caller = backStackEntry.arguments?.getString("caller") ?: "TutorScreen"
        // Extracted text and chat queries are free text, so both are URL-encoded before going into
        // the ask_ai query string.
        com.obtera.master.ui.TutorLens.MasterLensPlatformScreen(
            profileViewModel = profileViewModel,
            onBack = { navController.popBackStack() },
            onTextExtracted = { text ->
                navController.navigate("ask_ai?autoAnswerText=${java.net.URLEncoder.encode(text, "UTF-8")}&from=$caller")
            },
            onNavigateToChat = { query ->
                navController.navigate("ask_ai?chatPrompt=${java.net.URLEncoder.encode(query, "UTF-8")}&from=$caller")
            }
        )
    }
}
