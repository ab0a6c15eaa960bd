/*
 * Draws a login form for phone or email sign-in over an animated background, with a fingerprint
 * button and a near-invisible corner tap area that calls onDeveloperAccess. Typed values live in
 * local state until the Login button trims and validates them and hands them to
 * AuthViewModel.login, whose callback stores the credentials through PreferenceManager and then
 * navigates away. Failed validation sets isError, which drives a vibration and a horizontal shake
 * of the whole form. Loading state and error text are read from the view model, and the inputs and
 * some buttons are disabled while isLoading is true.
 */
package com.obtera.master.screens.auth

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.ui.components.AnimatedBackground
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.HapticUtil
import com.obtera.master.util.PreferenceManager
import com.obtera.master.util.ValidationUtil
import com.obtera.master.viewmodel.AuthViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onRegisterClick: () -> Unit,
    onForgotPasswordClick: () -> Unit,
    viewModel: AuthViewModel = viewModel(),
    onDeveloperAccess: () -> Unit = {}
) {
    // Holds the phone number or email, depending on loginType; it is cleared whenever a chip
    // switches the mode.
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // Only "PHONE" and "EMAIL" are set; any value other than "PHONE" is treated as email when
    // validating, and loginType == "EMAIL" becomes the boolean passed to login and saveLastLogin.
    var loginType by remember { mutableStateOf("PHONE") }

    // Hidden trigger logic
    var devTapCount by remember { mutableStateOf(0) }
    val coroutineScope = rememberCoroutineScope()

    // Set to true only by a failed Login validation; the effect below resets it once the shake
    // ends, so the red field colouring shows only while the form shakes.
    var isError by remember { mutableStateOf(false) }
    // Horizontal offset in dp applied to the form Column; it rests at 0.
    val shakeOffset = remember { Animatable(0f) }
    // Read on each composition; while isLoading is true the inputs, Login and register buttons are
    // disabled and Login shows a spinner.
    val isLoading = viewModel.isLoading
    val errorMessage = viewModel.errorMessage
    val context = LocalContext.current

    // Visual Feedback Logic
    LaunchedEffect(isError) {
        if (isError) {
            HapticUtil.vibrate(context, 300L)
            // Six steps alternate 10, -10, 10, -10, 10, -10, each a 40 ms linear tween, so the
            // shake lasts about 240 ms before easing back to 0.
            for (i in 0..5) {
                shakeOffset.animateTo(if (i % 2 == 0) 10f else -10f, animationSpec = tween(40, easing = LinearEasing))
            }
            shakeOffset.animateTo(0f)
            // Resetting the key lets the next failed attempt restart this effect, because a
            // repeated true would not change the key.
            isError = false
        }
    }

    AnimatedBackground {
        Box(modifier = Modifier.fillMaxSize()) {
            // Hidden click trigger at top right
            Box(
                modifier = Modifier
                    .padding(8.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(Color.Gray.copy(alpha = 0.01f))
                    .align(Alignment.TopEnd)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // Taps count up to 3 and then trigger the callback and restart from zero.
                        devTapCount++
                        if (devTapCount >= 3) {
                            devTapCount = 0
                            onDeveloperAccess()
                        }
                        // Every tap starts its own 1.5 s timer that zeroes the count, so the first
                        // tap's timer bounds the window: taps at 0, 0.5 and 1.0 s trigger, but
                        // taps at 0, 1.0 and 1.6 s do not, since the count is cleared at 1.5 s.
                        coroutineScope.launch {
                            delay(1500)
                            devTapCount = 0
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // Nearly invisible trigger
                Text("?", color = Color.Gray.copy(alpha = 0.01f), fontSize = 8.sp, fontWeight = FontWeight.Bold)
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp)
                    .offset(x = shakeOffset.value.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Welcome Back", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color.White)
                Spacer(modifier = Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Switching mode empties the identifier and clears the error but keeps the
                    // password.
                    FilterChip(
                        selected = loginType == "PHONE",
                        onClick = { loginType = "PHONE"; identifier = ""; isError = false },
                        label = { Text("Phone") },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color.White, selectedLabelColor = MasterBlue)
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    FilterChip(
                        selected = loginType == "EMAIL",
                        onClick = { loginType = "EMAIL"; identifier = ""; isError = false },
                        label = { Text("Email") },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color.White, selectedLabelColor = MasterBlue)
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))
                // Shows the view model's error text; an empty string hides it.
                if (errorMessage.isNotEmpty()) {
                    Text(
                        text = errorMessage,
                        color = Color.Red,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )
                }

                // In phone mode, edits that would make the text longer than 10 characters are
                // dropped, while isError is cleared on every edit because the reset sits outside
                // the if.
                OutlinedTextField(
                    value = identifier,
                    onValueChange = { if (loginType != "PHONE" || it.length <= 10) identifier = it; isError = false },
                    label = { Text(if(loginType=="PHONE") "Phone Number" else "Email Address", color = if(isError) Color.Red else Color.Gray) },
                    placeholder = { Text(if(loginType=="PHONE") "060 123 4567" else "example@mail.com", color = Color.LightGray) },
                    prefix = if (loginType == "PHONE") { { Text("", color = Color.Black) } } else null,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.Black),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.Black, unfocusedTextColor = Color.Black, focusedContainerColor = if(isError) Color.Red.copy(alpha = 0.2f) else Color.White, unfocusedContainerColor = if(isError) Color.Red.copy(alpha = 0.1f) else Color.White, cursorColor = Color.Black),
                    enabled = !isLoading,
                    keyboardOptions = KeyboardOptions(keyboardType = if (loginType == "PHONE") KeyboardType.Phone else KeyboardType.Email)
                )

                Spacer(modifier = Modifier.height(15.dp))
                // Any edit clears isError; the trailing icon only toggles masking and does not
                // change the stored text.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; isError = false },
                    label = { Text("Password", color = if(isError) Color.Red else Color.Gray) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.Black),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.Black, unfocusedTextColor = Color.Black, focusedContainerColor = if(isError) Color.Red.copy(alpha = 0.2f) else Color.White, unfocusedContainerColor = if(isError) Color.Red.copy(alpha = 0.1f) else Color.White, cursorColor = Color.Black),
                    visualTransformation = if(passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { IconButton(onClick = { passwordVisible = !passwordVisible }) { Icon(if(passwordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff, null, tint = Color.Gray) } },
                    enabled = !isLoading,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false)
                )

                Spacer(modifier = Modifier.height(25.dp))
                // Both values are trimmed, so surrounding spaces in the password are never sent.
                // Phone input goes through ValidationUtil.validateAndFormatSAData, which may
                // return null or a reformatted value; email input is kept as is only if
                // isValidEmail accepts it. A null identifier or empty password sets isError and
                // starts the shake instead of calling login.
                Button(
                    onClick = {
                        val cleanIdentity = identifier.trim()
                        val cleanPass = password.trim()
                        val validatedIdentity = if (loginType == "PHONE") ValidationUtil.validateAndFormatSAData(cleanIdentity) else if (ValidationUtil.isValidEmail(cleanIdentity)) cleanIdentity else null
                        if (validatedIdentity != null && cleanPass.isNotEmpty()) viewModel.login(validatedIdentity, cleanPass, loginType == "EMAIL") {
                            // This block is handed to login as its trailing callback; it saves the
                            // validated identifier and trimmed password, then navigates through
                            // onLoginSuccess.
                            PreferenceManager(context).saveLastLogin(validatedIdentity, cleanPass, loginType == "EMAIL")
                            onLoginSuccess()
                        } else isError = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                    enabled = !isLoading
                ) {
                    // The spinner replaces the label inside the same button, and the button is
                    // disabled at the same time.
                    if (isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MasterBlue, strokeWidth = 2.dp) else Text("Login", color = MasterBlue, fontWeight = FontWeight.Bold)
                }

                // Unlike the register button, this one stays enabled while loading.
                TextButton(onClick = onForgotPasswordClick) { Text("Forgot Password?", color = Color.White) }
                TextButton(onClick = onRegisterClick, enabled = !isLoading) { Text("New user? Create Profile", color = Color.White) }

                Spacer(modifier = Modifier.height(20.dp))
                // The tap does nothing when the composition's context is not a FragmentActivity;
                // otherwise onLoginSuccess is passed to loginWithBiometrics without the
                // credential-saving step used by password login.
                IconButton(onClick = { val activity = context as? FragmentActivity; if (activity != null) viewModel.loginWithBiometrics(activity, onLoginSuccess) }) {
                    Icon(Icons.Filled.Fingerprint, null, tint = Color.White, modifier = Modifier.size(48.dp))
                }
            }
        }
    }
}
