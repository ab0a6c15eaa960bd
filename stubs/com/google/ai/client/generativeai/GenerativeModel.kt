// Stand-in for the Gemini SDK's GenerativeModel (a model no package here can run): the reply is
// computed from the request, never fixed text. Its first paragraph answers by restating the last
// text of the last turn (the question); after a blank line, the explanation names what the request
// held: earlier turns, lines of context (every other text line) and any image.
package com.google.ai.client.generativeai

import com.google.ai.client.generativeai.type.Content
import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.GenerationConfig
import com.google.ai.client.generativeai.type.ImagePart
import com.google.ai.client.generativeai.type.TextPart
import com.google.ai.client.generativeai.type.content
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class GenerativeModel(
    val modelName: String,
    val apiKey: String,
    val generationConfig: GenerationConfig? = null,
    val systemInstruction: Content? = null
) {
    suspend fun generateContent(vararg prompt: Content) = GenerateContentResponse(reply(prompt.toList()))

    suspend fun generateContent(prompt: String) = generateContent(content { text(prompt) })

    // The reply in chunks of a few words, which join back into the whole reply.
    fun generateContentStream(vararg prompt: Content): Flow<GenerateContentResponse> = flow {
        val chunks = reply(prompt.toList()).split(" ").chunked(4)
        chunks.forEachIndexed { i, chunk ->
            emit(GenerateContentResponse(chunk.joinToString(" ") + if (i < chunks.lastIndex) " " else ""))
        }
    }

    fun generateContentStream(prompt: String) = generateContentStream(content { text(prompt) })

    fun startChat(history: List<Content> = emptyList()) = Chat(this, history.toMutableList())

    private fun reply(request: List<Content>): String {
        takeNextReply()?.let { return it }
        val texts = request.lastOrNull()?.parts.orEmpty().filterIsInstance<TextPart>().map { it.text }
        val question = texts.lastOrNull().orEmpty().trim().replace(Regex("\\s+"), " ")
        val context = texts.dropLast(1) + systemInstruction?.parts.orEmpty().filterIsInstance<TextPart>().map { it.text }
        val contextLines = context.sumOf { text -> text.lines().count { it.isNotBlank() } }
        val images = request.lastOrNull()?.parts.orEmpty().count { it is ImagePart }
        val answer = if (question.isEmpty()) "Here is Master's answer to what you sent."
            else "Master's answer to \"${if (question.length > 300) question.take(300) + "…" else question}\"."
        return answer + "\n\n" + "Explanation: I was given ${plural(request.size - 1, "earlier turn")}, " +
            "${plural(contextLines, "line")} of context and ${if (images == 0) "no image" else plural(images, "image")}."
    }

    private fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"

    companion object {
        // Test hook: the reply the next request returns (used once), to try the app's parsing.
        @Volatile
        var nextReply: String? = null

        @Synchronized
        private fun takeNextReply() = nextReply.also { nextReply = null }
    }
}

class Chat internal constructor(private val model: GenerativeModel, val history: MutableList<Content>) {
    suspend fun sendMessage(prompt: Content): GenerateContentResponse =
        model.generateContent(*(history + prompt).toTypedArray()).also { keep(prompt, it.text.orEmpty()) }

    suspend fun sendMessage(prompt: String) = sendMessage(content { text(prompt) })

    fun sendMessageStream(prompt: Content): Flow<GenerateContentResponse> = flow {
        val reply = StringBuilder()
        model.generateContentStream(*(history + prompt).toTypedArray()).collect { reply.append(it.text); emit(it) }
        keep(prompt, reply.toString())
    }

    fun sendMessageStream(prompt: String) = sendMessageStream(content { text(prompt) })

    private fun keep(prompt: Content, reply: String) {
        history.add(prompt)
        history.add(content(role = "model") { text(reply) })
    }
}
