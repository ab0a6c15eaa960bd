/*
 * Holds one chat entry: its text, a sender flag, and an optional attachment, image, answer and
 * explanation.
 */
package com.obtera.master.screens.ai

import android.graphics.Bitmap
import android.net.Uri

data class ChatMessage(
    val text: String,
    val isUser: Boolean,
    val attachmentUri: Uri? = null,
    val imageBitmap: Bitmap? = null,
    val answerBox: String? = null,
    val explanation: String? = null
)
