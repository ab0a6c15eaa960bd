/*
 * Holds fixed composable lambdas as shared single instances: an OK button label, a bold "Access
 * Denied" title with its revoked-account message, and an empty destination body.
 */
package com.obtera.master.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavBackStackEntry

internal object ComposableSingletonsAppNavigation {
    @JvmField
    val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    @JvmField
    val accessDeniedTitle: @Composable () -> Unit = {
        Text("Access Denied", fontWeight = FontWeight.Bold)
    }

    @JvmField
    val accessRevokedText: @Composable () -> Unit = {
        Text("The developer revoked the account")
    }

    /**
     * Ignores the back stack entry and draws nothing.
     */
    @JvmField
    val emptyDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { }
}
