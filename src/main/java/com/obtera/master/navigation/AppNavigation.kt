/*
 * Builds the app's single navigation host. AppNavigation creates the shared profile, auth and AI
 * view models, starts a few one-time loads, and passes the controller and those view models to
 * eight graph builders that register every route. Each destination wraps a screen and turns its
 * callbacks into navigate or popBackStack calls. Data travels either as encoded path and query
 * segments or through a back-stack entry's savedStateHandle. The splash, login and onboarding
 * flows load the profile before they navigate, so later screens find profileViewModel.currentUser
 * filled. A Firestore listener on the loaded user's document, together with a dialog, signs an
 * account out once that document is seen to be removed.
 */
package com.obtera.master.navigation

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.obtera.master.UniversityPapersUPloadsService.PaperAnalysisResultScreen
import com.obtera.master.UniversityPapersUPloadsService.UniversityPaperUploadsScreen
import com.obtera.master.UniversitySlidesUploadsService.SlidesInterpretationResultScreen
import com.obtera.master.UniversitySlidesUploadsService.UniversitySlidesInterpreterScreen
import com.obtera.master.admin.AnnouncementsScreen
import com.obtera.master.admin.AppUsageReportScreen
import com.obtera.master.admin.UploadAtpScreen
import com.obtera.master.admin.UploadFormulaScreen
import com.obtera.master.admin.UploadPaperScreen
import com.obtera.master.admin.UserDetailScreen
import com.obtera.master.admin.UserMonitoringScreen
import com.obtera.master.camera_ui.MasterLensScreen
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.screens.FormulaVault.FormulaVaultCenter
import com.obtera.master.screens.Tutor.TutorScreen
import com.obtera.master.screens.ai.AskAiScreen
import com.obtera.master.screens.ai.DocumentSummarizerScreen
import com.obtera.master.screens.ai.HomeworkSolverScreen
import com.obtera.master.screens.ai.PracticeExamGeneratorScreen
import com.obtera.master.screens.ai.ProofreadLensScreen
import com.obtera.master.screens.announcements.UserAnnouncementsScreen
import com.obtera.master.screens.atp.AtpViewerScreen
import com.obtera.master.screens.auth.ForgotPasswordScreen
import com.obtera.master.screens.auth.LoginScreen
import com.obtera.master.screens.auth.RegisterScreen
import com.obtera.master.screens.auth.WelcomeScreen
import com.obtera.master.screens.developer.DeveloperDashboardScreen
import com.obtera.master.screens.developer.DeveloperLoginScreen
import com.obtera.master.screens.flashcards.FlashcardsScreen
import com.obtera.master.screens.home.HomeScreen
import com.obtera.master.screens.notes.NotesScreen
import com.obtera.master.screens.offline.OfflineContentsScreen
import com.obtera.master.screens.offline.OfflineRecordViewScreen
import com.obtera.master.screens.onboarding.GradeSelectionScreen
import com.obtera.master.screens.onboarding.LearningTypeScreen
import com.obtera.master.screens.onboarding.SubjectSelectionScreen
import com.obtera.master.screens.onboarding.UniversityOnboardingScreen
import com.obtera.master.screens.planner.StudyPlannerScreen
import com.obtera.master.screens.premium.PremiumScreen
import com.obtera.master.screens.profile.EditProfileScreen
import com.obtera.master.screens.profile.EditSubjectsScreen
import com.obtera.master.screens.profile.ViewProfileScreen
import com.obtera.master.screens.settings.SettingsScreen
import com.obtera.master.screens.splash.SplashScreen
import com.obtera.master.screens.study.MasterExplainScreen
import com.obtera.master.screens.study.NotebookScreen
import com.obtera.master.screens.study.PaperOptionsScreen
import com.obtera.master.screens.study.PreviousPapersScreen
import com.obtera.master.screens.study.QuizScreen
import com.obtera.master.screens.study.StudyScreen
import com.obtera.master.util.AppState
import com.obtera.master.util.SharedImageManager
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.AuthViewModel
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.delay
import java.net.URLEncoder
import kotlin.jvm.internal.Ref

/**
 * PaperOptions carries required path segments. Flashcards, Notes, Quiz and StudyPlanner are base
 * names, registered below with an optional query suffix.
 */
object Routes {
    /**
     * Equal to AppNavigation's default startDestination and to the literal "splash" that the
     * splash checks compare against, so all three must change together.
     */
    const val Splash = "splash"
    const val Study = "study"
    const val Flashcards = "flashcards"
    const val Notes = "notes"
    const val Quiz = "quiz"
    /**
     * Registered as the literal "previous_papers" in studyNavGraph, while StudyScreen navigates
     * with this constant.
     */
    const val PreviousPapers = "previous_papers"
    /**
     * The same pattern is registered as a literal in studyNavGraph. previousPapersDestination
     * fills its three segments by string interpolation, e.g. paper_options/Maths/2023/Nov.
     */
    const val PaperOptions = "paper_options/{subject}/{year}/{term}"
    const val StudyPlanner = "study_planner"
    const val Notebook = "notebook"
    /**
     * Registered with askAiDestination but with no mode argument, so the screen's mode reads as
     * null on this route.
     */
    const val Chat = "chat"
    const val Profile = "profile"
    /**
     * Used both to register the paper upload route and by home's callback, so editing the string
     * here keeps both ends in step.
     */
    const val VARSITY_PAPER_UPLOADS = "varsity_paper_analyzer"
    const val VARSITY_SLIDES_INTERPRETER = "varsity_slides_interpreter"
    /**
     * The only constant here with a query placeholder. universityNavGraph registers it with a
     * single string argument named caller.
     */
    const val MASTER_LENS = "master_lens?caller={caller}"
}

/**
 * The developer graph's routes, as the dashboard navigates to them.
 */
sealed class NavDestination(val route: String) {
    /**
     * The learner-facing list. Home navigates to the literal "announcements", and this
     * registration serves it.
     */
    data object UserAnnouncements : NavDestination("announcements")
    /**
     * The admin publishing screen. The dashboard's onPublishAnnouncement uses the same literal
     * string rather than this object.
     */
    data object Announcements : NavDestination("announcements_admin")
    data object UploadAtp : NavDestination("upload_atp")
    data object UploadPaper : NavDestination("upload_paper")
    data object UploadFormula : NavDestination("upload_formula")
    /**
     * The usage report is reached at "admin", the string the dashboard's onOpenUsageReport
     * navigates to.
     */
    data object AppUsageReport : NavDestination("admin")
    /**
     * Opens the user list. A tap there leads on to user_details with the chosen uid and name.
     */
    data object UserMonitoring : NavDestination("monitor_users")
}

