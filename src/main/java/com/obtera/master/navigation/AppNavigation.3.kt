package com.obtera.master.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.screens.home.HomeScreen
import com.obtera.master.screens.onboarding.UniversityOnboardingScreen
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.AuthViewModel
import com.obtera.master.viewmodel.ProfileViewModel

// ─────────────────────────────────────────────────────────────────────────────
// ONBOARDING GRAPH
// ─────────────────────────────────────────────────────────────────────────────

private fun NavGraphBuilder.onboardingNavGraph(
    navController:    NavHostController,
    authViewModel:    AuthViewModel,
    profileViewModel: ProfileViewModel
) {
    composable("onboarding") {
        val isLoading  = authViewModel.isLoading
        val errorMsg   = authViewModel.errorMessage

        // If pendingUser is null, the copy is also null and registration is finalized without the
        // university details.
        UniversityOnboardingScreen(
            isLoading = isLoading,
            errorMsg  = errorMsg,
            onComplete = { universityData ->
                // Attach university data to the pending user,
                // then finish the registration
                val pending = authViewModel.pendingUser
                authViewModel.pendingUser = pending?.copy(
                    varsityName   = universityData.varsityName,
                    faculty       = universityData.faculty,
                    level         = universityData.level,
                    courseName    = universityData.courseName,
                    studentNumber = universityData.studentNumber,
                    enrolledCourses = universityData.modules,
                    completedCourses = universityData.modules
                )
                authViewModel.finalizeRegistration {
                    // Without a signed-in user, neither the profile load nor navigation runs, so
                    // the app stays on the onboarding screen.
                    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@finalizeRegistration
                    // Home is opened only once the profile has loaded, so it first appears with
                    // the user's data.
                    profileViewModel.loadProfile(uid) {
                        // Popping up to the graph root inclusively empties the back stack, so Back
                        // from home cannot return to onboarding or sign-up.
                        navController.navigate("home") { popUpTo(0) { inclusive = true } }
                    }
                }
            },
            onBack = { navController.popBackStack() }
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// MAIN GRAPH
// ─────────────────────────────────────────────────────────────────────────────

private fun NavGraphBuilder.mainNavGraph(
    navController:    NavHostController,
    profileViewModel: ProfileViewModel,
    aiViewModel:      AiViewModel
) {
    composable("home") {
        HomeScreen(
            onGoToSubjects         = { navController.navigate("subjects") },
            onGoToWordle           = { navController.navigate("study") },
            onGoToAsk              = { navController.navigate("ask_ai") },
            onGoToProfile          = { navController.navigate("profile") },
            onGoToAnnouncements    = { navController.navigate("announcements") },
            onGoToHomeworkSolver   = { navController.navigate("homework_solver") },
            onGoToPracticeExam     = { navController.navigate("practice_exam") },
            onGoToPdfSummarizer    = { navController.navigate("pdf_summarizer") },
            onGoToAtpViewer        = { subject ->
                val grade = profileViewModel.currentUser?.grade ?: ""
                navController.navigate("atp_viewer/$subject/$grade")
            },
            onGoToSadiePublic      = { navController.navigate("sadie_browser") },
            onGoToSadieAsk         = { navController.navigate("sadie_browser") },
            onGoToCambridgePublic  = { navController.navigate("cambridge_browser") },
            onGoToCambridgeAsk     = { navController.navigate("cambridge_browser") },
            profileViewModel = profileViewModel
        )
    }

    composable("subjects") {
        // this is the composable's animated scope and it is the back-stack entry; both are passed
        // on unchanged.
        subjectsScreen(navController, this, it)
    }

    // mode is a query parameter, so plain "ask_ai", as sent from home, still matches when the
    // argument is optional or has a default.
    composable(
        route = "ask_ai?mode={mode}",
        arguments = listOf(navArgument("mode") { modeArgument(this) })
    ) { backStack ->
        askAiScreen(navController, profileViewModel, aiViewModel, this, backStack)
    }

    composable("homework_solver") {
        homeworkSolverScreen(navController, profileViewModel, this, it)
    }

    composable("practice_exam") {
        practiceExamScreen(navController, profileViewModel, this, it)
    }

    composable("pdf_summarizer") {
        pdfSummarizerScreen(navController, profileViewModel, this, it)
    }

}
