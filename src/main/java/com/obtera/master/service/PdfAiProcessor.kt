/*
 * Turns a PDF into a stream of progress messages and AI summaries. processPdfFromUri extracts the
 * text, splits it into pieces and passes each piece in turn to sendToAiApi, emitting each reply as
 * it arrives. The history list is shared between those calls: it is cleared at the start of a run
 * and then grows by one prompt and one summary per piece.
 */
package com.obtera.master.service

import android.content.Context
import android.net.Uri
import com.google.ai.client.generativeai.type.Content
import com.google.ai.client.generativeai.type.content
import com.obtera.master.model.User
import com.obtera.master.util.PdfUtil
import com.obtera.master.util.TextSplitter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PdfAiProcessor(private val context: Context, private val user: User = User()) {

    private val aiService = AiService()

    // Each part's prompt and summary, so the final part is summarised together with the earlier ones.
    private val history = mutableListOf<Content>()

    /**
     * The flow is cold, so nothing is extracted or sent until it is collected, and each collection
     * repeats the whole run.
     */
    suspend fun processPdfFromUri(uri: Uri): Flow<String> = flow {
        emit("Loading PDF and extracting text...\n")
        val text = PdfUtil.extractText(context, uri)
        // A blank result ends the flow after one error message, with no AI call and history left
        // untouched.
        if (text.isBlank()) {
            emit("Error: Could not extract text from the PDF. It might be an image-based PDF or empty.")
            return@flow
        }
        val chunks = TextSplitter.splitText(text, 20000)
        // Clearing here keeps summaries of a previously processed document out of this document's
        // requests.
        history.clear()
        var chunkIndex = 1
        for (chunk in chunks) {
            emit("\n--- AI Processing Part $chunkIndex of ${chunks.size} ---\n")
            val aiResponse = sendToAiApi(chunk, chunkIndex, chunks.size)
            emit(aiResponse)
            emit("\n")
            chunkIndex++
        }
        emit("\n--- Document Processing Complete ---")
    }

    private suspend fun sendToAiApi(chunk: String, currentChunk: Int, totalChunks: Int): String {
        // With a single piece, 1 == 1, so the only request gets the final-summary prompt.
        val prompt = if (currentChunk == totalChunks) {
            "This is the final part ($currentChunk/$totalChunks) of the document. Read this and provide a final summary of everything."
        } else {
            "This is part $currentChunk of $totalChunks of a document. Read this, summarize its key points, and wait for the next part."
        }
        // History is passed before this piece's own turn is appended, so the request sees only
        // earlier pieces.
        val summary = aiService.askMaster(
            prompt = prompt,
            user = user,
            knowledgeContext = "Document summary",
            image = null,
            pdfText = chunk,
            history = history
        )
        // Only the summaries are kept for the next parts, not the parts' full text.
        history += content(role = "user") { text(prompt) }
        history += content(role = "model") { text(summary) }
        return summary
    }
}
