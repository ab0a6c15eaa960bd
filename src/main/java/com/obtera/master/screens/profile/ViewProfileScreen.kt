/*
 * Draws a profile summary from ProfileViewModel.currentUser: an initial in a circle, the name, a
 * contact line, study details and the plan, followed by menu cards that each call one navigation
 * callback. The university check decides both which study details appear and the label of the
 * subjects row. Every field falls back to an empty or default text while no user is loaded.
 */
package com.obtera.master.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.ProfileViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewProfileScreen(
    onBack: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToSubjects: () -> Unit,
    onNavigateToPremium: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onSignOut: () -> Unit,
    profileViewModel: ProfileViewModel
) {
    val user = profileViewModel.currentUser
    val isDark = AppState.isDarkMode()
    val textColor = if (isDark) Color.White else Color.Black
    // The match against the stored school type is exact and case-sensitive. Any other value, or a
    // null user, takes the grade path.
    val isUniversity = user?.schoolType == "University"

    Scaffold(
        containerColor = if (isDark) Color(0xFF121212) else Color(0xFFF8F9FA),
        topBar = {
            TopAppBar(
                title = { Text("PROFILE", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MasterBlue, titleContentColor = Color.White, navigationIconContentColor = Color.White)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(modifier = Modifier.size(96.dp).background(MasterBlue, CircleShape), contentAlignment = Alignment.Center) {
                // The circle shows the first character of the name, uppercased. An empty name or a
                // null user leaves the circle blank.
                Text(user?.name?.take(1)?.uppercase() ?: "", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            Text(user?.name ?: "", color = textColor, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // An empty email falls back to the phone, while a null email gives an empty line.
            // Inside ifEmpty, user is known to be non-null because email was non-null. For
            // example, email "" with a phone set shows the phone.
            Text(user?.email?.ifEmpty { user.phone } ?: "", color = Color.Gray)
            // A learner is described by the institution and course, or by the grade.
            val studies = if (isUniversity) listOf(user?.varsityName, user?.courseName) else listOf(user?.grade, user?.schoolType)
            // Null and blank parts are dropped before joining. So grade "Form 2" with school type
            // "High School" reads "Form 2 · High School", and a missing grade leaves just "High
            // School" with no separator.
            Text(studies.filterNot { it.isNullOrBlank() }.joinToString(" · "), color = textColor)
            Spacer(Modifier.height(8.dp))
            // premium is compared with true, so both false and a missing user show Free Plan.
            Text(
                if (user?.premium == true) "Premium Member" else "Free Plan",
                color = if (user?.premium == true) Color(0xFFFFA000) else Color.Gray,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(24.dp))
            ProfileMenuRow(Icons.Filled.Person, "Personal Details", isDark, onNavigateToProfile)
            // Only the label follows the school type; the row calls the same callback either way.
            ProfileMenuRow(Icons.Filled.Book, if (isUniversity) "Course Content" else "My Subjects", isDark, onNavigateToSubjects)
            ProfileMenuRow(Icons.Filled.Star, "Go Premium", isDark, onNavigateToPremium)
            ProfileMenuRow(Icons.Filled.Settings, "Settings", isDark, onNavigateToSettings)
            // Sign out runs straight from the tap, with no confirmation step on this screen.
            ProfileMenuRow(Icons.AutoMirrored.Filled.Logout, "Sign Out", isDark, onSignOut)
        }
    }
}

/**
 * One tappable menu card holding an icon, a gap and a label on one row, colored for dark or light
 * mode.
 */
@Composable
private fun ProfileMenuRow(icon: ImageVector, label: String, isDark: Boolean, onClick: () -> Unit) {
    // clickable comes after the vertical padding, so the 6.dp gap between cards ignores taps while
    // the whole card body reacts to them.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = if (isDark) Color(0xFF2A2A2A) else Color.White)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so accessibility services read only the label
            // beside it.
            Icon(icon, contentDescription = null, tint = MasterBlue)
            Spacer(Modifier.width(16.dp))
            Text(label, color = if (isDark) Color.White else Color.Black, fontWeight = FontWeight.Medium)
        }
    }
}
