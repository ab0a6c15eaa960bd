/*
 * Onboarding screen that lets the user pick a high school or university learning type. It does no
 * navigation itself: each tap only calls one of the caller's three callbacks. A Scaffold puts a
 * back arrow in the top bar. Its body is a centered column with a heading and two full-width
 * choice buttons.
 */
package com.obtera.master.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * TopAppBar is marked experimental in Material3, so the opt-in is needed for this function to
 * compile without an error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LearningTypeScreen(
    onHighSchoolClick: () -> Unit,
    onUniversityClick: () -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") } }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Choose Your Learning Type", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(40.dp))
            // The filled Button gives High School more emphasis than the outlined University
            // button. Both fill the width, so they line up at equal size.
            Button(onClick = onHighSchoolClick, Modifier.fillMaxWidth()) { Text("High School") }
            Spacer(Modifier.height(20.dp))
            OutlinedButton(onClick = onUniversityClick, Modifier.fillMaxWidth()) { Text("University") }
        }
    }
}
