/*
 * Offers a fixed list of five school grades and passes the label of the tapped one to
 * onGradeSelected. The rows are added by gradeItems inside the LazyColumn, and gradeCardContent
 * lays out one grade's icon and label.
 */
package com.obtera.master.screens.onboarding

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtera.master.ui.theme.MasterBlue

/**
 * The grades are passed on as written here, the form SubjectSelectionScreen compares against.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GradeSelectionScreen(onGradeSelected: (String) -> Unit, onNavigateBack: () -> Unit) {
    // The list order is the display order, Grade 8 first and Grade 12 last.
    val grades = listOf("Grade 8", "Grade 9", "Grade 10", "Grade 11", "Grade 12")
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Select Your Grade", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp)) {
            // Both the list and the callback go to gradeItems, which turns each grade string into
            // a row that reports that same string.
            gradeItems(grades = grades, onGradeSelected = onGradeSelected)
        }
    }
}

/**
 * Layout only, with a school icon beside the grade label and no click handling. The caller
 * supplies the clickable container.
 */
@Composable
internal fun gradeCardContent(grade: String) {
    Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.School, contentDescription = null, tint = MasterBlue)
        Spacer(Modifier.width(16.dp))
        // The grade string is shown unchanged, so the label on screen is the same value passed on.
        Text(grade, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}
