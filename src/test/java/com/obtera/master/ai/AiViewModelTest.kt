/*
 * Calls AiViewModel.askMaster directly, with no UI, runs the main looper one task at a time until
 * loading ends, then checks that the question and the default answer both became messages.
 */
package com.obtera.master.ai

import android.os.Looper
import com.obtera.master.model.User
import com.obtera.master.viewmodel.AiViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiViewModelTest {
    @Test fun streamsAnAnswerIntoItsMessages() {
        val viewModel = AiViewModel()
        viewModel.askMaster(prompt = "Why is the sky blue?", user = User(grade = "Grade 10"), isPremium = false)
        // Runs at most 50 tasks; if loading never ends, the isLoading assertion fails.
        repeat(50) {
            if (!viewModel.isLoading) return@repeat
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertEquals(false, viewModel.isLoading)
        // Destructuring needs at least two messages and throws otherwise; any further messages go
        // unchecked.
        val (question, answer) = viewModel.chatMessages.toList()
        assertEquals("Why is the sky blue?", question.text)
        assertEquals("Master:", answer.text)
        assertTrue(answer.answerBox!!.contains("Why is the sky blue?"))
        // With no earlier history, the default reply reports 0 earlier turns.
        assertTrue(answer.explanation!!.startsWith("Explanation: I was given 0 earlier turns"))
    }
}
