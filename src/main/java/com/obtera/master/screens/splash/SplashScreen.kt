/*
 * Shows a branded splash for 1.5 seconds, then reads the current user from FirebaseService.auth
 * and reports through onFinished whether one is signed in. If that user's email passes
 * AppState.isDeveloperEmail, it first turns on AppState developer mode and sets the developer name
 * fields. The layout is a full-screen blue gradient with a circular logo and two lines of text.
 */
package com.obtera.master.screens.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtera.master.R
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.util.AppState
import com.obtera.master.util.PreferenceManager
import kotlinx.coroutines.delay

/**
 * The callback gets true when any Firebase user is signed in, developer or not, and false when
 * none is.
 */
@Composable
fun SplashScreen(onFinished: (Boolean) -> Unit) {
    val auth = FirebaseService.auth
    val context = LocalContext.current
    // remember keeps one PreferenceManager across recompositions; nothing in this function reads
    // it.
    val preferenceManager = remember { PreferenceManager(context) }

    // Keyed on Unit, the block runs once when the splash enters composition; if the splash leaves
    // before the delay ends, the coroutine is cancelled and onFinished is never called.
    LaunchedEffect(Unit) {
        delay(1500)
        // The user is read only after the delay, so the result reflects auth state at that moment.
        val currentUser = auth.currentUser
        
        // Check for Developer
        if (currentUser != null && AppState.isDeveloperEmail(currentUser.email)) {
            // The shared AppState flags are set before onFinished, so whatever the callback starts
            // already sees developer mode; the return keeps the callback from firing a second time
            // below.
            AppState.developerMode = true
            AppState.DEV_NAME    = "Jordan"
            AppState.DEV_SURNAME = "Rivera"
            onFinished(true)
            return@LaunchedEffect
        }

        // Report whether a signed-in Firebase user exists.
        onFinished(currentUser != null)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0D47A1), Color(0xFF1976D2), Color(0xFF42A5F5), Color(0xFF00A6FF))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo container with shadow
            Surface(
                modifier = Modifier
                    .size(180.dp)
                    .shadow(
                        elevation = 25.dp,
                        shape = CircleShape,
                        ambientColor = Color.Black.copy(alpha = 0.5f),
                        spotColor = Color.Black
                    )
                    .clip(CircleShape),
                color = Color.White.copy(alpha = 0.1f)
            ) {
                // A null contentDescription means accessibility services skip the logo.
                Image(
                    painter = painterResource(R.drawable.app_logo),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(Modifier.height(40.dp))
            Text("MASTER", color = Color.White, fontSize = 42.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 6.sp)
            Spacer(Modifier.height(8.dp))
            Text("Your AI Study Assistant", color = Color.White.copy(alpha = 0.85f), fontSize = 18.sp, fontWeight = FontWeight.Medium)
        }
    }
}
