/*
 * Holds one shared composable lambda that draws a copy icon; the getter returns that same instance
 * on every call.
 */
package com.obtera.master.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSmartChatRendererKt {
	/**
	 * Built once, when the object is first used: a 16 dp gray icon labelled "Copy" for
	 * accessibility.
	 */
	private val copyIconLambda: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.ContentCopy,
			contentDescription = "Copy",
			modifier = Modifier.size(16.dp),
			tint = Color.Gray,
		)
	}

	internal fun getCopyIconLambda(): @Composable () -> Unit {
	  return copyIconLambda
	}
}
