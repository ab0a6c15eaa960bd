/*
 * Keeps two shared composable lambdas, a title and a back arrow, each built once. Both fix their
 * color to white rather than taking it from the theme's color scheme.
 */
package com.obtera.master.screens.premium

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Compose singleton lambdas for PremiumScreen
internal object ComposableSingletonsPremiumScreenKt {
    /**
     * Only the headline size comes from the theme's typography. The explicit color and bold weight
     * override whatever the style sets.
     */
    val titleText: @Composable () -> Unit = {
        Text("PREMIUM", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
    }
    /**
     * Tint is set explicitly; without it the icon would use the current content color.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}
