package com.obtera.master.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared, non-capturing composable lambdas used by the user monitoring screen.
internal object `ComposableSingletons$UserMonitoringScreenKt` {
  internal val `lambda$914634277`: @Composable () -> Unit =
    {
        Text(
                text = "Monitor Users",
                fontWeight = FontWeight.Bold
            )
    }

  /**
   * Screen readers announce "Back", since the icon has no visible text.
   */
  internal val `lambda$1942890181`: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
        }

  internal val `lambda$416164389`: @Composable () -> Unit =
    {
        Text("Search by name, email or phone")
    }

  /**
   * A null content description marks the icon as decorative, so accessibility services skip it.
   */
  internal val `lambda$666265668`: @Composable () -> Unit =
    {
        Icon(Icons.Default.Search, null)
    }

  /**
   * The RowScope receiver means this can only be passed where a row-scoped slot is expected, such
   * as Material3 button content.
   */
  internal val `lambda$1071877628`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Delete",
                color = Color.White
            )
        }

  internal val `lambda$987912205`: @Composable RowScope.() -> Unit =
        {
            Text("Cancel")
        }

  internal val `lambda$2127507816`: @Composable () -> Unit =
    {
        Text(
                        text = "Revoke Access?",
                        fontWeight = FontWeight.Bold
                    )
    }

  internal val `lambda$-2086640143`: @Composable () -> Unit =
    {
        Icon(
                        androidx.compose.material.icons.Icons.Default.Delete,
                        null,
                        tint = Color.Red
                    )
    }

  /**
   * Emits nothing. Passing it fills a composable slot that must be supplied while keeping that
   * slot visually empty.
   */
  internal val `lambda$-615061675`: @Composable () -> Unit =
    {
    }
}
