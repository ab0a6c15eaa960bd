/*
 * Holds one shared composable lambda that draws a back-arrow icon, so the same instance can be
 * passed wherever a back icon is needed.
 */
package com.obtera.master.screens.planner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Compose singleton lambdas for StudyPlannerScreen
internal object ComposableSingletonsStudyPlannerScreenKt {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts; the description gives accessibility
     * services a label.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
