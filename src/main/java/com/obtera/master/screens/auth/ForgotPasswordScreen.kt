/*
 * Collects an email address and asks AuthViewModel to send a password-reset link, then shows a
 * toast and leaves through onSent. Only the typed email is held here. The error text and busy
 * state are read from the view model, so the screen recomposes as those change.
 */
package com.obtera.master.screens.auth

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obtera.master.ui.components.AnimatedBackground
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.viewmodel.AuthViewModel

@Composable
fun ForgotPasswordScreen(onBack: () -> Unit, onSent: () -> Unit, viewModel: AuthViewModel) {
    // The email is kept across recompositions but dropped when the screen leaves composition, so
    // coming back starts with an empty field.
    var email by remember { mutableStateOf("") }
    val context = LocalContext.current

    AnimatedBackground {
        Box(modifier = Modifier.fillMaxSize()) {
            // The back button sits in the Box outside the centred Column and calls onBack without
            // touching the view model.
            IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Reset Password", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color.White)
                Spacer(Modifier.height(8.dp))
                Text("We'll email you a link to choose a new password.", color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                // The view model's errorMessage shows whenever it is non-empty, and nothing on
                // this screen clears it.
                if (viewModel.errorMessage.isNotEmpty()) {
                    Text(viewModel.errorMessage, color = Color.Red, modifier = Modifier.padding(bottom = 12.dp))
                }
                // Text, container and cursor colors are fixed to black on white instead of coming
                // from the theme, so the field looks the same whatever the theme.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email Address", color = Color.Gray) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.Black),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.Black, unfocusedTextColor = Color.Black,
                        focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, cursorColor = Color.Black
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = {
                        viewModel.sendPasswordReset(email.trim()) {
                            // email is read when the callback runs, not when the button was
                            // pressed, and the field stays editable while loading, so the toast
                            // names whatever is typed by then.
                            Toast.makeText(context, "Reset link sent to ${email.trim()}", Toast.LENGTH_LONG).show()
                            onSent()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                    enabled = !viewModel.isLoading
                ) {
                    // While isLoading is set, the label becomes a small spinner and the button is
                    // disabled, so this screen cannot start a second request until the first one
                    // ends.
                    if (viewModel.isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MasterBlue, strokeWidth = 2.dp)
                    else Text("Send Reset Link", color = MasterBlue, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
