/*
 * Supplies the Homework Solver screen's title, back icon, two button contents and a close icon as
 * composable lambdas held by one object, so each is created once and reused as the same instance
 * across recompositions.
 */
package com.obtera.master.screens.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object HomeworkSolverScreenSingletons {
    val titleText: @Composable () -> Unit = {
        Text("Homework Solver", fontWeight = FontWeight.Bold)
    }

    /**
     * The "Back" content description lets accessibility services announce this icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    val takePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoCamera, null)
        Spacer(Modifier.width(8.dp))
        Text("Take Photo of Homework")
    }

    /**
     * Holds only text, with no icon, unlike the photo button; the RowScope receiver still lets it
     * fill a button's content slot.
     */
    val galleryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Upload from Gallery")
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, null, tint = Color.White)
    }
}