// Shared by the tab routes' own transitions: the slide runs 400 ms and the fade 350 ms, so content
// is fully opaque shortly before it settles.
private val slideSpec = tween<IntOffset>(durationMillis = 400, easing = FastOutSlowInEasing)
/**
 * No easing is given, so tween falls back to its default easing.
 */
private val fadeSpec = tween<Float>(durationMillis = 350)

/**
 * Root composable. Splash is the default start and also the only start that lets the
 * developer-mode effect turn the mode on. The view models are obtained here, outside NavHost, so
 * they are scoped to the surrounding owner rather than to any back-stack entry. Every graph
 * receives these same instances.
 */
@Composable
fun AppNavigation(
    navController: NavHostController = rememberNavController(),
    startDestination: String = "splash",
    modifier: Modifier = Modifier,
) {
    // Used only by the learning-style load below.
    val context = LocalContext.current
    // Holds currentUser, which the revoked-account watch, the splash and login routing, and many
    // screens read.
    val profileViewModel: ProfileViewModel = viewModel()
    // Shared by login, registration and onboarding, so pendingUser is kept while the user moves
    // between those routes.
    val authViewModel: AuthViewModel = viewModel()
    // Shared so a saved chat loaded from offline contents is the one ask_ai shows.
    val aiViewModel: AiViewModel = viewModel()

    // Load the saved learning style
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when AppNavigation enters composition and not on
        // recomposition.
        AppState.loadSavedLearningStyle(context)
    }

    LaunchedEffect(Unit) {
        // Also runs once. No route here waits for it to finish.
        com.obtera.master.data.CrowdStatsProvider.prewarm()
    }

    // Sync developer mode with auth state: activated only on splash,
    // otherwise only cleared for non-developer users.
    LaunchedEffect(startDestination) {
        // Re-runs only when startDestination changes, and reads whichever Firebase account is
        // signed in at that moment.
        val isDev = AppState.isDeveloperEmail(FirebaseAuth.getInstance().currentUser?.email)
        // Example: starting at home with a developer signed in leaves the flag as it was; starting
        // at home with a learner forces it off.
        if (startDestination == "splash") {
            AppState.setDeveloperMode(isDev)
        } else if (!isDev) {
            AppState.setDeveloperMode(false)
        }
    }

    // Revoked-account watch: while a learner's profile is loaded, listen to users/{uid}. Only a
    // document seen to exist and then gone counts, so a signed-in account whose document is not
    // written yet (registration, onboarding) is never taken for revoked.
    var removedUid by remember { mutableStateOf<String?>(null) }
    // Set only by the delayed check below, and cleared by the dialog's OK button.
    var showAccessDenied by remember { mutableStateOf(false) }
    // Changes when a different profile loads or when the profile is cleared. The old listener is
    // then disposed and, for a new uid, a new one is attached.
    val watchedUid = profileViewModel.currentUser?.uid
    // Keyed on the uid, so each uid gets its own listener and its own existed flag.
    DisposableEffect(watchedUid) {
        // The holder is created even when no uid is watched, so disposal always has one value to
        // work from. Its element stays null in that case.
        val listener = Ref.ObjectRef<ListenerRegistration?>()
        // A null or empty uid means no profile is loaded, so nothing is attached.
        if (!watchedUid.isNullOrEmpty()) {
            // Local to this effect run. A new uid starts again at false, so the missing document
            // of a fresh account cannot trigger the watch.
            var existed = false
            // The first snapshot reports the document's current state. A failed read delivers a
            // null snapshot, which neither sets existed nor flags removal. removedUid is set to
            // the uid this effect captured.
            listener.element = FirebaseService.firestore.collection("users").document(watchedUid)
                .addSnapshotListener { snapshot, _ ->
                    if (snapshot?.exists() == true) existed = true
                    else if (snapshot != null && existed) removedUid = watchedUid
                }
        }
        // The effect's disposal result is built from the holder, which is the only place the
        // registration is kept.
        ListenerDisposableEffect(listener)
    }
    // Keyed on removedUid. Resetting it to null in the dialog restarts the effect, which then
    // returns at once.
    LaunchedEffect(removedUid) {
        val uid = removedUid ?: return@LaunchedEffect
        // Deleting one's own account (Settings) also removes the document, then the account: let
        // that finish, so only an account still signed in is told it was revoked.
        delay(1000)
        // Example: if the document vanishes and uid A is still signed in after 1000 ms, the dialog
        // shows. If the account has been signed out or switched by then, nothing shows.
        if (FirebaseService.auth.currentUser?.uid == uid) showAccessDenied = true
    }
    // While true, the dialog is composed above whatever screen is current.
    if (showAccessDenied) {
        // Not dismissable: OK is the only way on, and it signs the account out.
        AlertDialog(
            onDismissRequest = {},
            title = ComposableSingletonsAppNavigation.accessDeniedTitle,
            text = ComposableSingletonsAppNavigation.accessRevokedText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showAccessDenied = false
                        removedUid = null
                        authViewModel.triggerSelfDestruct {
                            // Runs inside the callback given to triggerSelfDestruct, so the
                            // profile and app state are reset only when that call hands control
                            // back.
                            profileViewModel.reset()
                            AppState.reset()
                            // popUpTo(0) with inclusive empties the whole back stack, so Back from
                            // welcome leaves the app rather than returning to the signed-out
                            // session.
                            navController.navigate("welcome") { popUpTo(0) { inclusive = true } }
                        }
                    },
                    content = ComposableSingletonsAppNavigation.okButtonLabel
                )
            }
        )
    }

    // Read as state so that the bar updates after each navigation.
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the registered pattern, not the filled route. Any ask_ai call reports
    // "ask_ai?mode={mode}", whatever mode it carried.
    val currentDestinationRoute = currentBackStackEntry?.destination?.route
    // The bar appears only on the exact routes of the five tabs. Routes registered with a query
    // suffix, such as the flashcards pattern, never match, so detail screens have no bar.
    val showChrome = currentDestinationRoute in bottomBarItems.map { it.route }

    // The Scaffold's padding goes to NavHost, so content stops above the bar while it shows and
    // uses the full height when it does not.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            if (showChrome) {
                BottomBar(navController)
            }
        },
    ) { paddingValues ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(paddingValues),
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
            // Routes without their own transitions use the host's. A forward move fades in over
            // 600 ms. On Back, the revealed screen fades and slides in toward the right over 500
            // ms, while the leaving one fades and slides out over 400 ms. The forward exit is
            // NavHost's default.
            authNavGraph(navController, profileViewModel, authViewModel)
            onboardingNavGraph(navController, profileViewModel, authViewModel)
            mainNavGraph(navController, profileViewModel, aiViewModel)
            studyNavGraph(navController, profileViewModel)
            profileNavGraph(navController, profileViewModel)
            adminNavGraph(navController, profileViewModel)
            miscNavGraph(navController, profileViewModel, aiViewModel)
            universityNavGraph(navController, profileViewModel, aiViewModel)
        }
    }
}

