/*
 * Puts content in a full-width card with 8 dp elevation and gives that content a 20 dp padding
 * value.
 */
package com.obtera.master.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MasterCard(content: @Composable (PaddingValues) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        // The padding is passed in rather than applied, so the content decides where to use it.
        content(PaddingValues(20.dp))
    }
}
