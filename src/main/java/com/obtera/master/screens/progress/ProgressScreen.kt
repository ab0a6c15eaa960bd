/*
 * Shows a full-screen page with the word "Progress" centered; it takes no parameters and holds no
 * state.
 */
package com.obtera.master.screens.progress

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun ProgressScreen() {
    // Filling the whole area makes the text center on the screen rather than in a box the size of
    // the text.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Progress")
    }
}
