/*
 * Keeps one composable lambda that draws the back arrow, mirrored in right-to-left layouts, with
 * an accessibility label.
 */
package com.obtera.master.screens.atp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * As an object, every caller shares the one lambda instance.
 */
internal object ComposableSingletonsAtpViewerScreen {
    // Back-arrow icon
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
}
