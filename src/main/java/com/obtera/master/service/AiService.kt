package com.obtera.master.service

import android.app.Application
import android.graphics.Bitmap
import com.google.ai.client.generativeai.GenerativeModel
import com.google.ai.client.generativeai.type.Content
import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.content
import com.obtera.master.R
import com.obtera.master.model.User
import kotlinx.coroutines.flow.Flow

/**
 * Asks the tutor "Master". Every reply starts with the answer, then a blank line, then the
 * explanation: AiViewModel splits on that first blank line into the answer box and explanation.
 */
class AiService {

    // Model name and key are app settings in strings.xml (no key is shipped). The callers create
    // this service without a Context, so the resources come from the running application.
    private val model by lazy {
        val app = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Application
        GenerativeModel(
            modelName = app.getString(R.string.gemini_model),
            apiKey = app.getString(R.string.gemini_api_key)
        )
    }

    suspend fun askMaster(
        prompt: String,
        user: User,
        knowledgeContext: String,
        image: Bitmap?,
        pdfText: String,
        history: List<Content>
    ): String {
        val response = model.generateContent(*request(prompt, user, knowledgeContext, image, pdfText, history))
        return response.text ?: ""
    }

    fun askMasterStream(
        prompt: String,
        user: User,
        knowledgeContext: String,
        image: Bitmap?,
        pdfText: String?,
        history: List<Content>
    ): Flow<GenerateContentResponse> =
        model.generateContentStream(*request(prompt, user, knowledgeContext, image, pdfText, history))

    /**
     * The earlier turns, then one user turn: the tutor's instructions with the learner's profile and
     * the knowledge context, any document text, any image, and the question last.
     */
    private fun request(
        prompt: String,
        user: User,
        knowledgeContext: String,
        image: Bitmap?,
        pdfText: String?,
        history: List<Content>
    ): Array<Content> {
        val studies = (user.subjects + user.modules).joinToString(", ").ifBlank { "not given" }
        val instructions = listOf(
            "You are Master, a patient tutor. The learner is in ${user.grade.ifBlank { "an unknown grade" }} " +
                "at a ${user.schoolType.ifBlank { "school" }} and studies: $studies.",
            "Give the answer first, on its own, then one blank line, then a clear step-by-step explanation.",
            "Knowledge context:",
            knowledgeContext
        ).joinToString("\n")
        val question = content(role = "user") {
            text(instructions)
            if (!pdfText.isNullOrBlank()) text("Document text:\n$pdfText")
            if (image != null) image(image)
            text(prompt.ifBlank { "Explain what I have given you." })
        }
        return (history + question).toTypedArray()
    }
}
