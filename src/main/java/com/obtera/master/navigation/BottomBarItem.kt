/*
 * Holds one tab's label, its route and either an optional vector icon or a flag to show the app
 * logo.
 */
package com.obtera.master.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomBarItem(val title: String, val route: String, val icon: ImageVector? = null, val isCustomLogo: Boolean = false)
