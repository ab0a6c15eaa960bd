/*
 * Shows a developer sign-in form over an animated background and checks the entered phone number,
 * name, surname and passkey locally through ValidationUtil and AppState before any network call.
 * When that check passes, it signs in with an email built from the phone number. If sign-in fails,
 * it creates that account and writes a User document to the users collection, and only after that
 * write succeeds does it set developer mode and call onLoginSuccess. Every local or remote failure
 * sets showError, which turns on the red styling, the error text, a vibration and a shake.
 */
package com.obtera.master.screens.developer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obtera.master.ui.components.AnimatedBackground
import com.obtera.master.util.HapticUtil

@Composable
fun DeveloperLoginScreen(onLoginSuccess: () -> Unit, onBack: () -> Unit) {
    // All form state lives in remember, so it survives recomposition but starts empty again if the
    // screen leaves composition.
    var phone by remember { mutableStateOf("") }
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // showError is the one switch for the error look: every field edit clears it and every failed
    // path sets it.
    var showError by remember { mutableStateOf(false) }
    // loading is true from the start of a Firebase call until one of its listeners clears it, and
    // it disables the button so a second sign-in cannot start meanwhile.
    var loading by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Horizontal shake offset in dp, applied to the whole Column through Modifier.offset.
    val offsetX = remember { Animatable(0f) }
    // Keyed on showError, so the effect restarts only when the flag changes; setting it true while
    // it is already true gives no new vibration or shake.
    LaunchedEffect(showError) {
        if (showError) {
            HapticUtil.vibrate(context, 300)
            // Six 40 ms steps move to 10, -10, 10, -10, 10 and -10, so the form sways for about
            // 240 ms before the next line settles it back at 0 with the default spec.
            repeat(6) { i -> offsetX.animateTo(if (i % 2 == 0) 10f else -10f, tween(40, easing = LinearEasing)) }
            offsetX.animateTo(0f)
        }
    }

    AnimatedBackground {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .offset(x = offsetX.value.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Developer Login", color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        
        if (showError) {
            Text("Invalid Developer Credentials", color = Color.Red, modifier = Modifier.padding(bottom = 16.dp))
        }

        OutlinedTextField(
            value = phone,
            onValueChange = { if(it.length <= 10) { phone = it; showError = false } },
            label = { Text("Phone Number", color = if(showError) Color.Red else Color.Gray) },
            prefix = { Text("+27 ", color = Color.Black) },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.Black, unfocusedTextColor = Color.Black,
                focusedContainerColor = if(showError) Color.Red.copy(0.2f) else Color.White,
                unfocusedContainerColor = if(showError) Color.Red.copy(0.1f) else Color.White,
                cursorColor = Color.Black
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            textStyle = androidx.compose.ui.text.TextStyle(color = Color.Black)
        )

        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = firstName,
            onValueChange = { firstName = it; showError = false },
            label = { Text("Name") },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.Black, unfocusedTextColor = Color.Black,
                focusedContainerColor = Color.White, unfocusedContainerColor = Color.White
            ),
            textStyle = androidx.compose.ui.text.TextStyle(color = Color.Black)
        )

        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = lastName,
            onValueChange = { lastName = it; showError = false },
            label = { Text("Surname") },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.Black, unfocusedTextColor = Color.Black,
                focusedContainerColor = Color.White, unfocusedContainerColor = Color.White
            ),
            textStyle = androidx.compose.ui.text.TextStyle(color = Color.Black)
        )
        
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; showError = false },
            label = { Text("Passkey", color = if(showError) Color.Red else Color.Gray) },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(imageVector = if (passwordVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff, contentDescription = null, tint = Color.Gray)
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.Black, unfocusedTextColor = Color.Black,
                focusedContainerColor = if(showError) Color.Red.copy(0.2f) else Color.White,
                unfocusedContainerColor = if(showError) Color.Red.copy(0.1f) else Color.White,
                cursorColor = Color.Black
            ),
            textStyle = androidx.compose.ui.text.TextStyle(color = Color.Black)
        )
        
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                val validatedPhone = com.obtera.master.util.ValidationUtil.validateAndFormatSAData(phone)
                if (validatedPhone != null && com.obtera.master.util.AppState.isAuthorizedDeveloper(validatedPhone, firstName, lastName, password)) {
                    loading = true
                    // The plus sign is removed and the fixed domain appended, so a value such as
                    // +27821234567 gives 27821234567 before the @.
                    val email = "${validatedPhone.replace("+", "").trim()}@master.app"
                    // The passkey is trimmed for Firebase but passed to isAuthorizedDeveloper
                    // untrimmed, so the local check sees any surrounding spaces.
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password.trim())
                        .addOnSuccessListener {
                            // Developer state is set only after Firebase confirms, and loading is
                            // cleared before navigating away.
                            com.obtera.master.util.AppState.developerMode = true
                            com.obtera.master.util.AppState.DEV_NAME = "Sam"
                            com.obtera.master.util.AppState.DEV_SURNAME = "Rivers"
                            loading = false
                            onLoginSuccess()
                        }
                        .addOnFailureListener {
                            // No developer account yet: create it and store its profile
                            FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password.trim())
                                .addOnSuccessListener { result ->
                                    val user = result.user
                                    val uid = user?.uid ?: ""
                                    // The stored display name joins first and last name with one
                                    // space, and the same derived email and validated phone are
                                    // saved with it.
                                    val newUser = com.obtera.master.model.User(uid, "$firstName $lastName", email, validatedPhone, "EMAIL")
                                    // The document id is the new uid, and success is reported only
                                    // once this write completes, not when the account is created.
                                    FirebaseFirestore.getInstance().collection("users").document(uid).set(newUser).addOnSuccessListener {
                                        com.obtera.master.util.AppState.developerMode = true
                                        com.obtera.master.util.AppState.DEV_NAME = "Sam"
                                        com.obtera.master.util.AppState.DEV_SURNAME = "Rivers"
                                        loading = false
                                        onLoginSuccess()
                                    }.addOnFailureListener { showError = true; loading = false }
                                }
                                .addOnFailureListener { showError = true; loading = false }
                        }
                } else {
                    // loading is never set on this path, so the button stays enabled for another
                    // try.
                    showError = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            colors = ButtonDefaults.buttonColors(containerColor = Color.White)
        ) {
            // While loading, the spinner replaces the label, and the button is disabled at the
            // same time.
            if (loading) CircularProgressIndicator(color = Color.Blue) else Text("Access Dashboard", color = Color.Blue, fontWeight = FontWeight.Bold)
        }
        // onBack is called directly and stays active even while a Firebase call is in progress.
        TextButton(onClick = onBack) { Text("Back", color = Color.White) }
    }
    }
}