/**
 * Registers splash, welcome, login, register, password reset and developer login. Every navigation
 * out of splash pops splash itself, so Back never returns to it.
 */
fun NavGraphBuilder.authNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    authViewModel: AuthViewModel
) {
    // Leaves by fading to zero while sliding a third of the width to the left, over 600 ms.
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
        // onFinished can arrive after the app has already left splash. The route guard drops such
        // late calls, so no second navigation is stacked.
        SplashScreen(
            onFinished = { isLoggedIn ->
                // Only navigate if still on splash
                if (navController.currentDestination?.route != "splash") return@SplashScreen
                if (isLoggedIn) {
                    // The account is read again at this point, so the decision uses whoever is
                    // signed in when the splash finishes.
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    // Check if developer
                    if (AppState.isDeveloperEmail(currentUser?.email)) {
                        // Set here as well as in AppNavigation's effect, so the flag is already on
                        // when the dashboard composes.
                        AppState.setDeveloperMode(true)
                        navController.navigate("developer_dashboard") {
                            popUpTo("splash") { inclusive = true }
                        }
                    } else {
                        // Load the profile before checking onboarding state
                        val uid = currentUser?.uid ?: ""
                        // An empty uid is passed on when no account is found. If currentUser is
                        // still null once the load reports back, the callback sends the user to
                        // welcome.
                        profileViewModel.loadProfile(uid) {
                            // Read inside the callback, after the load has reported back, rather
                            // than before loadProfile starts.
                            val user = profileViewModel.currentUser
                            // Example: grade "10" with an empty varsityName goes home. Both fields
                            // empty means onboarding never finished, so it starts again at the
                            // learning type step.
                            if (user != null) {
                                // If grade or varsity hasn't been set, user needs onboarding
                                if (user.grade.isEmpty() && user.varsityName.isEmpty()) {
                                    navController.navigate("onboarding_learning_type") { popUpTo("splash") { inclusive = true } }
                                } else {
                                    // Both targets pop splash, so Back from home or from
                                    // onboarding leaves the app.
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

    // Get started goes to login and learn more to registration. Neither pops welcome, so Back from
    // either returns here.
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
        // The screen reports success only. The developer check and profile load happen here, using
        // the account Firebase now holds.
        LoginScreen(
            onLoginSuccess = {
                val currentUser = FirebaseAuth.getInstance().currentUser
                if (AppState.isDeveloperEmail(currentUser?.email)) {
                    // Turned on before navigating, matching the splash path, so the dashboard
                    // composes with developer mode set.
                    AppState.setDeveloperMode(true)
                    navController.navigate("developer_dashboard") {
                        // Unlike splash, login clears the whole stack, since welcome, and possibly
                        // register, sit below it.
                        popUpTo(0) { inclusive = true }
                    }
                } else {
                    // Load the user profile, then go to home
                    val uid = currentUser?.uid ?: ""
                    // Home is opened from loadProfile's callback, so it appears only after the
                    // load has reported back.
                    profileViewModel.loadProfile(uid) {
                        navController.navigate("home") {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                }
            },
            onRegisterClick = { navController.navigate("register") },
            onForgotPasswordClick = { navController.navigate("forgot_password") },
            viewModel = authViewModel,
            onDeveloperAccess = {
                navController.navigate("developer_login")
            }
        )
    }

    // Success moves straight into onboarding. Account details the form collected stay in
    // authViewModel for finalizeRegistration.
    composable("register") {
        RegisterScreen(
            onRegisterSuccess = {
                navController.navigate("onboarding_learning_type") {
                    // Register is removed, so Back from the learning type step returns to whatever
                    // opened register, not to the filled form.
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

    // Callbacks are passed by position. Both just pop, so finishing a reset and cancelling it both
    // return to the opener, usually login.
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
                    // If welcome is not on the stack, popUpTo finds no match and nothing is
                    // popped.
                    popUpTo("welcome") { inclusive = true }
                }
            },
            { navController.popBackStack() },
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// ONBOARDING GRAPH
// ─────────────────────────────────────────────────────────────────────────────

private fun NavGraphBuilder.onboardingNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    authViewModel: AuthViewModel
) {
    // First onboarding step. It records the chosen track in pendingUser and branches to either the
    // grade picker or the university form.
    composable(route = "onboarding_learning_type") {
        // Each callback is remembered with its dependencies as keys, so the screen receives the
        // same lambda instances across recompositions.
        val onHighSchool: () -> Unit = remember(authViewModel, navController) {
            {
                // pendingUser falls back to a draft of the signed-in account, so the choice is kept.
                authViewModel.pendingUser = authViewModel.pendingUser?.copy(learningType = "High School")
                navController.navigate("onboarding_grade")
            }
        }
        val onUniversity: () -> Unit = remember(authViewModel, navController) {
            {
                authViewModel.pendingUser = authViewModel.pendingUser?.copy(learningType = "University")
                // University learners skip grade and subject selection and finish in the varsity
                // step.
                navController.navigate("onboarding_varsity")
            }
        }
        // Back drops the onboarding choices made so far before leaving the flow.
        val onBack: () -> Unit = remember(authViewModel, navController) {
            {
                authViewModel.pendingUser = null
                navController.popBackStack()
            }
        }
        LearningTypeScreen(
            onHighSchoolClick = onHighSchool,
            onUniversityClick = onUniversity,
            onBack            = onBack,
        )
    }

    composable(route = "onboarding_grade") {
        // Remembered against authViewModel and navController, so a new lambda is built only if one
        // of them changes.
        val onGradeSelected = remember(authViewModel, navController) {
            { grade: String ->
                authViewModel.pendingUser = authViewModel.pendingUser?.copy(grade = grade)
                // The grade is kept both in pendingUser and in the route. Example: grade "11"
                // gives onboarding_subjects/11, which the next route reads back as its grade
                // argument.
                navController.navigate("onboarding_subjects/$grade")
            }
        }
        val onNavigateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        GradeSelectionScreen(
            onGradeSelected = onGradeSelected,
            onNavigateBack  = onNavigateBack
        )
    }

    // The grade argument falls back to "" when it is absent from the entry's arguments.
    composable(route = "onboarding_subjects/{grade}") { backStackEntry ->
        val grade = backStackEntry.arguments?.getString("grade") ?: ""
        // Read on each composition of this entry and handed to the screen, which shows progress
        // and errors coming from finalizeRegistration.
        val isLoading = authViewModel.isLoading
        val errorMessage = authViewModel.errorMessage
        // The languages are put ahead of the chosen subjects. Example: hl "English", fal
        // "Afrikaans" and ["Maths"] give ["English", "Afrikaans", "Maths"].
        val onSubjectsSubmit = remember(authViewModel, profileViewModel, navController) {
            { finalSubjects: List<String>, hl: String, fal: String ->
            authViewModel.pendingUser = authViewModel.pendingUser?.copy(
                homeLanguage = hl, firstAdditionalLanguage = fal, subjects = listOf(hl, fal) + finalSubjects
            )
            // Once registered, load the profile and replace the whole back stack with home.
            authViewModel.finalizeRegistration {
                // If no account is signed in once registration finishes, the callback returns
                // early and nothing navigates.
                val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@finalizeRegistration
                // The profile is loaded from the newly written account before home opens, the same
                // order as login.
                profileViewModel.loadProfile(uid) {
                    navController.navigate("home") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        }
        }
        val onNavigateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        // The grade is passed so the screen can offer subjects for it, and the route's loading and
        // error values come from the shared authViewModel.
        SubjectSelectionScreen(
            grade = grade,
            isLoading = isLoading,
            externalError = errorMessage,
            onContinue = onSubjectsSubmit,
            onBack = onNavigateBack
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

/**
 * Same shape as the subject step: fill pendingUser, call finalizeRegistration, then load the
 * profile and replace the whole stack with home.
 */
@Composable
fun onboardingVarsityScreen(
    navController:    NavHostController,
    profileViewModel: ProfileViewModel,
    authViewModel:    AuthViewModel
) {
        // Taken from the shared authViewModel, so progress and errors from finalizeRegistration
        // reach this form.
        val isLoading  = authViewModel.isLoading
        val errorMsg   = authViewModel.errorMessage

        // The single module list from the form is written to modules, enrolledCourses and
        // completedCourses alike. A null pendingUser stays null, because the copy is skipped.
        UniversityOnboardingScreen(
            isLoading = isLoading,
            externalError = errorMsg,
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
                    modules       = universityData.modules,
                    enrolledCourses = universityData.modules,
                    completedCourses = universityData.modules
                )
                authViewModel.finalizeRegistration {
                    // Returns without navigating when no account is signed in after registration.
                    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@finalizeRegistration
                    profileViewModel.loadProfile(uid) {
                        // popUpTo(0) removes the onboarding and welcome entries, so Back from home
                        // leaves the app.
                        navController.navigate("home") { popUpTo(0) { inclusive = true } }
                    }
                }
            },
            onBack = { navController.popBackStack() }
        )
}

// ─────────────────────────────────────────────────────────────────────────────
// MAIN GRAPH
// ─────────────────────────────────────────────────────────────────────────────

private fun NavGraphBuilder.mainNavGraph(
    navController:    NavHostController,
    profileViewModel: ProfileViewModel,
    aiViewModel:      AiViewModel
) {
    // Home is the hub. Each non-empty callback pushes a route without popping home, so Back from
    // any of them returns here. Example for the ATP callback: subject "Life Sciences" with grade
    // "" gives atp_viewer/Life%20Sciences/University.
    composable("home") {
        // The Sadie and Cambridge browsers exist nowhere in this app, so their entries lead nowhere.
        HomeScreen(
            onGoToSubjects         = { navController.navigate("subjects") },
            onGoToStudyHub         = { navController.navigate("study") },
            onGoToAsk              = { navController.navigate("ask_ai") },
            onGoToProfile          = { navController.navigate("profile") },
            onGoToAnnouncements    = { navController.navigate("announcements") },
            onGoToHomeworkSolver   = { navController.navigate("homework_solver") },
            onGoToPracticeExam     = { navController.navigate("practice_exam") },
            onGoToPdfSummarizer    = { navController.navigate("pdf_summarizer") },
            onGoToAtpViewer        = { subject ->
                val grade = profileViewModel.currentUser?.grade ?: ""
                // A university learner's modules are free text and they have no grade: an empty
                // segment would match no route, so their level is named instead.
                navController.navigate("atp_viewer/${Uri.encode(subject)}/${Uri.encode(grade.ifEmpty { "University" })}")
            },
            onGoToSadiePublic      = {},
            onGoToSadieAsk         = {},
            onGoToCambridgePublic  = {},
            onGoToCambridgeAsk     = {},
            onGoToFormulaVault     = { navController.navigate("formula_vault") },
            onGoToOfflineContents  = { navController.navigate("offline_contents") },
            onGoToProofreadLens    = { navController.navigate("proofread_lens") },
            onGoToVarsityPaperAnalyzer = { navController.navigate(Routes.VARSITY_PAPER_UPLOADS) },
            onGoToVarsitySlidesInterpreter = { navController.navigate(Routes.VARSITY_SLIDES_INTERPRETER) },
            profileViewModel = profileViewModel
        )
    }

    // Serves the tutor screen, which receives only a callback for returning home.
    composable("subjects") {
        // Passes this route's AnimatedContentScope and entry on to the destination function.
        tutorDestination(navController, this, it)
    }

    // mode is optional and nullable. A plain "ask_ai" matches with mode null, and offline records
    // open "ask_ai?mode=continue".
    composable(
        route = "ask_ai?mode={mode}",
        arguments = listOf(navArgument("mode") { optionalStringArgument(this) })
    ) { backStack ->
        askAiDestination(navController, profileViewModel, aiViewModel, this, backStack)
    }

    // The same job as ask_ai, without a mode.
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
        // Uses the same destination and the same aiViewModel as ask_ai, so both routes show one
        // shared conversation state.
        askAiDestination(navController, profileViewModel, aiViewModel, this, it)
    }

    // The homework and proofread screens receive the controller itself, so they can navigate on
    // their own as well as pop back.
    composable("homework_solver") {
        homeworkSolverDestination(navController, profileViewModel, this, it)
    }

    composable("proofread_lens") {
        proofreadLensDestination(navController, profileViewModel, this, it)
    }

    // Practice exams and the summarizer receive only a Back callback and the profile, not the
    // controller.
    composable("practice_exam") {
        practiceExamDestination(navController, profileViewModel, this, it)
    }

    composable("pdf_summarizer") {
        documentSummarizerDestination(navController, profileViewModel, this, it)
    }

}

// ─────────────────────────────────────────────────────────────────────────────
// STUDY NAV GRAPH
// Routes: study, study_planner, flashcards, notes, quiz,
//         previous_papers, paper_options/*, master_explain_qm, notebook
// ─────────────────────────────────────────────────────────────────────────────

private fun NavGraphBuilder.studyNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel
) {
    // Slides vertically by half the height. On forward exit it moves up, and on Back it comes back
    // down from above, mirroring the push.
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
        studyDestination(navController, profileViewModel, this, it)
    }
    // The route strings here are literals, while StudyScreen builds them from Routes constants, so
    // the two base names must stay equal.
    composable(
        "study_planner?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject", ::studyPlannerSubjectArgument),
            navArgument("chapter", ::studyPlannerChapterArgument)
        )
    ) {
        // Each per-chapter destination reads its subject and chapter straight from the entry's
        // decoded arguments.
        studyPlannerDestination(navController, profileViewModel, this, it)
    }
    composable(
        "flashcards?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject", ::flashcardsSubjectArgument),
            navArgument("chapter", ::flashcardsChapterArgument)
        )
    ) {
        flashcardsDestination(navController, profileViewModel, this, it)
    }
    composable(
        "notes?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject", ::notesSubjectArgument),
            navArgument("chapter", ::notesChapterArgument)
        )
    ) {
        notesDestination(navController, profileViewModel, this, it)
    }
    composable(
        "quiz?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject", ::quizSubjectArgument),
            navArgument("chapter", ::quizChapterArgument)
        )
    ) {
        quizDestination(navController, profileViewModel, this, it)
    }
    // previousPapersDestination opens paper_options by filling subject, year and term into its
    // path.
    composable("previous_papers") {
        previousPapersDestination(navController, profileViewModel, this, it)
    }
    // Registered without an arguments list, so the three path segments arrive as strings.
    composable("paper_options/{subject}/{year}/{term}") {
        paperOptionsDestination(navController, profileViewModel, this, it)
    }
    // Both URLs arrive as query values, and navigation decodes them before they reach the screen.
    composable(
        "master_explain_qm?pUrl={pUrl}&mUrl={mUrl}",
        arguments = listOf(
            navArgument("pUrl", ::masterExplainPUrlArgument),
            navArgument("mUrl", ::masterExplainMUrlArgument)
        )
    ) {
        masterExplainQmDestination(navController, profileViewModel, this, it)
    }
    // Slides horizontally by a quarter of the width, leftward on forward navigation and rightward
    // on Back.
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
        notebookDestination(navController, profileViewModel, this, it)
    }
}

/**
 * Builds the four per-chapter routes from Routes constants. Example: subject "Maths" and chapter
 * "Ch 1 & 2" give flashcards?subject=Maths&chapter=Ch%201%20%26%202.
 */
@Composable
fun studyDestination(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
        // Subject and chapter travel as query parameters matching the patterns registered below.
        // Both are encoded, as a free-text chapter may hold '&' or '?'; navigation decodes them.
        StudyScreen(
            onFlashcards = { subject, chapter -> navController.navigate("${Routes.Flashcards}?subject=${Uri.encode(subject)}&chapter=${Uri.encode(chapter)}") },
            onNotes = { subject, chapter -> navController.navigate("${Routes.Notes}?subject=${Uri.encode(subject)}&chapter=${Uri.encode(chapter)}") },
            onQuiz = { subject, chapter -> navController.navigate("${Routes.Quiz}?subject=${Uri.encode(subject)}&chapter=${Uri.encode(chapter)}") },
            onPreviousPapers = { navController.navigate(Routes.PreviousPapers) },
            onPlanner = { subject, chapter -> navController.navigate("${Routes.StudyPlanner}?subject=${Uri.encode(subject)}&chapter=${Uri.encode(chapter)}") },
            onNotebook = { navController.navigate(Routes.Notebook) },
            onBack = { navController.popBackStack() },
            profileViewModel = profileViewModel,
        )
}

/**
 * A missing argument falls back to "", the same value as the registered default.
 */
@Composable
fun studyPlannerDestination(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
        val subject = backStackEntry.arguments?.getString("subject") ?: ""
        val chapter = backStackEntry.arguments?.getString("chapter") ?: ""
        StudyPlannerScreen(
            subject = subject,
            chapter = chapter,
            profileViewModel = profileViewModel,
            onBack = { navController.popBackStack() }
        )
}

/**
 * Same argument reading as the planner. The screen gets the decoded subject and chapter.
 */
@Composable
fun flashcardsDestination(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
        val subject = backStackEntry.arguments?.getString("subject") ?: ""
        val chapter = backStackEntry.arguments?.getString("chapter") ?: ""
        FlashcardsScreen(
            subject = subject,
            chapter = chapter,
            onBack = { navController.popBackStack() },
            profileViewModel = profileViewModel
        )
}

/**
 * Reads subject and chapter exactly as the flashcards route does.
 */
@Composable
fun notesDestination(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
        val subject = backStackEntry.arguments?.getString("subject") ?: ""
        val chapter = backStackEntry.arguments?.getString("chapter") ?: ""
        NotesScreen(
            subject = subject,
            chapter = chapter,
            onBack = { navController.popBackStack() },
            profileViewModel = profileViewModel
        )
}

/**
 * Reads subject and chapter exactly as the flashcards route does.
 */
@Composable
fun quizDestination(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
        val subject = backStackEntry.arguments?.getString("subject") ?: ""
        val chapter = backStackEntry.arguments?.getString("chapter") ?: ""
        QuizScreen(
            subject = subject,
            chapter = chapter,
            onBack = { navController.popBackStack() },
            profileViewModel = profileViewModel
        )
}

/**
 * Subject, year and term are interpolated as given, each forming one path segment of
 * paper_options.
 */
@Composable
fun previousPapersDestination(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
        PreviousPapersScreen(
            onOpenOptions = { subject, year, term ->
                navController.navigate("paper_options/$subject/$year/$term")
            },
            onBack = { navController.popBackStack() },
            profileViewModel = profileViewModel
        )
}

@Composable
fun paperOptionsDestination(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
        // These are decoded path segments, so the subject is placed back into the viewer routes as
        // plain text.
        val subject = backStackEntry.arguments?.getString("subject") ?: ""
        val year    = backStackEntry.arguments?.getString("year") ?: ""
        val term    = backStackEntry.arguments?.getString("term") ?: ""

        // Paper and memo share the ATP viewer. "Paper" or "Memo" fills its grade segment, e.g.
        // atp_viewer/Maths/Memo?pdfUrl=…, and the link itself travels in the optional pdfUrl
        // query.
        PaperOptionsScreen(
            subject                      = subject,
            year                         = year,
            term                         = term,
            onViewPaper                  = { url ->
                navController.navigate("atp_viewer/$subject/Paper?pdfUrl=${URLEncoder.encode(url, "UTF-8")}")
            },
            onViewMemo                   = { url ->
                navController.navigate("atp_viewer/$subject/Memo?pdfUrl=${URLEncoder.encode(url, "UTF-8")}")
            },
            onMasterExplain              = { pUrl, mUrl ->
                navController.navigate("master_explain_qm?pUrl=${URLEncoder.encode(pUrl, "UTF-8")}&mUrl=${URLEncoder.encode(mUrl, "UTF-8")}")
            },
            onBack                       = { navController.popBackStack() },
            profileViewModel             = profileViewModel
        )
}

@Composable
fun masterExplainQmDestination(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
        // Falls back to "" if a URL is absent, so the screen always receives a non-null string.
        val pUrl = backStackEntry.arguments?.getString("pUrl") ?: ""
        val mUrl = backStackEntry.arguments?.getString("mUrl") ?: ""

        MasterExplainScreen(
            paperUrl          = pUrl,
            memoUrl           = mUrl,
            onBack            = { navController.popBackStack() },
            profileViewModel  = profileViewModel
        )
}

@Composable
fun notebookDestination(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
        // The notebook takes only Back and the profile, with no route arguments.
        NotebookScreen(
            onBack = { navController.popBackStack() },
            profileViewModel = profileViewModel
        )
}

// The study routes' subject and chapter default to "", so navigating to the bare route also
// matches its pattern with an empty subject and chapter.
fun studyPlannerSubjectArgument(argument: NavArgumentBuilder) = emptyStringArgument(argument)
fun studyPlannerChapterArgument(argument: NavArgumentBuilder) = emptyStringArgument(argument)
fun flashcardsSubjectArgument(argument: NavArgumentBuilder) = emptyStringArgument(argument)
fun flashcardsChapterArgument(argument: NavArgumentBuilder) = emptyStringArgument(argument)
fun notesSubjectArgument(argument: NavArgumentBuilder) = emptyStringArgument(argument)
fun notesChapterArgument(argument: NavArgumentBuilder) = emptyStringArgument(argument)
fun quizSubjectArgument(argument: NavArgumentBuilder) = emptyStringArgument(argument)
fun quizChapterArgument(argument: NavArgumentBuilder) = emptyStringArgument(argument)

/**
 * Sets the type to string and the default to "", leaving nullable off, so a missing value reads as
 * "" and never as null.
 */
private fun emptyStringArgument(argument: NavArgumentBuilder) {
    argument.type = NavType.StringType
    argument.defaultValue = ""
}

// PaperOptionsScreen always passes both URLs.
fun masterExplainPUrlArgument(argument: NavArgumentBuilder) {
    // Only the type is set: no default, and not nullable.
    argument.type = NavType.StringType
}

fun masterExplainMUrlArgument(argument: NavArgumentBuilder) {
    argument.type = NavType.StringType
}

// ─────────────────────────────────────────────────────────────────────────────
// MAIN NAV GRAPH
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun tutorDestination(
    controller: NavHostController,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // popUpTo("home") with inclusive removes the home entry below and everything above it before a
    // fresh home is pushed, so the stack ends with a single home.
    TutorScreen(onNavigateHome = {
        controller.navigate("home") { popUpTo("home") { inclusive = true } }
    })
}

@Composable
fun askAiDestination(
    controller: NavHostController,
    profileViewModel: ProfileViewModel,
    aiViewModel: AiViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Null when the route has no mode argument, as with chat, or when ask_ai was opened without
    // one.
    val mode = backStackEntry.arguments?.getString("mode")
    AskAiScreen(
        navController              = controller,
        mode                       = mode,
        onBack                     = { controller.popBackStack() },
        profileViewModel = profileViewModel,
        aiViewModel                = aiViewModel
    )
}

@Composable
fun homeworkSolverDestination(
    controller: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    HomeworkSolverScreen(
        navController   = controller,
        onBack          = { controller.popBackStack() },
        profileViewModel = profileViewModel
    )
}

@Composable
fun proofreadLensDestination(
    controller: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    ProofreadLensScreen(
        navController = controller,
        onBack = { controller.popBackStack() },
        profileViewModel = profileViewModel
    )
}

@Composable
fun practiceExamDestination(
    controller: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    PracticeExamGeneratorScreen(
        onBack = { controller.popBackStack() },
        profileViewModel = profileViewModel
    )
}

@Composable
fun documentSummarizerDestination(
    controller: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    DocumentSummarizerScreen(
        onBack = { controller.popBackStack() },
        profileViewModel = profileViewModel
    )
}

/**
 * Marks the argument nullable with a null default, so the ask_ai pattern matches with or without
 * ?mode=.
 */
fun optionalStringArgument(argument: NavArgumentBuilder) {
    argument.type = NavType.StringType
    argument.nullable = true
    argument.defaultValue = null
}

// ── Profile nav graph ─────────────────────────────────────────────────────────

private fun NavGraphBuilder.profileNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel
) {
    // Uses the same half-height vertical slide as the study tab.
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
    ) { entry ->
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
                        // Clears every entry, so Back from welcome leaves the app instead of
                        // reopening the profile.
                        popUpTo(0) { inclusive = true }
                    }
                },
                profileViewModel = profileViewModel
            )
        }
        composable("settings") { entry ->
            settingsDestination(navController, this, entry, profileViewModel)
        }
        // The view_profile route opens the profile editor through editProfileDestination.
        composable("view_profile") { entry ->
            editProfileDestination(navController, this, entry, profileViewModel)
        }
        composable("premium") { entry ->
            premiumDestination(navController, this, entry)
        }
        composable("edit_subjects") { entry ->
            editSubjectsDestination(navController, this, entry, profileViewModel)
        }
    }

