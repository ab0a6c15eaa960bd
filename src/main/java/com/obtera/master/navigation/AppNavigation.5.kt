package com.obtera.master.navigation

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.obtera.master.R
import com.obtera.master.data.UserProfileRepository
import com.obtera.master.screens.chat.ChatScreen
import com.obtera.master.screens.flashcards.FlashcardsScreen
import com.obtera.master.screens.notebook.NotebookScreen
import com.obtera.master.screens.notes.NotesScreen
import com.obtera.master.screens.planner.StudyPlannerScreen
import com.obtera.master.screens.profile.ProfileScreen
import com.obtera.master.screens.splash.SplashScreen
import com.obtera.master.screens.study.PreviousPapersScreen
import com.obtera.master.screens.study.QuizScreen
import com.obtera.master.screens.study.StudyScreen
import com.obtera.master.viewmodel.ProfileViewModel

/**
 * PaperOptions and SampleQuiz carry required path segments. Flashcards, Notes, Quiz and
 * StudyPlanner are base names, registered below with an optional query suffix.
 */
object Routes {
    const val Splash = "splash"
    const val Study = "study"
    const val Flashcards = "flashcards"
    const val Notes = "notes"
    const val Quiz = "quiz"
    const val PreviousPapers = "previous_papers"
    const val PaperOptions = "paper_options/{subject}/{year}/{term}"
    const val SampleQuiz = "sample_quiz/{subject}/{year}/{term}/{paperType}"
    const val StudyPlanner = "study_planner"
    const val Notebook = "notebook"
    const val Chat = "chat"
    const val Profile = "profile"
}

/**
 * Each item ties a route to its label resource and icon. The route must equal a registered
 * composable route exactly for selection and bar visibility to work.
 */
private sealed class BottomNavItem(
    val route: String,
    val titleRes: Int,
    val icon: ImageVector,
) {
    data object Study : BottomNavItem(Routes.Study, R.string.nav_study, Icons.Filled.School)
    data object Notebook : BottomNavItem(Routes.Notebook, R.string.nav_notebook, Icons.Filled.EditNote)
    data object Chat : BottomNavItem(Routes.Chat, R.string.nav_chat, Icons.Filled.Forum)
    data object Profile : BottomNavItem(Routes.Profile, R.string.nav_profile, Icons.Filled.Person)
}

/**
 * List order is the bar order. Membership here also decides which routes show the bar.
 */
private val BottomNavItems = listOf(
    BottomNavItem.Study,
    BottomNavItem.Notebook,
    BottomNavItem.Chat,
    BottomNavItem.Profile,
)

