/*
 * Shows the app's landing page: a logo, the name, a one-line pitch and two buttons whose actions
 * come only from the caller. It holds no state and reads nothing from a view model, so it draws
 * the same way every time.
 */
package com.obtera.master.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtera.master.R
import com.obtera.master.ui.components.AnimatedBackground
import com.obtera.master.ui.theme.MasterBlue

/**
 * Get Started leads to login; Learn More leads to sign-up, as the welcome route wires them.
 */
@Composable
fun WelcomeScreen(onGetStarted: () -> Unit, onLearnMore: () -> Unit) {
    // AnimatedBackground wraps the content. Text colors here are fixed, white or MasterBlue on the
    // white button, instead of coming from the theme.
    AnimatedBackground {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // contentDescription is null, so accessibility services skip the logo; the title below
            // names the app. The logo is cropped to a 140dp circle.
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = null,
                modifier = Modifier.size(140.dp).clip(CircleShape)
            )
            Spacer(Modifier.height(32.dp))
            // The 40sp size and wide letter spacing make the name the largest text on the screen.
            Text("MASTER", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 6.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                "Notes, quizzes, past papers and homework help from your AI tutor.",
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(48.dp))
            // The filled white button is the main action, and the outlined button below it is the
            // second one.
            Button(
                onClick = onGetStarted,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White)
            ) {
                Text("Get Started", color = MasterBlue, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            // Learn More keeps the default outline and sets only its text to white.
            OutlinedButton(onClick = onLearnMore, modifier = Modifier.fillMaxWidth()) {
                Text("Learn More", color = Color.White)
            }
        }
    }
}