/**
 * Logout resets only the profile view model before going to welcome. Delete goes to welcome with
 * the stack cleared and no resets here.
 */
@Composable
internal fun settingsDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry, profileViewModel: ProfileViewModel) {
    SettingsScreen(
        onBack = { controller.popBackStack() },
        onLogout = {
            profileViewModel.reset()
            controller.navigate("welcome") {
                popUpTo(0) { inclusive = true }
            }
        },
        onDelete = { controller.navigate("welcome") { popUpTo(0) { inclusive = true } } }
    )
}

@Composable
internal fun editProfileDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry, profileViewModel: ProfileViewModel) {
    // The editor and the subjects editor both work on the shared profileViewModel, so their
    // changes are visible on returning.
    EditProfileScreen(
        onBack = { controller.popBackStack() },
        viewModel = profileViewModel
    )
}

@Composable
internal fun premiumDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    PremiumScreen(onBack = { controller.popBackStack() })
}

@Composable
internal fun editSubjectsDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry, profileViewModel: ProfileViewModel) {
    EditSubjectsScreen(
        onBack = { controller.popBackStack() },
        viewModel = profileViewModel
    )
}

/**
 * Registers the developer dashboard, the admin tools it opens, the learner announcements route and
 * user details. The dashboard's callbacks use string literals equal to the NavDestination routes
 * registered below.
 */
