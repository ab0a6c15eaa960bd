/*
 * Draws the offline record at a given list index as a full-width clickable card with rounded
 * corners. The click handler comes from askAiRecordClick, which receives the view model, the
 * record, the user, the coroutine scope and the drawer state. The card body is filled in by
 * askAiRecordContent.
 */
package com.obtera.master.screens.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.obtera.master.OffflineContentsSpaceManagement.OfflineRecord
import com.obtera.master.model.User
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.AiViewModel

import kotlinx.coroutines.CoroutineScope

internal class OfflineRecordItemContent(
    private val items: List<OfflineRecord>,
    private val aiViewModel: AiViewModel,
    private val user: User,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState) {
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        val record = items[index]
        // The handler is remembered against all five inputs, so a new one is built only when one
        // of them changes; for example, a different record at this index yields a new handler.
        val onClick = remember(aiViewModel, record, user, coroutineScope, drawerState) {
            askAiRecordClick(aiViewModel, record, user, coroutineScope, drawerState)
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (AppState.isDarkMode()) Color(0xFF2A2A2A) else Color.White
            )) {
            askAiRecordContent(record)
        }
    }
}
