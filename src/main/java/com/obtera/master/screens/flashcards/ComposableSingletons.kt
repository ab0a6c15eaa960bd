/*
 * Keeps each composable lambda as one shared value, grouped under FlashcardsScreenKt. The back
 * arrow icon takes no receiver. The "Previous" and "Next" labels run in RowScope, the receiver a
 * Material3 button content slot uses.
 */
package com.obtera.master.screens.flashcards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    internal object FlashcardsScreenKt {
        val backIcon: @Composable (() -> Unit) = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back"
            )
        }
        val previousText: @Composable RowScope.() -> Unit = {
            Text("Previous")
        }
        val nextText: @Composable RowScope.() -> Unit = {
            Text("Next")
        }
    }
}