private fun NavGraphBuilder.adminNavGraph(navController: NavHostController, profileViewModel: ProfileViewModel) {
    
    // Developer
    composable("developer_dashboard") {
        // Dashboard logout resets the profile and AppState, which includes developer mode, then
        // empties the stack before showing welcome.
        DeveloperDashboardScreen(
            onLogout = { 
                profileViewModel.reset()
                AppState.reset()
                navController.navigate("welcome") { popUpTo(0) { inclusive = true } } 
            },
            onUploadATP    = { navController.navigate("upload_atp") },
            onUploadPapers = { navController.navigate("upload_paper") },
            onUploadFormula = { navController.navigate("upload_formula") },
            onOpenUsageReport = { navController.navigate("admin") },
            onPublishAnnouncement = { navController.navigate("announcements_admin") },
            onMonitorUsers = { navController.navigate("monitor_users") }
        )
    }
    
    // The learner announcements screen lives in this graph as well. Home reaches it through the
    // literal "announcements".
    composable(
        NavDestination.UserAnnouncements.route
    ) {
        userAnnouncementsDestination(navController, scope = this, it, profileViewModel)
    }

    composable(
        NavDestination.Announcements.route
    ) {
        announcementsDestination(navController, scope = this, it)
    }
    composable(
        NavDestination.UploadAtp.route
    ) {
        uploadAtpDestination(navController, scope = this, it)
    }
    composable(
        NavDestination.UploadPaper.route
    ) {
        uploadPaperDestination(navController, scope = this, it)
    }
    composable(
        NavDestination.UploadFormula.route
    ) {
        uploadFormulaDestination(navController, scope = this, it)
    }
    composable(
        NavDestination.AppUsageReport.route
    ) {
        appUsageReportDestination(navController, scope = this, it)
    }
    composable(
        NavDestination.UserMonitoring.route
    ) {
        userMonitoringDestination(navController, scope = this, it)
    }
    
    // Both segments arrive as decoded strings. The monitor screen encodes the name, so "Ann Lee"
    // travels as Ann%20Lee and is read back as "Ann Lee".
    composable(
        "user_details/{uid}/{name}",
        arguments = listOf(
            navArgument("uid") { type = NavType.StringType },
            navArgument("name") { type = NavType.StringType }
        )
    ) {
        userDetailsDestination(navController, scope = this, it)
    }
}

