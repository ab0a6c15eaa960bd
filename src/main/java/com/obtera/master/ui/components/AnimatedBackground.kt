/*
 * Fills the available space with a two-color linear gradient whose colors drift endlessly, and
 * draws the caller's content on top, anchored at the top-left. One infinite transition drives both
 * color animations, and each new color value is read into the brush, so the background redraws as
 * the colors change.
 */
package com.obtera.master.ui.components

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

@Composable
fun AnimatedBackground(
    content: @Composable () -> Unit
) {
    // The transition is remembered across recompositions, so the animation keeps running instead
    // of restarting.
    val infinite = rememberInfiniteTransition(label = "background")

    val color1 by infinite.animateColor(
        initialValue = Color(0xFF0D47A1),
        targetValue = Color(0xFF4A148C),
        animationSpec = infiniteRepeatable(
            animation = tween(5000, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "color1"
    )

    // With Reverse, the first color repeats every 10000 ms and this one every 14000 ms, so the
    // pair returns to the same combination only after 70000 ms.
    val color2 by infinite.animateColor(
        initialValue = Color(0xFF1B5E20),
        targetValue = Color(0xFF1565C0),
        animationSpec = infiniteRepeatable(
            animation = tween(7000, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "color2"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(color1, color2)
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
