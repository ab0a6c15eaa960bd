/*
 * Renders the chat message at a given list index as a SimpleChatBubble. It passes in callbacks
 * built by the askAi helpers from the shared view model, the user, the message and the input text
 * state.
 */
package com.obtera.master.screens.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obtera.master.model.User
import com.obtera.master.viewmodel.AiViewModel

internal class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val user: User,
    private val aiViewModel: AiViewModel,
    private val inputText: MutableState<String>) {
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        val message = items[index]
        // Each callback is remembered against its keys, so it is rebuilt only when one of those
        // keys changes, not on every recomposition.
        val onTryAgain = remember(aiViewModel, user) { askAiTryAgain(aiViewModel, user) }
        val onCopy = remember(message) { askAiCopy(message, inputText) }
        val onLike = remember(aiViewModel) { askAiLike(aiViewModel) }
        val onDislike = remember(aiViewModel) { askAiDislike(aiViewModel) }

        SimpleChatBubble(
            message,
            user,
            onTryAgain,
            onCopy,
            onLike,
            onDislike
        )
    }
}
