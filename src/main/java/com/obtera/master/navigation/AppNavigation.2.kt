package com.obtera.master.navigation

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.screens.auth.ForgotPasswordScreen
import com.obtera.master.screens.developer.DeveloperLoginScreen
import com.obtera.master.screens.onboarding.GradeSelectionScreen
import com.obtera.master.screens.onboarding.LearningTypeScreen
import com.obtera.master.screens.onboarding.SubjectSelectionScreen
import com.obtera.master.viewmodel.AuthViewModel
import com.obtera.master.viewmodel.ProfileViewModel

private fun NavGraphBuilder.authNavGraph(
    navController: NavHostController,
    authViewModel: AuthViewModel
) {
    composable(route = "forgot_password") {
        ForgotPasswordScreen(
            { navController.popBackStack() },
            { navController.popBackStack() },
            authViewModel,
        )
    }

    composable(route = "developer_login") {
        DeveloperLoginScreen(
            {
                // Open the dashboard and drop the welcome flow from the back stack.
                navController.navigate("developer_dashboard") {
                    popUpTo("welcome") { inclusive = true }
                }
            },
            { navController.popBackStack() },
        )
    }
}

private fun NavGraphBuilder.onboardingNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    authViewModel: AuthViewModel
) {
    composable(route = "onboarding_learning_type") {
        // Each callback is remembered against the view model and controller so the screen gets the
        // same lambda on every recomposition; it is rebuilt only if either key changes.
        val onHighSchool: () -> Unit = remember(authViewModel, navController) {
            {
                // The safe-call copy leaves pendingUser null when no draft exists, yet navigation
                // still goes ahead, so the choice is simply not recorded.
                authViewModel.pendingUser = authViewModel.pendingUser?.copy(learningType = "High School")
                navController.navigate("onboarding_grade")
            }
        }
        val onUniversity: () -> Unit = remember(authViewModel, navController) {
            {
                authViewModel.pendingUser = authViewModel.pendingUser?.copy(learningType = "University")
                navController.navigate("onboarding_varsity")
            }
        }
        val onBack: () -> Unit = remember(authViewModel, navController) {
            {
                // Leaving this step discards the whole draft, so a later attempt starts from a
                // fresh pendingUser.
                authViewModel.pendingUser = null
                navController.popBackStack()
            }
        }
        LearningTypeScreen(
            onSelectHighSchool = onHighSchool,
            onSelectVarsity    = onUniversity,
            onNavigateBack     = onBack,
        )
    }

    composable(route = "onboarding_grade") {
        val onGradeSelected = remember(authViewModel, navController) {
            { grade: String ->
                authViewModel.pendingUser = authViewModel.pendingUser?.copy(grade = grade)
                // The grade goes both into the draft and into the route, where the subjects
                // destination reads it back as its {grade} argument.
                navController.navigate("onboarding_subjects/$grade")
            }
        }
        val onNavigateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        GradeSelectionScreen(
            onGradeSelected = onGradeSelected,
            onNavigateBack  = onNavigateBack
        )
    }

    composable(route = "onboarding_subjects/{grade}") { backStackEntry ->
        val grade = backStackEntry.arguments?.getString("grade") ?: ""
        val isLoading = authViewModel.isLoading
        val errorMessage = authViewModel.errorMessage
        // Subjects are stored as hl, then fal, then the picked list, e.g. hl "A", fal "B", picks
        // ["C"] gives ["A", "B", "C"].
        val onSubjectsSubmit = remember(authViewModel, profileViewModel, navController) {
            { finalSubjects: List<String>, hl: String, fal: String ->
            authViewModel.pendingUser = authViewModel.pendingUser?.copy(
                highLevelSubject = hl, fal = fal, subjects = listOf(hl, fal) + finalSubjects
            )
            // Once registered, load the profile and replace the whole back stack with home.
            authViewModel.finalizeRegistration {
                // With no signed-in user after registration, nothing navigates and the subjects
                // screen stays shown.
                val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@finalizeRegistration
                profileViewModel.loadProfile(uid) {
                    navController.navigate("home") {
                        // Popping up to the graph root inclusively clears onboarding and auth, so
                        // back from home cannot return to them.
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        }
        }
        val onNavigateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        SubjectSelectionScreen(
            grade = grade,
            isLoading = isLoading,
            errorMessage = errorMessage,
            onSubmit = onSubjectsSubmit,
            onNavigateBack = onNavigateBack
        )
    }

    composable(route = "onboarding_varsity") {
        onboardingVarsityScreen(
            navController = navController,
            profileViewModel = profileViewModel,
            authViewModel = authViewModel,
        )
    }
}
