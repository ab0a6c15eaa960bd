/*
 * Gathers a name, an email or phone number and a password, checks them locally and passes a User
 * to AuthViewModel.startRegistration. For a phone sign-up, the view model first sends an SMS code
 * and verifies it. All form state lives in remembered variables here, while loading and server
 * errors come from the view model. One button drives the whole flow. Each press runs checkedUser
 * again, then starts registration, sends a code, asks for the code or verifies it, depending on
 * loginType, codeSent and otp.
 */
package com.obtera.master.screens.auth

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obtera.master.model.User
import com.obtera.master.ui.components.AnimatedBackground
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.ValidationUtil
import com.obtera.master.viewmodel.AuthViewModel

/**
 * Only collects the account details: the account is created by finalizeRegistration once
 * onboarding is done. A phone sign-up first gets a code by SMS, which is held until then.
 */
@Composable
fun RegisterScreen(
    onRegisterSuccess: () -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: AuthViewModel,
    onNavigateToWelcome: () -> Unit
) {
    // Only "EMAIL" and "PHONE" are used; the chips below set the value, and every branch compares
    // against these strings.
    var loginType by remember { mutableStateOf("EMAIL") }
    var name by remember { mutableStateOf("") }
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    // The sendPhoneOtp callback sets this flag, which shows the code field and switches the button
    // from sending a code to verifying it.
    var codeSent by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf("") }
    val context = LocalContext.current
    // A local validation message takes the place of the view model's. With localError empty and
    // errorMessage set, the view model's text is shown.
    val shownError = localError.ifEmpty { viewModel.errorMessage }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.Black, unfocusedTextColor = Color.Black,
        focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, cursorColor = Color.Black
    )

    // Returns the user to register, or null after setting the message of the first failed check.
    fun checkedUser(): User? {
        // Both checks run for either login type, but the phone result is used only for PHONE. weak
        // lists the password rules that were not met and is empty when all pass.
        val phone = ValidationUtil.validateAndFormatSAData(identifier)
        val weak = ValidationUtil.isPasswordSecure(password)
        // The checks run in order, and only the first one that fails is reported. A blank name
        // together with mismatched passwords shows just the name message. Two unmet rules A and B
        // show "Password needs: A, B".
        localError = when {
            name.isBlank() -> "Please enter your full name."
            loginType == "EMAIL" && !ValidationUtil.isValidEmail(identifier) -> "Please enter a valid email address."
            loginType == "PHONE" && phone == null -> "Please enter a valid South African phone number."
            weak.isNotEmpty() -> "Password needs: ${weak.joinToString(", ")}"
            password != confirmPassword -> "Passwords do not match."
            else -> ""
        }
        if (localError.isNotEmpty()) return null
        // An EMAIL user carries the trimmed email. A PHONE user carries the formatted number,
        // which is non-null here because a null number was rejected above.
        return if (loginType == "EMAIL") User(name = name.trim(), email = identifier.trim(), loginType = "EMAIL")
        else User(name = name.trim(), phone = phone ?: "", loginType = "PHONE")
    }

    AnimatedBackground {
        Box(modifier = Modifier.fillMaxSize()) {
            // Back goes to the welcome screen through onNavigateToWelcome, not to login.
            IconButton(onClick = onNavigateToWelcome, modifier = Modifier.padding(8.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(32.dp))
                Text("Create Profile", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color.White)
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                    // Picking a type clears the identifier, the code-sent flag and the local
                    // error, so the other type starts over. The name, the passwords and any typed
                    // code are kept.
                    listOf("EMAIL" to "Email", "PHONE" to "Phone").forEachIndexed { i, (type, label) ->
                        if (i > 0) Spacer(Modifier.width(16.dp))
                        FilterChip(
                            selected = loginType == type,
                            onClick = { loginType = type; identifier = ""; codeSent = false; localError = "" },
                            label = { Text(label) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color.White, selectedLabelColor = MasterBlue)
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                if (shownError.isNotEmpty()) {
                    Text(shownError, color = Color.Red, modifier = Modifier.padding(bottom = 12.dp))
                }
                OutlinedTextField(
                    value = name, onValueChange = { name = it; localError = "" },
                    label = { Text("Full Name", color = Color.Gray) },
                    modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color.Black), colors = fieldColors
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = identifier,
                    onValueChange = { if (loginType != "PHONE" || it.length <= 10) identifier = it; localError = "" },
                    label = { Text(if (loginType == "PHONE") "Phone Number" else "Email Address", color = Color.Gray) },
                    modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color.Black), colors = fieldColors,
                    keyboardOptions = KeyboardOptions(keyboardType = if (loginType == "PHONE") KeyboardType.Phone else KeyboardType.Email)
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = password, onValueChange = { password = it; localError = "" },
                    label = { Text("Password", color = Color.Gray) },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color.Black), colors = fieldColors,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false)
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = confirmPassword, onValueChange = { confirmPassword = it; localError = "" },
                    label = { Text("Confirm Password", color = Color.Gray) },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color.Black), colors = fieldColors,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false)
                )
                if (codeSent) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = otp, onValueChange = { if (it.length <= 6) otp = it; localError = "" },
                        label = { Text("Verification Code", color = Color.Gray) },
                        modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color.Black), colors = fieldColors,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                }
                Spacer(Modifier.height(24.dp))
                // Every press runs checkedUser again, so fields edited after a code was sent are
                // checked again. EMAIL registers at once. For PHONE, the first press sends the
                // code, which needs an Activity; if context is not one, nothing happens. Later
                // presses ask for the code when it is blank, or verify it and register inside the
                // verify callback.
                Button(
                    onClick = {
                        val user = checkedUser() ?: return@Button
                        when {
                            loginType == "EMAIL" -> viewModel.startRegistration(user, password.trim(), onRegisterSuccess)
                            !codeSent -> (context as? Activity)?.let { activity ->
                                viewModel.sendPhoneOtp(user.phone, activity) { codeSent = true }
                            }
                            // A blank code stops here with a local message, and no verification is
                            // attempted.
                            otp.isBlank() -> localError = "Please enter the code sent to your phone."
                            else -> viewModel.verifyOtpAndHold(otp.trim()) {
                                viewModel.startRegistration(user, password.trim(), onRegisterSuccess)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                    enabled = !viewModel.isLoading
                ) {
                    // The label reads "Send Code" only for PHONE before a code has been sent, and
                    // "Continue" in every other case.
                    if (viewModel.isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MasterBlue, strokeWidth = 2.dp)
                    else Text(if (loginType == "PHONE" && !codeSent) "Send Code" else "Continue", color = MasterBlue, fontWeight = FontWeight.Bold)
                }
                // Leaves through onNavigateToLogin without clearing the form; the remembered
                // fields are dropped when the screen leaves composition.
                TextButton(onClick = onNavigateToLogin) { Text("Already have an account? Login", color = Color.White) }
            }
        }
    }
}
