package com.obtera.master.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.obtera.master.screens.auth.LoginScreen
import com.obtera.master.screens.auth.RegisterScreen
import com.obtera.master.screens.auth.WelcomeScreen
import com.obtera.master.screens.splash.SplashScreen
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.AuthViewModel
import com.obtera.master.viewmodel.ProfileViewModel

@Composable
fun AppNavigation(
    navController: NavHostController = rememberNavController(),
    startDestination: String = "splash"
) {
    val context = LocalContext.current
    // These view models are scoped to the owner of AppNavigation, not to a destination, so every
    // screen in the graph shares the same instances.
    val profileViewModel: ProfileViewModel = viewModel()
    val authViewModel: AuthViewModel = viewModel()

    // Load the saved learning style
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when AppNavigation enters composition, not on each
        // recomposition.
        AppState.loadSavedLearningStyle(context)
    }

    LaunchedEffect(Unit) {
        com.obtera.master.data.CrowdStatsProvider.prewarm()
    }

    // Sync developer mode with auth state: activated only on splash,
    // otherwise only cleared for non-developer users.
    LaunchedEffect(startDestination) {
        val isDev = AppState.isDeveloperEmail(FirebaseAuth.getInstance().currentUser?.email)
        // When starting on splash, developer mode is set both ways from the signed-in email. Any
        // other start can only clear it, never turn it on.
        if (startDestination == "splash") {
            AppState.setDeveloperMode(isDev)
        } else if (!isDev) {
            AppState.setDeveloperMode(false)
        }
    }

    // Forward navigation only fades. Pops also slide right, so going back reads as moving back.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = { fadeIn(animationSpec = tween(600)) },
        popEnterTransition = {
            fadeIn(animationSpec = tween(500)) +
            slideIntoContainer(
                AnimatedContentTransitionScope.SlideDirection.Right,
                animationSpec = tween(500)
            )
        },
        popExitTransition = {
            fadeOut(animationSpec = tween(400)) +
            slideOutOfContainer(
                AnimatedContentTransitionScope.SlideDirection.Right,
                animationSpec = tween(400)
            )
        }
    ) {
        authNavGraph(navController, profileViewModel, authViewModel)
    }
}

fun NavGraphBuilder.authNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    authViewModel: AuthViewModel
) {
    // Leaving splash fades it out while shifting it left by a third of its width, over 600 ms.
    composable(
        route = "splash",
        exitTransition = {
            fadeOut(animationSpec = tween(600), targetAlpha = 0f) +
            slideOutOfContainer(
                AnimatedContentTransitionScope.SlideDirection.Left,
                animationSpec = tween(600, easing = FastOutSlowInEasing),
                targetOffset = { fullOffset -> -fullOffset / 3 }
            )
        }
    ) {
        // The route check drops late or repeated callbacks once navigation has already left
        // splash, so the user is not navigated twice.
        SplashScreen(
            onSplashComplete = { isLoggedIn ->
                // Only navigate if still on splash
                if (navController.currentDestination?.route != "splash") return@SplashScreen
                if (isLoggedIn) {
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    // Check if developer
                    if (AppState.isDeveloperEmail(currentUser?.email)) {
                        AppState.setDeveloperMode(true)
                        navController.navigate("developer_dashboard") {
                            // Removing splash means Back from the dashboard leaves the app instead
                            // of replaying the splash.
                            popUpTo("splash") { inclusive = true }
                        }
                    } else {
                        // Load the profile before checking onboarding state
                        val uid = currentUser?.uid ?: ""
                        profileViewModel.loadProfile(uid) {
                            // This is read after the load callback runs. If it is null, the user
                            // goes to welcome rather than home.
                            val user = profileViewModel.currentUser
                            if (user != null) {
                                // If grade or varsity hasn't been set, user needs onboarding
                                if (user.grade.isEmpty() && user.varsityName.isEmpty()) {
                                    // Onboarding happens only when both grade and varsityName are
                                    // empty. If either one is set, the user goes home.
                                    navController.navigate("onboarding_learning_type") { popUpTo("splash") { inclusive = true } }
                                } else {
                                    navController.navigate("home") { popUpTo("splash") { inclusive = true } }
                                }
                            } else {
                                // No profile loaded — back to welcome
                                navController.navigate("welcome") { popUpTo("splash") { inclusive = true } }
                            }
                        }
                    }
                } else {
                    // Not logged in
                    navController.navigate("welcome") { popUpTo("splash") { inclusive = true } }
                }
            }
        )
    }

    composable("welcome") {
        WelcomeScreen(
            onGetStarted = {
                navController.navigate("login")
            },
            onLearnMore = {
                navController.navigate("register")
            }
        )
    }

    composable("login") {
        LoginScreen(
            onLoginSuccess = {
                val currentUser = FirebaseAuth.getInstance().currentUser
                if (AppState.isDeveloperEmail(currentUser?.email)) {
                    AppState.setDeveloperMode(true)
                    navController.navigate("developer_dashboard") {
                        // popUpTo(0) with inclusive clears the whole back stack, so Back from the
                        // dashboard cannot return to login or welcome.
                        popUpTo(0) { inclusive = true }
                    }
                } else {
                    // Load the user profile, then go to home
                    val uid = currentUser?.uid ?: ""
                    profileViewModel.loadProfile(uid) {
                        navController.navigate("home") {
                            // This clears the whole stack as well. Navigation waits until
                            // loadProfile invokes its callback.
                            popUpTo(0) { inclusive = true }
                        }
                    }
                }
            },
            onNavigateToRegister = { navController.navigate("register") },
            onNavigateToForgotPassword = { navController.navigate("forgot_password") },
            viewModel = authViewModel,
            onNavigateToDeveloper = {
                navController.navigate("developer_login")
            }
        )
    }

    composable("register") {
        RegisterScreen(
            onRegisterSuccess = {
                navController.navigate("onboarding_learning_type") {
                    // Only register is popped, so Back from onboarding returns to whatever was
                    // below it, welcome or login.
                    popUpTo("register") { inclusive = true }
                }
            },
            onNavigateToLogin = {
                navController.navigate("login")
            },
            viewModel = authViewModel,
            onNavigateToWelcome = {
                navController.navigate("welcome")
            }
        )
    }
}
