/*
 * Shows a screen that fills all available space with 16 dp padding and holds a single heading.
 */
package com.obtera.master.screens.atp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AtpBrowserScreen() {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // The heading text is fixed and takes its look from the current Material theme's
        // headlineMedium style.
        Text(text = "ATP Browser", style = MaterialTheme.typography.headlineMedium)
    }
}
