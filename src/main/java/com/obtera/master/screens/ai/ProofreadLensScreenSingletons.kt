/*
 * Supplies the Proofread Lens screen's title, back icon, photo and gallery button contents and a
 * white close icon as composable lambdas on one object, each built once and passed as the same
 * instance on every recomposition.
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

object ProofreadLensScreenSingletons {
    val titleText: @Composable () -> Unit = {
        Text("Proofread Lens", fontWeight = FontWeight.Bold)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * Row content for a button: the camera icon, an 8.dp gap, then the label.
     */
    val takePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoCamera, null)
        Spacer(Modifier.width(8.dp))
        Text("Take Photo of Text")
    }

    val galleryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Upload from Gallery")
    }

    /**
     * The white tint is fixed and ignores the dark-mode setting, and the icon has no content
     * description.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, null, tint = Color.White)
    }
}
