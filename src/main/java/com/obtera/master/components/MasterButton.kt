/*
 * Draws the app's main full-width action button, 56 dp tall with 18 dp rounded corners, a
 * MasterBlue fill and a white titleMedium label. Callers give the label, the click handler and, if
 * they want, a modifier and an enabled flag. Size, shape and colours are fixed here.
 */
package com.obtera.master.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obtera.master.ui.theme.MasterBlue

@Composable
fun MasterButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The caller's modifier comes first in the chain, so its padding or size limits apply before
    // fillMaxWidth and the fixed height.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MasterBlue,
            disabledContainerColor = MasterBlue.copy(alpha = 0.5f)
        )
    ) {
        // The explicit white overrides the button's content colour, so the label stays white when
        // the button is disabled.
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