@Composable
internal fun userAnnouncementsDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry, profileViewModel: ProfileViewModel) {
        // Receives the profile, so the screen can see which learner is reading.
        UserAnnouncementsScreen(onBackClick = { controller.popBackStack() }, profileViewModel = profileViewModel)
}

@Composable
internal fun announcementsDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AnnouncementsScreen(onBackClick = { controller.popBackStack() })
}

@Composable
internal fun uploadAtpDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        UploadAtpScreen(onBack = { controller.popBackStack() })
}

@Composable
internal fun uploadPaperDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        UploadPaperScreen(onBack = { controller.popBackStack() })
}

@Composable
internal fun uploadFormulaDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        UploadFormulaScreen(onBackClick = { controller.popBackStack() })
}

@Composable
internal fun appUsageReportDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AppUsageReportScreen(onBackClick = { controller.popBackStack() })
}

@Composable
internal fun userMonitoringDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Example: uid "u1" and name "Ann Lee" give user_details/u1/Ann%20Lee.
        UserMonitoringScreen(
            onUserClick = { uid, name -> controller.navigate("user_details/$uid/${Uri.encode(name)}") },
            onBackClick = { controller.popBackStack() }
        )
}

@Composable
internal fun userDetailsDestination(controller: NavHostController, scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both fall back to "" when missing from the entry.
        val uid = backStackEntry.arguments?.getString("uid") ?: ""
        val name = backStackEntry.arguments?.getString("name") ?: ""
        // The record route carries this user's uid, so the record opens under the monitored user
        // rather than the signed-in developer.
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

/**
 * Registers the miscellaneous destinations.
 *
 * Covers: formula_vault, offline_contents, offline_record_view/{serviceType}/{recordId}, offline_record_details/{serviceType}/{recordId}/{userId}
 */
private fun NavGraphBuilder.miscNavGraph(navController: NavHostController, profileViewModel: ProfileViewModel, aiViewModel: AiViewModel) {
    // Opens the ATP viewer with the category as its subject and "Formula" as its grade.
    composable("formula_vault") {
        // The PDF link is URL-encoded so that any '?', '&' or '/' inside it stays within the
        // pdfUrl query value and does not split the route; the category too, as a path segment.
        FormulaVaultCenter(onBack = { navController.popBackStack() }, onViewPdf = { category, url ->
            // The category is passed as subject and "Formula" as grade
            navController.navigate("atp_viewer/${Uri.encode(category)}/Formula?pdfUrl=${URLEncoder.encode(url, "UTF-8")}")
        })
    }

    // Records opened here are read on the next route under the signed-in learner's own uid, taken
    // from the profile.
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
        val recordId = backStackEntry.arguments?.getString("recordId") ?: ""
        // When no profile is loaded, a default-constructed User is used, so the screen still
        // composes.
        val currentUser = profileViewModel.currentUser ?: User()
        
        // Continuing a chat loads the record into the shared aiViewModel before navigating, so
        // ask_ai in continue mode opens with that history already present.
        OfflineRecordViewScreen(
            userId = currentUser.uid,
            serviceType = serviceType,
            recordId = recordId,
            onBack = { navController.popBackStack() },
            onContinueChat = { response ->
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
        // The record is read under the route's userId, but the chat history is loaded with the
        // signed-in profile. A developer continuing a learner's record does so under the
        // developer's own profile.
        val currentUser = profileViewModel.currentUser ?: User()
        OfflineRecordViewScreen(
            userId = userId,
            serviceType = serviceType,
            recordId = recordId,
            onBack = { navController.popBackStack() },
            onContinueChat = { response ->
                aiViewModel.loadHistory(response, currentUser, recordId)
                navController.navigate("ask_ai?mode=continue")
            }
        )
    }
}

/**
 * Covers: atp_viewer/{subject}/{grade}?pdfUrl={pdfUrl}, varsity_paper_analyzer,
 * varsity_paper_result/{moduleName}, varsity_slides_interpreter, varsity_slides_result/{moduleName},
 * master_lens?caller={caller}
 */
private fun NavGraphBuilder.universityNavGraph(
    controller: NavHostController,
    profileViewModel: ProfileViewModel,
    aiViewModel: AiViewModel
) {
    // subject and grade are required path segments, while pdfUrl is optional and null when absent.
    // Home's atp_viewer/Maths/10 gives a null pdfUrl; paper options and the formula vault pass
    // one.
    composable(
        route = "atp_viewer/{subject}/{grade}?pdfUrl={pdfUrl}",
        arguments = listOf(
            navArgument("subject") { type = NavType.StringType },
            navArgument("grade") { type = NavType.StringType },
            navArgument("pdfUrl") { type = NavType.StringType; nullable = true; defaultValue = null }
        )
    ) {
        // Back is remembered against the controller, so the screen keeps one callback instance
        // across recompositions.
        AtpViewerScreen(
            subject = it.arguments?.getString("subject") ?: "",
            grade = it.arguments?.getString("grade") ?: "",
            onBack = remember(controller) { { controller.popBackStack() } },
            pdfUrl = it.arguments?.getString("pdfUrl")
        )
    }

    // The module name is free text, so it is encoded into its path segment; navigation decodes it.
    composable(
        route = Routes.VARSITY_PAPER_UPLOADS
    ) {
        // The extracted text, bitmap, paper type and PDF Uri go through the upload entry's
        // savedStateHandle. Only the module name travels in the route.
        UniversityPaperUploadsScreen(
            onAnalyzeClick = remember(controller) {
                { mod, pType, bmp, pdfUri, extractedText ->
                    // The result screen reads these back from the previous entry's saved state
                    controller.currentBackStackEntry?.savedStateHandle?.set("extractedText", extractedText)
                    controller.currentBackStackEntry?.savedStateHandle?.set("bitmap", bmp)
                    controller.currentBackStackEntry?.savedStateHandle?.set("paperType", pType)
                    controller.currentBackStackEntry?.savedStateHandle?.set("pdfUri", pdfUri)
                    // These values must be written before navigate(). Afterwards,
                    // currentBackStackEntry is the result screen, and the result screen reads from
                    // its previous entry.
                    controller.navigate("varsity_paper_result/${Uri.encode(mod)}")
                }
            },
            onBack = remember(controller) { { controller.popBackStack() } },
            viewModel = aiViewModel
        )
    }

    composable(
        route = "varsity_paper_result/{moduleName}"
    ) {
        // The decoded module name, e.g. Computer%20Science in the route gives "Computer Science".
        val mod = it.arguments?.getString("moduleName") ?: ""
        // The keys must match those written by the upload screen. The values are null if the
        // previous entry never set them.
        val extractedText = controller.previousBackStackEntry?.savedStateHandle?.get<String>("extractedText")
        // The bitmap is kept in the upload entry's SavedStateHandle, so it is available for as
        // long as that entry stays beneath the result screen.
        val bitmap = controller.previousBackStackEntry?.savedStateHandle?.get<Bitmap>("bitmap")
        // The paper type defaults to "" and is shown to the screen as the file name.
        val paperType = controller.previousBackStackEntry?.savedStateHandle?.get<String>("paperType") ?: ""
        val pdfUri = controller.previousBackStackEntry?.savedStateHandle?.get<Uri>("pdfUri")
        // The PDF Uri is passed as its string form, and is null when no PDF was chosen.
        PaperAnalysisResultScreen(
            moduleName = mod,
            fileName = paperType,
            image = bitmap,
            fileUri = pdfUri?.toString(),
            pdfText = extractedText,
            onBack = remember(controller) { { controller.popBackStack() } },
            aiViewModel = aiViewModel,
            profileViewModel = profileViewModel
        )
    }

    // Mirrors the paper upload flow, with the same four keys, written before navigating for the
    // same reason.
    composable(
        route = Routes.VARSITY_SLIDES_INTERPRETER
    ) {
        UniversitySlidesInterpreterScreen(
            onAnalyzeClick = remember(controller) {
                { mod, pType, bmp, pdfUri, extractedText ->
                    controller.currentBackStackEntry?.savedStateHandle?.set("extractedText", extractedText)
                    controller.currentBackStackEntry?.savedStateHandle?.set("bitmap", bmp)
                    controller.currentBackStackEntry?.savedStateHandle?.set("paperType", pType)
                    controller.currentBackStackEntry?.savedStateHandle?.set("pdfUri", pdfUri)
                    controller.navigate("varsity_slides_result/${Uri.encode(mod)}")
                }
            },
            onBack = remember(controller) { { controller.popBackStack() } },
            viewModel = aiViewModel
        )
    }

    composable(
        route = "varsity_slides_result/{moduleName}"
    ) {
        // The decoded module name, as in the paper result route.
        val mod = it.arguments?.getString("moduleName") ?: ""
        // The keys must match those set by the slides interpreter screen. The values are null if
        // they are absent.
        val extractedText = controller.previousBackStackEntry?.savedStateHandle?.get<String>("extractedText")
        val bitmap = controller.previousBackStackEntry?.savedStateHandle?.get<Bitmap>("bitmap")
        val paperType = controller.previousBackStackEntry?.savedStateHandle?.get<String>("paperType") ?: ""
        val pdfUri = controller.previousBackStackEntry?.savedStateHandle?.get<Uri>("pdfUri")
        SlidesInterpretationResultScreen(
            moduleName = mod,
            fileName = paperType,
            image = bitmap,
            fileUri = pdfUri?.toString(),
            pdfText = extractedText,
            onBack = remember(controller) { { controller.popBackStack() } },
            aiViewModel = aiViewModel,
            profileViewModel = profileViewModel
        )
    }

    // Results go back to the screen that opened the lens through the previous entry's saved state,
    // and the lens then pops itself.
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
                    SharedImageManager.bitmap = bitmap
                    // The bitmap itself goes through SharedImageManager, and only a true flag is
                    // written to the saved state. The opener has to read both.
                    controller.previousBackStackEntry?.savedStateHandle?.set("image_ready", true)
                    controller.popBackStack()
                }
            },
            onOpenGallery = remember(controller) {
                {
                    // Asks the opener to show its own picker, and the lens closes without a
                    // picture.
                    controller.previousBackStackEntry?.savedStateHandle?.set("trigger_picker", true)
                    controller.popBackStack()
                }
            },
            onClose = remember(controller) { { controller.popBackStack() } }
        )
    }
}