@Composable
fun AppNavigation(
    state: AppNavState,
    userProfileRepository: UserProfileRepository,
    profileViewModel: ProfileViewModel,
    modifier: Modifier = Modifier,
) {
    val navController = rememberNavController()
    // Read as state so that the bar, the selected item and the effect's check update after each
    // navigation.
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestinationRoute = currentBackStackEntry?.destination?.route

    // Keyed on state, so this runs once per state change, not on every recomposition or
    // navigation.
    LaunchedEffect(state) {
        when (state) {
            // Loading needs no move because the host already starts on Splash in that state.
            AppNavState.Loading -> Unit
            AppNavState.NeedsOnboarding -> {
                navController.navigate(Routes.Profile) {
                    // Clearing through the start destination inclusively leaves Profile alone on
                    // the stack, so back cannot return to the splash.
                    popUpTo(navController.graph.startDestinationId) {
                        inclusive = true
                    }
                    // Single top prevents a second Profile entry if this fires while Profile is
                    // already on top.
                    launchSingleTop = true
                }
            }
            is AppNavState.Ready -> {
                // Only Splash or Profile is left for Study here. Any other screen the user has
                // already reached stays put when the state becomes Ready. The route checked is the
                // one from the composition that started this effect, since the effect restarts
                // only when state changes.
                if (currentDestinationRoute == Routes.Splash || currentDestinationRoute == Routes.Profile) {
                    // Study replaces the whole stack here, for the same reason as the onboarding
                    // jump.
                    navController.navigate(Routes.Study) {
                        popUpTo(navController.graph.startDestinationId) {
                            inclusive = true
                        }
                        launchSingleTop = true
                    }
                }
            }
        }
    }

    // The start destination follows the state at the time the host is built. Moves after a state
    // change go through the effect above.
    val startDestination = when (state) {
        AppNavState.Loading -> Routes.Splash
        AppNavState.NeedsOnboarding -> Routes.Profile
        is AppNavState.Ready -> Routes.Study
    }
    // The bar appears only on the exact routes of the four tabs. Routes registered with a query
    // suffix, such as the flashcards pattern, never match, so detail screens have no bar. Profile
    // is a tab, so the bar is also shown during onboarding.
    val showChrome = currentDestinationRoute in BottomNavItems.map { it.route }

    // The slide runs 400 ms and the fade 350 ms, so content is fully opaque shortly before it
    // settles.
    val slideSpec = tween<IntOffset>(durationMillis = 400, easing = FastOutSlowInEasing)
    val fadeSpec = tween<Float>(durationMillis = 350)

    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            if (showChrome) {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceVariant) {
                    BottomNavItems.forEach { item ->
                        NavigationBarItem(
                            selected = currentDestinationRoute == item.route,
                            onClick = {
                                navController.navigate(item.route) {
                                    // Popping to the start destination while saving state, then
                                    // restoring it below, gives each tab its own back stack across
                                    // switches. The start destination can be Splash, Profile or
                                    // Study, depending on state when the host was built.
                                    popUpTo(navController.graph.startDestinationId) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(stringResource(item.titleRes)) },
                        )
                    }
                }
            }
        },
    ) { paddingValues ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(paddingValues),
        ) {
            composable(Routes.Splash) {
                // Only the first locale in the configuration is checked, and only its language
                // code, so any regional variant of "fa" counts.
                val isFa = androidx.compose.ui.platform.LocalConfiguration.current.locales[0].language == "fa"
                // SplashScreen's callback is the only way out of Splash besides the state effect.
                SplashScreen(
                    isFa = isFa,
                    onTransitionComplete = {
                        if (state is AppNavState.Ready) {
                            navController.navigate(Routes.Study) {
                                popUpTo(navController.graph.startDestinationId) {
                                    inclusive = true
                                }
                                launchSingleTop = true
                            }
                        }
                    },
                )
            }
            composable(
                route = Routes.Profile,
                enterTransition = {
                    fadeIn(fadeSpec) + slideInVertically(
                        initialOffsetY = { it / 2 },
                        animationSpec = slideSpec,
                    )
                },
                exitTransition = {
                    fadeOut(fadeSpec) + slideOutVertically(
                        targetOffsetY = { -it / 2 },
                        animationSpec = slideSpec,
                    )
                },
                popEnterTransition = {
                    fadeIn(fadeSpec) + slideInVertically(
                        initialOffsetY = { -it / 2 },
                        animationSpec = slideSpec,
                    )
                },
                popExitTransition = {
                    fadeOut(fadeSpec) + slideOutVertically(
                        targetOffsetY = { it / 2 },
                        animationSpec = slideSpec,
                    )
                },
            ) {
                ProfileScreen(
                    viewModel = profileViewModel,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            studyNavGraph(
                navController = navController,
                profileViewModel = profileViewModel,
                onOpenQuiz = { navController.navigate(Routes.Quiz) },
            )

            composable(
                route = Routes.Notebook,
                enterTransition = {
                    fadeIn(fadeSpec) + slideInHorizontally(
                        initialOffsetX = { it / 4 },
                        animationSpec = slideSpec,
                    )
                },
                exitTransition = {
                    fadeOut(fadeSpec) + slideOutHorizontally(
                        targetOffsetX = { -it / 4 },
                        animationSpec = slideSpec,
                    )
                },
                popEnterTransition = {
                    fadeIn(fadeSpec) + slideInHorizontally(
                        initialOffsetX = { -it / 4 },
                        animationSpec = slideSpec,
                    )
                },
                popExitTransition = {
                    fadeOut(fadeSpec) + slideOutHorizontally(
                        targetOffsetX = { it / 4 },
                        animationSpec = slideSpec,
                    )
                },
            ) {
                NotebookScreen(
                    modifier = Modifier.fillMaxSize(),
                )
            }
            composable(
                route = Routes.Chat,
                enterTransition = {
                    fadeIn(fadeSpec) + slideInHorizontally(
                        initialOffsetX = { it / 4 },
                        animationSpec = slideSpec,
                    )
                },
                exitTransition = {
                    fadeOut(fadeSpec) + slideOutHorizontally(
                        targetOffsetX = { -it / 4 },
                        animationSpec = slideSpec,
                    )
                },
                popEnterTransition = {
                    fadeIn(fadeSpec) + slideInHorizontally(
                        initialOffsetX = { -it / 4 },
                        animationSpec = slideSpec,
                    )
                },
                popExitTransition = {
                    fadeOut(fadeSpec) + slideOutHorizontally(
                        targetOffsetX = { it / 4 },
                        animationSpec = slideSpec,
                    )
                },
            ) {
                ChatScreen(
                    profileViewModel = profileViewModel,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

private fun NavGraphBuilder.studyNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    onOpenQuiz: () -> Unit,
) {
    // These repeat the specs in AppNavigation because this extension cannot see that function's
    // locals. Keep both pairs equal so Study animates like the other tabs.
    val slideSpec = tween<IntOffset>(durationMillis = 400, easing = FastOutSlowInEasing)
    val fadeSpec = tween<Float>(durationMillis = 350)

    composable(
        route = Routes.Study,
        enterTransition = {
            fadeIn(fadeSpec) + slideInVertically(
                initialOffsetY = { it / 2 },
                animationSpec = slideSpec,
            )
        },
        exitTransition = {
            fadeOut(fadeSpec) + slideOutVertically(
                targetOffsetY = { -it / 2 },
                animationSpec = slideSpec,
            )
        },
        popEnterTransition = {
            fadeIn(fadeSpec) + slideInVertically(
                initialOffsetY = { -it / 2 },
                animationSpec = slideSpec,
            )
        },
        popExitTransition = {
            fadeOut(fadeSpec) + slideOutVertically(
                targetOffsetY = { it / 2 },
                animationSpec = slideSpec,
            )
        },
    ) {
        // Subject and chapter travel as query parameters matching the patterns registered below.
        StudyScreen(
            onFlashcards = { subject, chapter -> navController.navigate("${Routes.Flashcards}?subject=$subject&chapter=$chapter") },
            onNotes = { subject, chapter -> navController.navigate("${Routes.Notes}?subject=$subject&chapter=$chapter") },
            onQuiz = { subject, chapter -> navController.navigate("${Routes.Quiz}?subject=$subject&chapter=$chapter") },
            onPreviousPapers = { navController.navigate(Routes.PreviousPapers) },
            onStudyPlanner = { subject, chapter -> navController.navigate("${Routes.StudyPlanner}?subject=$subject&chapter=$chapter") },
            onNotebook = { navController.navigate(Routes.Notebook) },
            onBack = { navController.popBackStack() },
            userProfileViewModel = profileViewModel,
        )
    }
    // The query arguments default to "", so navigating to the bare "flashcards" route also matches
    // this pattern with an empty subject and chapter.
    composable(
        route = "${Routes.Flashcards}?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject") { type = NavType.StringType; defaultValue = "" },
            navArgument("chapter") { type = NavType.StringType; defaultValue = "" }
        ),
    ) {
        // The fallback covers a missing arguments bundle; with the defaults above a present bundle
        // always has both keys.
        val subject = it.arguments?.getString("subject") ?: ""
        val chapter = it.arguments?.getString("chapter") ?: ""
        FlashcardsScreen(
            subject = subject,
            chapter = chapter,
            onBack = { navController.popBackStack() }
        )
    }
    composable(
        route = "${Routes.Notes}?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject") { type = NavType.StringType; defaultValue = "" },
            navArgument("chapter") { type = NavType.StringType; defaultValue = "" }
        ),
    ) {
        val subject = it.arguments?.getString("subject") ?: ""
        val chapter = it.arguments?.getString("chapter") ?: ""
        NotesScreen(
            subject = subject,
            chapter = chapter,
            onBack = { navController.popBackStack() }
        )
    }
    composable(
        route = "${Routes.Quiz}?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject") { type = NavType.StringType; defaultValue = "" },
            navArgument("chapter") { type = NavType.StringType; defaultValue = "" }
        ),
    ) {
        val subject = it.arguments?.getString("subject") ?: ""
        val chapter = it.arguments?.getString("chapter") ?: ""
        QuizScreen(
            subject = subject,
            chapter = chapter,
            onBack = { navController.popBackStack() }
        )
    }
    composable(
        route = Routes.PreviousPapers,
    ) {
        PreviousPapersScreen(
            onPaperSelected = { subject, year, term ->
                navController.navigate("paper_options/$subject/$year/$term")
            },
            onBack = { navController.popBackStack() },
            userProfileViewModel = profileViewModel
        )
    }
    // Path arguments have no default, so all three segments must be present. The value built in
    // PreviousPapersScreen's callback follows this same order.
    composable(
        route = Routes.PaperOptions,
        arguments = listOf(
            navArgument("subject") { type = NavType.StringType },
            navArgument("year") { type = NavType.StringType },
            navArgument("term") { type = NavType.StringType }
        ),
    ) {
        // Placeholder - Implement UI for options
        androidx.compose.material3.Text("Options for ${it.arguments?.getString("subject")}")
    }
    composable(
        route = Routes.SampleQuiz,
        arguments = listOf(
            navArgument("subject") { type = NavType.StringType },
            navArgument("year") { type = NavType.StringType },
            navArgument("term") { type = NavType.StringType },
            navArgument("paperType") { type = NavType.StringType }
        ),
    ) {
        // Placeholder - Implement UI for quiz
        androidx.compose.material3.Text("Quiz for ${it.arguments?.getString("subject")}")
    }
    composable(
        route = "${Routes.StudyPlanner}?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject") { type = NavType.StringType; defaultValue = "" },
            navArgument("chapter") { type = NavType.StringType; defaultValue = "" }
        ),
    ) {
        val subject = it.arguments?.getString("subject") ?: ""
        val chapter = it.arguments?.getString("chapter") ?: ""
        StudyPlannerScreen(
            initialSubject = subject,
            initialChapter = chapter,
            userProfileViewModel = profileViewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
