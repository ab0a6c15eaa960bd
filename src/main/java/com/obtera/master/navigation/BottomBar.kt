/*
 * Draws the app's bottom navigation bar from bottomBarItems. It highlights the tab whose route
 * matches the current destination and navigates when a tab is tapped. The back stack entry is read
 * as Compose state, so each navigation recomposes the bar and moves the highlight. Every tab
 * switch keeps home as the base of the stack.
 */
package com.obtera.master.navigation

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VideoCameraFront
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.obtera.master.R

// A tab is selected only when its route string equals a destination's declared route, so
// Master keeps the {mode} template form. AppNavigation shows the bar on these routes only.
internal val bottomBarItems = listOf(
    BottomBarItem("Master", "ask_ai?mode={mode}", isCustomLogo = true),
    BottomBarItem("Study", "study", Icons.Default.AutoStories),
    BottomBarItem("Home", "home", Icons.Default.Home),
    BottomBarItem("Tutor", "subjects", Icons.Default.VideoCameraFront),
    BottomBarItem("Profile", "profile", Icons.Default.Person)
)

@Composable
fun BottomBar(navController: NavHostController) {
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null before the first destination is set, so no tab is selected then.
    val currentDestination = navBackStackEntry?.destination
    NavigationBar {
        bottomBarItems.forEach { item ->
            NavigationBarItem(
                selected = currentDestination?.hierarchy?.any { it.route == item.route } == true,
                onClick = {
                    if (currentDestination?.route != item.route) {
                        navController.navigate(item.route) {
                            // Pops everything above home without saving it, so back from any tab
                            // lands on home and a revisited tab starts fresh.
                            popUpTo("home") { saveState = false }
                            // Avoids stacking a second copy when the target is already on top.
                            launchSingleTop = true
                            restoreState = false
                        }
                    }
                },
                icon = {
                    if (item.isCustomLogo) {
                        // The Master tab shows the app logo clipped to a 24dp circle instead of a
                        // vector icon.
                        Image(
                            painter = painterResource(id = R.drawable.app_logo),
                            contentDescription = item.title,
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                        )
                    } else {
                        // An item with no icon and no custom logo gets an empty icon slot.
                        item.icon?.let { Icon(it, item.title) }
                    }
                },
                label = { Text(item.title) }
            )
        }
    }
}
