package com.obtera.master.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.obtera.master.util.AppState

// The brand blue the screens use for accents in light mode; 0xFF64B5F6 is its dark-mode partner.
val MasterBlue = Color(0xFF1E56B1)

private val LightColors = lightColorScheme(primary = MasterBlue, secondary = Color(0xFF42A5F5))
private val DarkColors = darkColorScheme(
    primary = Color(0xFF64B5F6),
    secondary = Color(0xFF42A5F5),
    background = Color(0xFF121212),
    surface = Color(0xFF121212)
)

/** Reads AppState.isDarkMode(), so the settings switch recolours the whole app at once. */
@Composable
fun MasterTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (AppState.isDarkMode()) DarkColors else LightColors,
        content = content
    )
}
