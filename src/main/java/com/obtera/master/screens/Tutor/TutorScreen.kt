/*
 * Shows a placeholder panel saying the feature is not yet available, centered over a tinted
 * full-screen backdrop whose colors follow AppState.isDarkMode(), and hands control back to the
 * caller through onNavigateHome when the user taps OK.
 */
package com.obtera.master.screens.Tutor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtera.master.util.AppState

/**
 * The screen keeps no state of its own, and its only way out is the onNavigateHome callback, so
 * the caller decides what navigation happens.
 */
@Composable
fun TutorScreen(onNavigateHome: () -> Unit) {
    // The text color is always the opposite of the background, so the message stays readable in
    // either mode.
    val backgroundColor = if (AppState.isDarkMode()) Color.Black else Color.White
    val textColor = if (AppState.isDarkMode()) Color.White else Color.Black
    val dialogBackgroundColor = if (AppState.isDarkMode()) Color(0xFF333337) else Color(0xFFF0EBF5)
    // The button color is the same in both modes, which is why its label at the OK text is fixed
    // to white instead of using textColor.
    val buttonColor = Color(0xFF42A5F5)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor.copy(alpha = 0.8f)), // Semi-transparent overlay
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here: the outer 24dp padding comes before the background, so it
        // leaves a margin outside the rounded panel, while the 32dp padding after it spaces the
        // content inside the panel.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .background(dialogBackgroundColor, shape = RoundedCornerShape(16.dp))
                .padding(32.dp),
            verticalArrangement = Arrangement.Top, // Align children to the top of the Column (which is centered on screen)
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "feature not yet available, coming soon",
                color = textColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // Fixed gap separating the message from the prompt row below it.
            Spacer(modifier = Modifier.height(24.dp))

            // Arrange the prompt text and the "OK" button horizontally
            Row(
                horizontalArrangement = Arrangement.Start, // Align children to the start (left) of the Row
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "return to home screen",
                    color = textColor.copy(alpha = 0.7f), // Slightly faded text
                    fontSize = 14.sp
                )

                Spacer(modifier = Modifier.width(16.dp)) // Space between text and button

                // Tapping calls onNavigateHome directly and does nothing else.
                Button(
                    onClick = onNavigateHome,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = buttonColor
                    )
                ) {
                    // White stays legible on the fixed button color whether dark mode is on or
                    // off.
                    Text(
                        text = "OK",
                        color = Color.White
                    )
                }
            }
        }
    }
}
