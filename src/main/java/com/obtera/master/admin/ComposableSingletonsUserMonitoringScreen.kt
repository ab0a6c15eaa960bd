/*
 * Holds fixed composable lambdas for the user monitoring screen: the title, the back and search
 * icons, the search placeholder, the Delete and Cancel button labels, and the revoke dialog's
 * title and icon. Each lambda captures nothing and is created once when the object initializes, so
 * every use shares the same instance.
 */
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
internal object ComposableSingletonsUserMonitoringScreen {
  internal val titleText: @Composable () -> Unit =
    {
        Text(
                text = "Monitor Users",
                fontWeight = FontWeight.Bold
            )
    }

  /**
   * "Back" is the content description that accessibility services announce for this icon.
   */
  internal val backIcon: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
        }

  internal val searchPlaceholder: @Composable () -> Unit =
    {
        Text("Search by name, email or phone")
    }

  /**
   * A null content description marks the icon as decorative, so accessibility services skip it.
   */
  internal val searchIcon: @Composable () -> Unit =
    {
        Icon(Icons.Default.Search, null)
    }

  /**
   * The RowScope receiver lets this lambda fill slots that expect Row-scoped content.
   */
  internal val deleteButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Delete",
                color = Color.White
            )
        }

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text("Cancel")
        }

  internal val revokeDialogTitle: @Composable () -> Unit =
    {
        Text(
                        text = "Revoke Access?",
                        fontWeight = FontWeight.Bold
                    )
    }

  /**
   * The red tint only colors the icon and does not affect the dialog's title text.
   */
  internal val revokeIcon: @Composable () -> Unit =
    {
        Icon(
                        Icons.Default.Delete,
                        null,
                        tint = Color.Red
                    )
    }

  /**
   * The empty body renders nothing, for a slot that must take a composable but should show
   * nothing.
   */
  internal val emptyContent: @Composable () -> Unit =
    {
    }
}
