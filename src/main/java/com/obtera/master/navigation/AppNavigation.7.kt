package com.obtera.master.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.obtera.master.screens.developer.DeveloperDashboardScreen
import com.obtera.master.screens.premium.PremiumScreen
import com.obtera.master.screens.profile.EditProfileScreen
import com.obtera.master.screens.profile.EditSubjectsScreen
import com.obtera.master.screens.settings.SettingsScreen
import com.obtera.master.viewmodel.ProfileViewModel

@Composable
internal fun profileNavGraphLambda255(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    SettingsScreen(
        onBack = { controller.popBackStack() },
        onLogout = {
            controller.navigate("welcome") {
                // popUpTo(0) with inclusive clears the whole back stack before showing "welcome",
                // so Back cannot return to any signed-in screen.
                popUpTo(0) { inclusive = true }
            }
        }
    )
}

@Composable
internal fun profileNavGraphLambda258(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry, profileViewModel: ProfileViewModel) {
    EditProfileScreen(
        onBack = { controller.popBackStack() },
        viewModel = profileViewModel
    )
}

@Composable
internal fun profileNavGraphLambda261(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    PremiumScreen(onBack = { controller.popBackStack() })
}

@Composable
internal fun profileNavGraphLambda264(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry, profileViewModel: ProfileViewModel) {
    EditSubjectsScreen(
        onBack = { controller.popBackStack() },
        viewModel = profileViewModel
    )
}

private fun NavGraphBuilder.adminNavGraph(navController: NavHostController, profileViewModel: ProfileViewModel) {
    
    // Developer
    composable("developer_dashboard") {
        // Logout clears the profile view model and AppState before navigating, so the welcome
        // screen starts without the previous account's data.
        DeveloperDashboardScreen(
            onLogout = { 
                profileViewModel.reset()
                com.obtera.master.util.AppState.reset()
                navController.navigate("welcome") { popUpTo(0) { inclusive = true } } 
            },
            onUploadATP    = { navController.navigate("upload_atp") },
            onUploadPapers = { navController.navigate("upload_paper") },
            onUploadFormula = { navController.navigate("upload_formula") },
            onOpenAdmin    = { navController.navigate("admin") },
            onOpenUserMgmt = { navController.navigate("announcements_admin") },
            onMonitorUsers = { navController.navigate("monitor_users") }
        )
    }
    
    composable("announcements") {
        adminNavGraphLambda284(navController, scope = this, it)
    }

    composable("announcements_admin") {
        adminNavGraphLambda287(navController, scope = this, it)
    }
    composable("upload_atp") {
        adminNavGraphLambda290(navController, scope = this, it)
    }
    composable("upload_paper") {
        adminNavGraphLambda293(navController, scope = this, it)
    }
    composable("upload_formula") {
        adminNavGraphLambda296(navController, scope = this, it)
    }
    composable("admin") {
        adminNavGraphLambda299(navController, scope = this, it)
    }
    composable("monitor_users") {
        adminNavGraphLambda304(navController, scope = this, it)
    }
    
    // Both uid and name must be filled in when navigating, or the route does not match.
    composable("user_details/{uid}/{name}") {
        adminNavGraphLambda309(navController, scope = this, it)
    }
}
