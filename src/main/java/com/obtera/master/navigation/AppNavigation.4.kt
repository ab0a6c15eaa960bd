package com.obtera.master.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import com.obtera.master.screens.Tutor.TutorScreen
import com.obtera.master.screens.ai.AskAiScreen
import com.obtera.master.screens.ai.DocumentSummarizerScreen
import com.obtera.master.screens.ai.HomeworkSolverScreen
import com.obtera.master.screens.ai.ProofreadLensScreen
import com.obtera.master.viewmodel.AiViewModel
import com.obtera.master.viewmodel.ProfileViewModel

// ─────────────────────────────────────────────────────────────────────────────
// STUDY NAV GRAPH
// Routes: study, study_planner, flashcards, notes, quiz, quiz_result,
//         previous_papers, paper_options/*, master_explain_qm, notebook
// ─────────────────────────────────────────────────────────────────────────────

private fun NavGraphBuilder.studyNavGraph(
    navController: NavHostController,
    profileViewModel: ProfileViewModel
) {
    // Each destination gets the animation scope and its own back stack entry, which it reads its
    // arguments from.
    composable("study") {
        studyDestination(navController, profileViewModel, this, it)
    }
    // Query-style arguments make subject and chapter optional in the route, but only when their
    // argument builders mark them nullable or give them a default.
    composable(
        "study_planner?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject", ::studyPlannerSubjectArgument),
            navArgument("chapter", ::studyPlannerChapterArgument)
        )
    ) {
        studyPlannerDestination(navController, profileViewModel, this, it)
    }
    composable(
        "flashcards?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject", ::flashcardsSubjectArgument),
            navArgument("chapter", ::flashcardsChapterArgument)
        )
    ) {
        flashcardsDestination(navController, this, it)
    }
    composable(
        "notes?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject", ::notesSubjectArgument),
            navArgument("chapter", ::notesChapterArgument)
        )
    ) {
        notesDestination(navController, this, it)
    }
    composable(
        "quiz?subject={subject}&chapter={chapter}",
        arguments = listOf(
            navArgument("subject", ::quizSubjectArgument),
            navArgument("chapter", ::quizChapterArgument)
        )
    ) {
        quizDestination(navController, this, it)
    }
    composable("quiz_result") {
        quizResultDestination(this, it)
    }
    composable("previous_papers") {
        previousPapersDestination(navController, profileViewModel, this, it)
    }
    // Path segments are required: a route missing any of subject, year or term matches no
    // destination. With no argument list declared, all three are read as strings.
    composable("paper_options/{subject}/{year}/{term}") {
        paperOptionsDestination(navController, profileViewModel, this, it)
    }
    // Both URLs travel as query values, so callers must URI-encode them; an unencoded '&' or '?'
    // inside a URL would split it into the wrong parameters.
    composable(
        "master_explain_qm?pUrl={pUrl}&mUrl={mUrl}",
        arguments = listOf(
            navArgument("pUrl", ::masterExplainPUrlArgument),
            navArgument("mUrl", ::masterExplainMUrlArgument)
        )
    ) {
        masterExplainQmDestination(navController, this, it)
    }
    composable("notebook") {
        notebookDestination(navController, profileViewModel, this, it)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// MAIN NAV GRAPH
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun tutorDestination(
    controller: NavHostController,
    transition: AnimatedContentScope,
    bs: NavBackStackEntry
) {
    // Pops back to the existing home entry, including it, before pushing a new one, so leaving the
    // tutor leaves one home entry on top instead of stacking a second.
    TutorScreen(onBack = {
        controller.navigate("home") { popUpTo("home") { inclusive = true } }
    })
}

@Composable
fun askAiDestination(
    controller: NavHostController,
    profileViewModel: ProfileViewModel,
    pvm: AiViewModel,
    transition: AnimatedContentScope,
    bs: NavBackStackEntry
) {
    // Null when the route carried no mode, or the entry has no arguments bundle; it is passed on
    // unchanged.
    val mode = bs.arguments?.getString("mode")
    AskAiScreen(
        navController              = controller,
        mode                       = mode,
        onBack                     = { controller.popBackStack() },
        profileViewModel = profileViewModel,
        aiViewModel                = pvm
    )
}

@Composable
fun homeworkSolverDestination(
    controller: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    bs: NavBackStackEntry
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
    bs: NavBackStackEntry
) {
    ProofreadLensScreen(
        navController = controller,
        onBack = { controller.popBackStack() },
        profileViewModel = profileViewModel
    )
}

@Composable
fun documentSummarizerDestination(
    controller: NavHostController,
    profileViewModel: ProfileViewModel,
    transition: AnimatedContentScope,
    bs: NavBackStackEntry
) {
    DocumentSummarizerScreen(
        onBack = { controller.popBackStack() },
        profileViewModel = profileViewModel
    )
}

/**
 * Declares a nullable string argument whose default is null, so a route can leave that query
 * parameter out and the destination reads null instead of failing to match.
 */
fun optionalStringArgument(argument: NavArgumentBuilder) {
    argument.type = NavType.StringType
    argument.nullable = true
    argument.defaultValue = null
}
