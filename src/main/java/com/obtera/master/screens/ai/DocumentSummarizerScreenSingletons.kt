/*
 * Keeps the Document Summarizer screen's title, back icon and upload button content as composable
 * lambdas on a single object, so each is built once and the same instance is handed to the screen
 * on every recomposition.
 */
package com.obtera.master.screens.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object DocumentSummarizerScreenSingletons {
    val titleText: @Composable () -> Unit = {
        Text("Document Summarizer", fontWeight = FontWeight.Bold)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * Meant for a Row-based slot such as a button's content: the upload icon, an 8.dp gap, then
     * the label.
     */
    val uploadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.UploadFile, null)
        Spacer(Modifier.width(8.dp))
        Text("Upload Document")
    }
}
