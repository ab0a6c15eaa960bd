package com.obtera.master.screens.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class QuizItemContent(
    private val items: List<QuizQuestion>,
    private val userAnswers: MutableState<Map<Int, Int>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope's change state open, ask the composer: 4 marks changed, 2
        // marks unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips the body when the bits report scope and index unchanged, unless the composer still
        // requires execution.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // items.get throws if the index is outside the list.
            val question = items.get(index)
            composer.startReplaceGroup(1063887978)
            sourceInformation(composer, "CN(index,question)*142@5857L145,138@5659L365:QuizScreen.kt#cewbgu")
            // This is null when the question has no recorded answer yet.
            val answer = userAnswers.value.get(index)
            sourceInformationMarkerStart(
                composer,
                -2043884899,
                "CC(remember):QuizScreen.kt#9igjgp"
            )
            // Rebuild the callback only when the index changed, because the lambda captures the
            // index.
            val invalid = (dirty and 112 xor 48) > 32 && composer.changed(
                index
            ) || (dirty and 48) == 32
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                // Stores the selected option for this question in a fresh copy of the answers map
                remembered = { newIndex: Int ->
                    userAnswers.value = userAnswers.value.toMutableMap().apply {
                        put(index, newIndex)
                    }
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onAnswerSelected = remembered as (Int) -> Unit
            sourceInformationMarkerEnd(composer)
            QuizItem(
                index,
                question,
                answer,
                onAnswerSelected,
                composer,
                (dirty and 126) shr 3 and 14
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
