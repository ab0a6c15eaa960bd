/*
 * Shows a fixed list of school subject names as a scrolling column of tappable cards and passes
 * the tapped name to the caller. The screen keeps no state of its own, and what a tap leads to is
 * decided entirely by the onSubjectClick callback.
 */
package com.obtera.master.screens.subjects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The callback receives the subject's display text unchanged, so any receiver must match these
 * exact strings.
 */
@Composable
fun SubjectScreen(onSubjectClick: (String) -> Unit) {
    // List order is display order, and a duplicate name would show as a second card.
    val subjects = listOf(
        "Mathematics", "Mathematical Literacy", "Physical Sciences",
        "Life Sciences", "Agricultural Sciences", "Accounting", "Business Studies",
        "Economics", "Geography", "History", "Tourism", "Consumer Studies",
        "Hospitality Studies", "Engineering Graphics and Design", "Civil Technology",
        "Electrical Technology", "Mechanical Technology", "Computer Applications Technology",
        "Information Technology", "Life Orientation", "English Home Language",
        "English First Additional Language", "Afrikaans Home Language",
        "Afrikaans First Additional Language", "Xitsonga", "Tshivenda", "Sepedi",
        "Sesotho", "Setswana", "isiZulu", "isiXhosa", "isiNdebele", "Siswati",
        "South African Sign Language", "Visual Arts", "Dramatic Arts",
        "Dance Studies", "Music", "Design", "Religion Studies"
    )

    // Rows of the 40 names are composed as they scroll into view.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // Items carry no keys, so rows are tracked by position; on each card, clickable comes
        // after the vertical padding, so the 6dp gap between cards does not respond to taps.
        items(subjects) { subject ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .clickable { onSubjectClick(subject) }
            ) {
                // The 18dp padding sits inside the card's clickable area, enlarging the tap target
                // around the text.
                Text(
                    text = subject,
                    modifier = Modifier.padding(18.dp),
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
