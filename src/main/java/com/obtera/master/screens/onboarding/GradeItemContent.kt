package com.obtera.master.screens.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Per-item content of the grade LazyColumn: one full-width clickable card per grade
 * that reports the tapped grade through [onGradeSelected].
 */
internal fun LazyListScope.gradeItems(
    grades: List<String>,
    onGradeSelected: (String) -> Unit,
) {
    // No key is given, so cards are tracked by position; duplicate grade strings are allowed, and
    // an empty list shows no cards.
    items(grades) { grade ->
        Card(
            onClick = { onGradeSelected(grade) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        ) {
            gradeCardContent(grade = grade)
        }
    }
}
