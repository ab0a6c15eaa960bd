package com.obtera.master.components

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import com.obtera.master.util.AppState
import com.obtera.master.util.MarkwonProvider

@Composable
fun MarkwonRenderer(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = Color.Black,
    textSize: Float = 16f
) {
    // Read during composition so a theme change triggers the update block
    val isDark = AppState.isDarkMode()
    // update runs once after factory and again on recomposition, so the markdown is re-rendered
    // into the same TextView.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextView(context).apply {
                // Size is applied only when the view is created; color is also reapplied in
                // update.
                this.textSize = textSize
                setTextColor(textColor.toArgb())
            }
        },
        update = { textView ->
            textView.setTextColor(textColor.toArgb())

            val markwon = MarkwonProvider.get(
                context = textView.context,
                isDark = isDark
            )

            markwon.setMarkdown(textView, text)
            // Markwon gives every TextView a link movement method, which makes it take every tap,
            // so a tap on the text never reached a clickable parent (a quiz option, a flashcard).
            // Text without links keeps no movement method.
            val spanned = textView.text as? Spanned
            if (spanned == null || spanned.getSpans(0, spanned.length, ClickableSpan::class.java).isEmpty()) {
                textView.movementMethod = null
            }
        }
    )
}
