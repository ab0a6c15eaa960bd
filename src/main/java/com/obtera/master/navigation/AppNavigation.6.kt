package com.obtera.master.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.obtera.master.screens.profile.ViewProfileScreen
import com.obtera.master.screens.study.MasterExplainScreen
import com.obtera.master.screens.study.NotebookScreen
import com.obtera.master.screens.study.PaperOptionsScreen
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.ProfileViewModel
import java.net.URLEncoder

/**
 * Root navigation graph for the app.
 *
 * Flow:
 *  1. "loading"         → splash while ProfileViewModel checks auth + Firestore
 *  2. "welcome"         → Welcome screen (new / unauthenticated users)
 *  3. "onboarding/1-5"  → 5-step wizard (registration flow)
 *  4. "main/home"       → Home screen (authenticated users)
 *  5. "main/leaderboard"→ Leaderboard tab
 *  6. "main/games"      → Games tab
 *  7. "profile"         → View / edit profile screen
 *  8. "settings"        → Settings screen
 *  9. "premium"         → Premium upgrade screen
 *
 * A single [ProfileViewModel] instance is created here at the graph level so its
 * state is shared across all routes.
 */
@Composable
fun AppNavigation(startDestination: String? = null) {
    val navController = rememberNavController()
    // viewModel() is called here, outside any destination, so it binds to the host's
    // ViewModelStoreOwner and every route gets the same instance. Calling it inside a composable{}
    // block would scope a new instance to that back stack entry.
    val profileViewModel: ProfileViewModel = viewModel()

    // Override start destination if one is passed
    val effectiveStart = startDestination ?: "loading"

    // Every transition lasts 350 ms. Forward navigation slides left and pop slides right, so going
    // back plays as the reverse of going forward.
    NavHost(
        navController    = navController,
        startDestination = effectiveStart,
        enterTransition  = {
            fadeIn(animationSpec = tween(350)) +
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(350))
        },
        exitTransition   = {
            fadeOut(animationSpec = tween(350)) +
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(350))
        },
        popEnterTransition = {
            fadeIn(animationSpec = tween(350)) +
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(350))
        },
        popExitTransition  = {
            fadeOut(animationSpec = tween(350)) +
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(350))
        },
    ) {

        // ── 1. Splash / auth check ────────────────────────────────────────────
        composable("loading") {
            LoadingScreen(
                navController    = navController,
                profileViewModel = profileViewModel
            )
        }

        // ── 2. Welcome ────────────────────────────────────────────────────────
        composable("welcome") {
            WelcomeScreen(navController = navController)
        }

        // ── 3. Onboarding wizard ──────────────────────────────────────────────
        composable("onboarding/1") {
            OnboardingStep1(navController = navController, profileViewModel = profileViewModel)
        }
        composable("onboarding/2") {
            OnboardingStep2(navController = navController, profileViewModel = profileViewModel)
        }
        composable("onboarding/3") {
            OnboardingStep3(navController = navController, profileViewModel = profileViewModel)
        }
        composable("onboarding/4") {
            OnboardingStep4(navController = navController, profileViewModel = profileViewModel)
        }
        composable("onboarding/5") {
            OnboardingStep5(navController = navController, profileViewModel = profileViewModel)
        }

        // ── 4. Main app (bottom navigation tabs) ─────────────────────────────
        composable("main/home") {
            HomeScreen(
                navController    = navController,
                profileViewModel = profileViewModel
            )
        }

        composable("main/leaderboard") {
            LeaderboardScreen(
                onHomeClick        = {
                    navController.navigate("main/home") {
                        // Keeps "main/home" as the only entry below the tab, and launchSingleTop
                        // stops a repeat tap from stacking a second copy. Switching tabs never
                        // grows the back stack.
                        popUpTo("main/home") { inclusive = false }
                        launchSingleTop = true
                    }
                },
                onLeaderboardClick = {},  // already on this tab
                onGamesClick       = { navController.navigate("main/games") {
                    popUpTo("main/home") { inclusive = false }
                    launchSingleTop = true
                } }
            )
        }

        composable("main/games") {
            GamesScreen(
                onHomeClick        = { navController.navigate("main/home") {
                    popUpTo("main/home") { inclusive = false }
                    launchSingleTop = true
                } },
                onLeaderboardClick = { navController.navigate("main/leaderboard") {
                    popUpTo("main/home") { inclusive = false }
                    launchSingleTop = true
                } },
                onGamesClick       = {}  // already on this tab
            )
        }

        // The userData values are read when this destination is composed. learnerGrade is built
        // from the raw grade, so a grade of 10 becomes "Grade 10".
        composable("live_facilitator_feed") {
            LiveFacilitatorScreen(
                navController  = navController,
                learnerId      = profileViewModel.userData.value.uid,
                learnerName    = "",
                learnerSubject = profileViewModel.userData.value.subject,
                learnerGrade   = "Grade ${profileViewModel.userData.value.grade}"
            )
        }

        // ── 5. Profile (view & edit existing profile) ─────────────────────────
        profileNavGraph(navController, profileViewModel)

        // ── 6. Study flow ─────────────────────────────────────────────────────
        navigation(startDestination = "paper_options/{subject}/{year}/{term}", route = "study_flow") {
            // The study destinations are nested under the "study_flow" route. Their own route
            // strings, including the placeholders, are what navigate() must match.
            studyNavGraph(navController, profileViewModel)
        }
    }
}

