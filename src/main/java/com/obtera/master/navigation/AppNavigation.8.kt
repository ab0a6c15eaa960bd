package com.obtera.master.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.obtera.master.admin.AnnouncementsScreen
import com.obtera.master.admin.AppUsageReportScreen
import com.obtera.master.admin.UploadAtpScreen
import com.obtera.master.admin.UploadFormulaScreen
import com.obtera.master.admin.UploadPaperScreen
import com.obtera.master.admin.UserDetailScreen
import com.obtera.master.admin.UserMonitoringScreen
import com.obtera.master.screens.announcements.UserAnnouncementsScreen

/**
 * Every back callback in this graph pops one entry off the shared controller's back stack.
 */
internal fun NavGraphBuilder.adminNavGraph(
    controller: NavHostController
) {

    // Admin Screens Graph
    composable(
        NavDestination.UserAnnouncements.route
    ) {
        UserAnnouncementsScreen(onBackClick = { controller.popBackStack() })
    }
    composable(
        NavDestination.Announcements.route
    ) {
        AnnouncementsScreen(onBackClick = { controller.popBackStack() })
    }
    composable(
        NavDestination.UploadAtp.route
    ) {
        UploadAtpScreen(onBackClick = { controller.popBackStack() })
    }
    composable(
        NavDestination.UploadPaper.route
    ) {
        UploadPaperScreen(onBackClick = { controller.popBackStack() })
    }
    composable(
        NavDestination.UploadFormula.route
    ) {
        UploadFormulaScreen(onBackClick = { controller.popBackStack() })
    }
    composable(
        NavDestination.AppUsageReport.route
    ) {
        AppUsageReportScreen(onBackClick = { controller.popBackStack() })
    }
    composable(
        NavDestination.UserMonitoring.route
    ) {
        // The path built here has to match the "user_details/{uid}/{name}" pattern registered
        // below, with the uid first and the name second.
        UserMonitoringScreen(
            onUserClick = { uid, name -> controller.navigate("user_details/$uid/$name") },
            onBackClick = { controller.popBackStack() }
        )
    }
    // Both arguments are path segments, so a navigation request only matches this destination when
    // it supplies a uid and a name.
    composable(
        "user_details/{uid}/{name}",
        arguments = listOf(
            navArgument("uid") { type = NavType.StringType },
            navArgument("name") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        val uid = backStackEntry.arguments?.getString("uid") ?: ""
        // If the arguments bundle or a key is missing, an empty string is passed instead, so the
        // detail screen always gets non-null values.
        val name = backStackEntry.arguments?.getString("name") ?: ""
        // Record clicks build an offline_record_details path from the service type, the record id
        // and this user's uid, in that order.
        UserDetailScreen(
            userId = uid,
            userName = name,
            onRecordClick = { record ->
                // Opens the offline record of this user
                controller.navigate("offline_record_details/${record.serviceType}/${record.id}/$uid")
            },
            onBackClick = { controller.popBackStack() }
        )
    }
}
