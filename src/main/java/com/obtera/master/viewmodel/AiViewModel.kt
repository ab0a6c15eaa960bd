/*
 * Runs a chat with the tutoring model for Compose screens. askMaster adds the user's message,
 * gathers syllabus and formula text from Firestore as context, then streams the reply into a
 * placeholder message that is rewritten as each chunk arrives. Each reply is split at its first
 * blank line into an answer box and an explanation, both while streaming and when loadHistory
 * rebuilds a saved transcript. saveCurrentSessionHistory writes the chat in a tagged text format
 * that loadHistory parses, and passes currentSessionRecordId so later saves in a session name the
 * same record. resetSession or loadHistory starts a new conversation by clearing the messages, the
 * exchange flag and the record id.
 */
package com.obtera.master.viewmodel

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.ai.client.generativeai.type.content
import com.obtera.master.model.User
import com.obtera.master.repository.AiRepository
import com.obtera.master.screens.ai.ChatMessage
import com.obtera.master.service.AiService
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class AiViewModel : ViewModel() {

    private val repository = AiRepository()
    private val aiService = AiService()

    // Stores the chat conversation history for the UI
    val chatMessages = mutableStateListOf<ChatMessage>()

    /**
     * Set true when askMaster starts and false once the reply is finished, has failed or has been
     * handed to onResponse.
     */
    var isLoading by mutableStateOf(false)
        private set
    
    /**
     * An empty string means no error; askMaster clears it at the start of every request.
     */
    var errorMessage by mutableStateOf("")
        private set

    // Track if there was a real Q&A exchange
    private var hasActiveUserExchange = false
    
    // Stores the primary history record ID for the current session to prevent duplicates
    var currentSessionRecordId: String? = null
        private set

    /**
     * With the record id cleared, the next save passes null as recordId instead of the previous
     * session's record.
     */
    fun resetSession() {
        chatMessages.clear()
        hasActiveUserExchange = false
        currentSessionRecordId = null
    }

    /**
     * Loads a past conversation into the UI.
     */
    fun loadHistory(content: String, user: User, recordId: String? = null) {
        chatMessages.clear()
        // Opening a past chat alone never triggers a save; only a new askMaster sets the flag
        // again. The record id is kept, so a continued conversation saves under the loaded record.
        hasActiveUserExchange = false
        currentSessionRecordId = recordId
        
        if (content.isBlank()) return

        // Text holding the separator is the multi-message format written by
        // saveCurrentSessionHistory; any other text is shown as a single AI reply in the branch
        // below.
        if (content.contains("\n---CHAT_MSG---\n")) {
            val blocks = content.split("\n---CHAT_MSG---\n").filter { it.isNotBlank() }
            for (block in blocks) {
                val trimmedBlock = block.trim()
                if (trimmedBlock.startsWith("[USER]:")) {
                    // The first line carries the "[USER]:" text, a "[USER_IMG]:" line carries a
                    // base64 image (the last one wins), and any other non-empty line continues the
                    // text. For example "[USER]: Solve\nx+1=2" becomes the text "Solve\nx+1=2".
                    val lines = trimmedBlock.lines()
                    val textBuilder = StringBuilder()
                    var userImg: Bitmap? = null
                    
                    for (line in lines) {
                        val cleanLine = line.trim()
                        if (cleanLine.startsWith("[USER]:")) {
                            textBuilder.append(cleanLine.removePrefix("[USER]:").trim())
                        } else if (cleanLine.startsWith("[USER_IMG]:")) {
                            val base64 = cleanLine.removePrefix("[USER_IMG]:").trim()
                            userImg = com.obtera.master.util.ImageUtils.base64ToBitmap(base64)
                        } else if (cleanLine.isNotEmpty()) {
                            if (textBuilder.isNotEmpty()) textBuilder.append("\n")
                            textBuilder.append(cleanLine)
                        }
                    }
                    // A block with no text and no decodable image is dropped.
                    if (textBuilder.isNotEmpty() || userImg != null) {
                        chatMessages.add(ChatMessage(text = textBuilder.toString(), isUser = true, imageBitmap = userImg))
                    }
                } else if (trimmedBlock.startsWith("[AI]:")) {
                    val content = trimmedBlock.removePrefix("[AI]:").trim()
                    // The split happens at the first blank line only: "x = 4\n\nBecause…" gives
                    // the answer box "x = 4", the explanation "Because…" and the text "Master:".
                    // With no blank line, the whole reply becomes the text and answerBox stays
                    // null.
                    val parts = content.split("\n\n", limit = 2)
                    val answerBox = if (parts.size > 1) parts[0] else content
                    val explanation = if (parts.size > 1) parts[1] else null
                    chatMessages.add(ChatMessage(
                        text = if (explanation != null) "Master:" else content,
                        isUser = false,
                        answerBox = if (explanation != null) answerBox.trim() else null,
                        explanation = explanation?.trim()
                    ))
                }
            }
        } else {
            val parts = content.split("\n\n", limit = 2)
            val answerBox = if (parts.size > 1) parts[0] else content
            val explanation = if (parts.size > 1) parts[1] else null
            chatMessages.add(ChatMessage(
                text = if (explanation != null) "Master:" else content,
                isUser = false,
                answerBox = if (explanation != null) answerBox.trim() else null,
                explanation = explanation?.trim()
            ))
        }
    }

    fun saveCurrentSessionHistory(user: User) {
        // Saves only after a new question in this session, and only if there is at least one
        // non-blank user text and at least one AI message.
        if (!hasActiveUserExchange) return
        if (chatMessages.isEmpty()) return
        
        val hasUserText = chatMessages.any { it.isUser && it.text.isNotBlank() }
        val hasAiMsg = chatMessages.any { !it.isUser }
        if (!hasUserText || !hasAiMsg) return

        val contentBuilder = StringBuilder()
        
        for (message in chatMessages) {
            if (message.isUser) {
                val hasText = message.text.isNotBlank()
                val hasImg = message.imageBitmap != null
                if (!hasText && !hasImg) continue
                
                // The separator goes between entries and never before the first, which matches the
                // split in loadHistory.
                if (contentBuilder.isNotEmpty()) contentBuilder.append("\n---CHAT_MSG---\n")
                // An image-only message is still written as "[USER]: " with empty text;
                // loadHistory keeps it because the image is present.
                contentBuilder.append("[USER]: ").append(message.text.trim())
                
                if (message.imageBitmap != null) {
                    val base64 = com.obtera.master.util.ImageUtils.bitmapToBase64(message.imageBitmap)
                    if (base64.isNotEmpty()) {
                        contentBuilder.append("\n[USER_IMG]: ").append(base64)
                    }
                }
            } else {
                // Joins the answer box and the explanation back with a blank line, undoing the
                // split. An empty placeholder is skipped by the blank check.
                var fullAnswer = message.answerBox ?: message.text
                val expl = message.explanation ?: ""
                if (expl.isNotEmpty()) fullAnswer += "\n\n$expl"
                
                if (fullAnswer.isNotBlank()) {
                    if (contentBuilder.isNotEmpty()) contentBuilder.append("\n---CHAT_MSG---\n")
                    contentBuilder.append("[AI]: ").append(fullAnswer.trim())
                }
            }
        }
        
        val finalContent = contentBuilder.toString().trim()
        if (finalContent.isNotBlank()) {
            // The caption is the first 30 characters of the latest user text.
            val lastUserMessage = chatMessages.lastOrNull { it.isUser }
            if (lastUserMessage == null) return
            val lastUserText = lastUserMessage.text

            // The save runs in the background. A blank returned id leaves the previous id in
            // place, and any exception is only logged.
            viewModelScope.launch {
                try {
                    val auth = com.google.firebase.auth.FirebaseAuth.getInstance()
                    val userId = auth.currentUser?.uid ?: ""
                    
                    val returnedId = com.obtera.master.OffflineContentsSpaceManagement.OfflineContentsSpaceManagmentHandler.recordService(
                        userId = userId,
                        serviceType = "AI_HISTORY",
                        content = finalContent,
                        caption = lastUserText.take(30),
                        recordId = currentSessionRecordId
                    )
                    if (returnedId.isNotBlank()) {
                        currentSessionRecordId = returnedId
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AiViewModel", "Failed to save history", e)
                }
            }
        }
    }

    fun tryAgain(user: User) {
        val lastUserMsg = chatMessages.lastOrNull { it.isUser }?.text
        if (!lastUserMsg.isNullOrBlank()) {
            // Find and remove the last AI response to "replace" it
            val lastAiIndex = chatMessages.indexOfLast { !it.isUser }
            // The latest AI reply and the latest user message are removed, and askMaster adds that
            // message again, with its image, so the question stands once in the chat and history.
            if (lastAiIndex != -1) {
                chatMessages.removeAt(lastAiIndex)
            }
            // The last user message is found after the AI reply has been removed. It must exist,
            // because lastUserMsg was non-blank.
            val lastUserEntry = chatMessages.removeAt(chatMessages.indexOfLast { it.isUser })
            askMaster(lastUserMsg, user, user.premium, image = lastUserEntry.imageBitmap)
        }
    }

    /**
     * Only writes the value to the debug log; nothing is stored.
     */
    fun recordFeedback(isLiked: Boolean) {
        android.util.Log.d("AiViewModel", "Feedback recorded: isLiked = $isLiked")
    }

    fun askMaster(
        prompt: String,
        user: User,
        isPremium: Boolean,
        image: Bitmap? = null,
        pdfText: String? = null,
        onResponse: ((String) -> Unit)? = null
    ) {
        // Returns early only when there is no prompt, image or PDF text, so an image with an empty
        // prompt is still sent.
        if (prompt.isBlank() && image == null && pdfText.isNullOrBlank()) return
        hasActiveUserExchange = true
        
        val userMessage = ChatMessage(prompt.trim(), true, imageBitmap = image)
        // When a callback is given, neither the user message nor a reply placeholder enters the
        // chat, and no history is sent. The exchange flag is still set.
        if (onResponse == null) {
            chatMessages.add(userMessage)
        }

        isLoading = true
        errorMessage = ""
        
        viewModelScope.launch {
            try {
                val history = if (onResponse == null) {
                    // dropLast(1) leaves out the message just added, because the prompt is passed
                    // separately. An AI message sends its answer and explanation joined, falls
                    // back to its text when there is no answer box, and is skipped if blank.
                    chatMessages.dropLast(1).mapNotNull { message ->
                        val textToSend = if (message.isUser) {
                            message.text
                        } else {
                            val answerStr = message.answerBox ?: ""
                            val explStr = message.explanation ?: ""
                            if (answerStr.isNotEmpty() && explStr.isNotEmpty()) {
                                "$answerStr\n\n$explStr"
                            } else if (answerStr.isEmpty()) {
                                message.text
                            } else {
                                answerStr
                            }
                        }

                        if (textToSend.isBlank()) null
                        else content(if (message.isUser) "user" else "model") { text(textToSend) }
                    }
                } else emptyList()

                var knowledgeContext = ""
                
                try {
                    // Context loading is capped at 3000 ms. On timeout, any ATP text already
                    // gathered is kept. Errors are logged, and the request continues without that
                    // context.
                    withTimeoutOrNull(3000) {
                        val gradeName = user.grade
                        val subjectNames = user.subjects

                        // Without a grade neither syllabus nor formulas are loaded
                        if (gradeName.isEmpty()) return@withTimeoutOrNull

                        val gradeId = com.obtera.master.util.SubjectUtil.getGradeId(gradeName)
                        val subjectIds = subjectNames.map { com.obtera.master.util.SubjectUtil.getSubjectId(it) }
                        
                        val atpQuery = com.obtera.master.firebase.FirebaseService.firestore
                            .collection("atps")
                            .whereEqualTo("gradeId", gradeId)
                            
                        // With no subjects, every ATP for the grade is read; otherwise only the
                        // first 10 subject ids are used in the filter.
                        val atpDocs = if (subjectIds.isEmpty()) atpQuery.get().await() else {
                            atpQuery.whereIn("subjectId", subjectIds.take(10)).get().await()
                        }
                        
                        val atpContext = atpDocs.documents.joinToString("\n\n") { doc ->
                            val subjName = doc.getString("subject") ?: ""
                            val atpContent = doc.getString("content") ?: ""
                            "ATP for $subjName:\n$atpContent"
                        }.trim()

                        if (atpContext.isNotEmpty()) {
                            knowledgeContext += "DEVELOPER ATPs (REAL-TIME SYLLABUS):\n$atpContext\n\n"
                        }

                        // Formulas are not filtered by grade or subject; only the first 30
                        // documents are read.
                        val snap = com.obtera.master.firebase.FirebaseService.firestore
                            .collection("formulas")
                            .limit(30)
                            .get().await()
                            
                        val firestoreContext = snap.documents.joinToString("\n") { doc ->
                            "Formula (${doc.getString("category") ?: ""}): ${doc.getString("description") ?: ""} - ${doc.getString("formulaText") ?: ""}"
                        }.trim()
                        
                        if (firestoreContext.isNotEmpty()) {
                            knowledgeContext += "DEVELOPER FORMULAS (VAULT):\n$firestoreContext\n\n"
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AI_CONTEXT", "Non-blocking context sync error", e)
                }
                
                // Used when no grade is set, when both queries return nothing, or when loading
                // failed early.
                if (knowledgeContext.isEmpty()) {
                    knowledgeContext = "General academic support for ${user.schoolType}."
                }

                if (onResponse != null) {
                    val result = aiService.askMaster(prompt.trim(), user, knowledgeContext, image, pdfText ?: "", history)
                    isLoading = false
                    onResponse.invoke(result)
                } else {
                    // The placeholder's index is captured once, and every chunk replaces the
                    // element at that index with a fresh copy.
                    val masterMsg = ChatMessage("", false)
                    chatMessages.add(masterMsg)
                    val msgIndex = chatMessages.indexOf(masterMsg)
                    var fullAccumulatedResponse = ""
                    
                    try {
                        aiService.askMasterStream(prompt.trim(), user, knowledgeContext, image, pdfText, history).collect { response ->
                            val chunk = response.text ?: ""
                            fullAccumulatedResponse += chunk
                            // The whole accumulated text is split again on every chunk. Chunks
                            // "x=4" then "\n\nWhy" first show the text "x=4", then the answer box
                            // "x=4" with the explanation "Why".
                            val parts = fullAccumulatedResponse.split("\n\n", limit = 2)
                            val answerBox = if (parts.size > 1) parts[0] else fullAccumulatedResponse
                            val explanation = if (parts.size > 1) parts[1] else null
                            chatMessages[msgIndex] = masterMsg.copy(
                                text = if (explanation != null) "Master:" else fullAccumulatedResponse,
                                answerBox = if (explanation != null) answerBox.trim() else null,
                                explanation = explanation?.trim()
                            )
                        }
                        // History is saved only after the stream completes without throwing.
                        saveCurrentSessionHistory(user)
                    } catch (e: Exception) {
                        errorMessage = "Master is currently unavailable: ${e.localizedMessage}"
                        // The placeholder is replaced with a retry prompt, and the finally block
                        // clears the loading state in both the success and failure cases.
                        chatMessages[msgIndex] = masterMsg.copy(text = "Master is thinking... Please ask again.")
                    } finally {
                        isLoading = false
                    }
                }
            } catch (e: Throwable) {
                // Catches any Throwable, including failures of the non-streaming call. A callback
                // then receives the error text in place of a reply.
                android.util.Log.e("AiViewModel", "Critical askMaster error", e)
                isLoading = false
                errorMessage = "Master is currently unavailable: ${e.localizedMessage}"
                onResponse?.invoke(errorMessage)
            }
        }
    }
}
