/*
 * Holds the Ask AI screen's fixed pieces of UI as composable lambdas stored on one object, so each
 * property is created once and every read returns the same lambda instance. Callers pass these
 * into the slots of buttons, bars and message actions, and because the instance never changes,
 * Compose sees an equal argument on each recomposition. The theme-dependent icons call
 * AppState.isDarkMode() inside the lambda body, so their tint is picked each time the lambda
 * composes, not once when the object is initialized.
 */
package com.obtera.master.screens.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbDownOffAlt
import androidx.compose.material.icons.filled.ThumbUpOffAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.AppState

object AskAiScreenSingletons {
    /**
     * The RowScope receiver lets this fill a Row-based slot, such as a button's content, with the
     * 18.dp icon, a 4.dp gap, then the bold label.
     */
    val newChatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("New Chat", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Draws nothing, for a composable slot that must be filled but should stay blank.
     */
    val emptyContent: @Composable () -> Unit = {}

    /**
     * A null content description leaves the icon unlabeled for accessibility services; the tint is
     * white in dark mode and black otherwise.
     */
    val backArrowIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = if (AppState.isDarkMode()) Color.White else Color.Black)
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, null, Modifier.size(12.dp), tint = Color.White)
    }

    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, null, tint = if (AppState.isDarkMode()) Color.LightGray else MasterBlue)
    }

    val photoCameraIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PhotoCamera, null, tint = if (AppState.isDarkMode()) Color.LightGray else MasterBlue)
    }

    val autoAwesomeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AutoAwesome, null, tint = if (AppState.isDarkMode()) Color(0xFF64B5F6) else MasterBlue)
    }

    val tryAgainText: @Composable () -> Unit = {
        Text("Try again")
    }

    /**
     * The four action icons from here on use a fixed gray tint that does not follow the dark-mode
     * setting.
     */
    val copyIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, null, tint = Color.Gray)
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, null, tint = Color.Gray)
    }

    val thumbUpIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ThumbUpOffAlt, null, tint = Color.Gray)
    }

    val thumbDownIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ThumbDownOffAlt, null, tint = Color.Gray)
    }
}