// ── Study nav graph ───────────────────────────────────────────────────────────

private fun NavGraphBuilder.studyNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel
) {
    // The path arguments have no declared type, so they arrive as strings. A missing one falls
    // back to "", which is passed on unchanged.
    composable("paper_options/{subject}/{year}/{term}") { backStackEntry ->
        val subject = backStackEntry.arguments?.getString("subject") ?: ""
        val year    = backStackEntry.arguments?.getString("year") ?: ""
        val term    = backStackEntry.arguments?.getString("term") ?: ""

        PaperOptionsScreen(
            subject                      = subject,
            year                         = year,
            term                         = term,
            onViewPdf                    = { url ->
                navController.navigate("atp_viewer/$subject/Paper?pdfUrl=${URLEncoder.encode(url, "UTF-8")}")
            },
            onViewMemo                   = { url ->
                navController.navigate("atp_viewer/$subject/Memo?pdfUrl=${URLEncoder.encode(url, "UTF-8")}")
            },
            onOpenMasterExplain          = { pUrl, mUrl ->
                navController.navigate("master_explain_qm?pUrl=${URLEncoder.encode(pUrl, "UTF-8")}&mUrl=${URLEncoder.encode(mUrl, "UTF-8")}")
            },
            onBack                       = { navController.popBackStack() },
            profileViewModel             = profileViewModel
        )
    }

    composable(
        route = "explain?pUrl={pUrl}&mUrl={mUrl}",
        arguments = listOf(
            navArgument("pUrl") { type = NavType.StringType },
            navArgument("mUrl") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        val pUrl = backStackEntry.arguments?.getString("pUrl") ?: ""
        val mUrl = backStackEntry.arguments?.getString("mUrl") ?: ""

        MasterExplainScreen(
            paperPdfUrl       = pUrl,
            memoPdfUrl        = mUrl,
            onBack            = { navController.popBackStack() }
        )
    }

    composable("notebook") { entry ->
        NotebookScreen(
            onBack = { navController.popBackStack() },
            profileViewModel = profileViewModel
        )
    }
}

// ── Profile nav graph ─────────────────────────────────────────────────────────

private fun NavGraphBuilder.profileNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel
) {
    composable("profile") { entry ->
            ViewProfileScreen(
                onBack              = { navController.popBackStack() },
                onNavigateToProfile = { navController.navigate("view_profile") },
                onNavigateToSubjects = { navController.navigate("edit_subjects") },
                onNavigateToPremium  = { navController.navigate("premium") },
                onNavigateToSettings = { navController.navigate("settings") },
                onSignOut = {
                    profileViewModel.reset()
                    AppState.reset()
                    navController.navigate("welcome") {
                        // Both resets run before navigating. popUpTo(0) with inclusive clears the
                        // whole back stack, so Back from "welcome" leaves the app instead of
                        // returning to a signed-in screen.
                        popUpTo(0) { inclusive = true }
                    }
                },
                profileViewModel = profileViewModel
            )
        }
        composable("settings") { entry ->
            SettingsScreen(
                onBack   = { navController.popBackStack() },
                onDelete = { navController.navigate("welcome") { popUpTo(0) { inclusive = true } } }
            )
        }
        composable("view_profile") { entry ->
            PersonalProfileScreen(
        navController    = navController,
        profileViewModel = profileViewModel
            )
        }
        composable("premium") { entry ->
            PremiumScreen(
                onBack = { navController.popBackStack() }
            )
        }
        composable("edit_subjects") { entry ->
            EditSubjectsByCategoryScreen(
                onBack   = { navController.popBackStack() },
                onDone   = { navController.popBackStack() },
                profileViewModel = profileViewModel
            )
        }
    }
