package com.obtera.master.screens.ai

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun AiTutorScreen() {
    // Shows only its own name as bare text, with no wrapper, so the parent decides where it
    // appears.
    Text("AiTutorScreen")
}

@Composable
fun HomeworkSolverScreen() {
    Text("HomeworkSolverScreen")
}

@Composable
fun PdfSummarizerScreen() {
    Text("PdfSummarizerScreen")
}

@Composable
fun PracticeExamGeneratorScreen() {
    Text("PracticeExamGeneratorScreen")
}

@Composable
fun FlashcardGeneratorScreen() {
    Text("FlashcardGeneratorScreen")
}

@Composable
fun TeacherVideoScreen() {
    Text("TeacherVideoScreen")
}
