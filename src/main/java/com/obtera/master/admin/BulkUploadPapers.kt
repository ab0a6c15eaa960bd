/*
 * Uploads each paper and memo PDF pair to Firebase Storage, extracts the text of both files, and
 * saves one Firestore document per pair in the "exams" collection. Grade, subject, year and term
 * come from shared Compose state. Progress is updated after each pair. The six selection states
 * are cleared only when every pair succeeds. The loading flag and progress are reset whatever the
 * outcome.
 */
package com.obtera.master.admin

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.util.PdfUtil
import com.obtera.master.util.SubjectUtil
import kotlinx.coroutines.tasks.await

internal suspend fun bulkUploadPapers(
    uploads: List<Triple<String, Uri?, Uri?>>,
    context: Context,
    isLoading: MutableState<Boolean>,
    grade: MutableState<String>,
    subject: MutableState<String>,
    year: MutableState<String>,
    term: MutableState<String>,
    progress: MutableFloatState,
    p1PaperUri: MutableState<Uri?>,
    p1MemoUri: MutableState<Uri?>,
    p2PaperUri: MutableState<Uri?>,
    p2MemoUri: MutableState<Uri?>,
    p3PaperUri: MutableState<Uri?>,
    p3MemoUri: MutableState<Uri?>
) {
    isLoading.value = true

    try {

        val total = uploads.size
        var completed = 0

        // The paper label sets the storage folder and is saved as paperNumber.
        for ((paper, paperFile, memoFile) in uploads) {

            // One millisecond value is shared by both file names and the document, so a paper file
            // and its memo file can be matched.
            val timestamp = System.currentTimeMillis()

            // The path uses the untrimmed state values, while the document stores trimmed ones.
            val basePath =
                "exams/${grade.value}/${subject.value}/${year.value}/${term.value}/${paper}"

            // -------- PAPER UPLOAD --------
            val paperRef = FirebaseService.storage.reference
                .child("$basePath/paper_$timestamp.pdf")

            // A null Uri throws here and is caught below, which ends the batch.
            paperRef.putFile(paperFile!!).await()
            val paperUrl = paperRef.downloadUrl.await().toString()

            // -------- MEMO UPLOAD --------
            val memoRef = FirebaseService.storage.reference
                .child("$basePath/memo_$timestamp.pdf")

            memoRef.putFile(memoFile!!).await()
            val memoUrl = memoRef.downloadUrl.await().toString()

            // -------- PDF TEXT EXTRACTION --------
            val paperText = PdfUtil.extractText(context, paperFile)
            val memoText = PdfUtil.extractText(context, memoFile)

            // -------- FIRESTORE SAVE --------
            val data = mapOf(
                "grade" to grade.value.trim(),
                "gradeId" to SubjectUtil.getGradeId(grade.value),
                "subject" to subject.value.trim(),
                "subjectId" to SubjectUtil.getSubjectId(subject.value),
                "year" to year.value.trim(),
                "term" to term.value.trim(),
                "paperNumber" to paper,
                "paperUrl" to paperUrl,
                "memoUrl" to memoUrl,
                "paperText" to paperText,
                "memoText" to memoText,
                "timestamp" to timestamp
            )

            // add() lets Firestore generate the document ID.
            FirebaseService.firestore.collection("exams")
                .add(data).await()

            // With three uploads, finishing the second pair sets progress to 2/3, about 0.67. An
            // empty list skips the loop, so no division happens.
            completed++
            progress.floatValue = completed.toFloat() / total
        }

        Toast.makeText(context, "Bulk Upload Successful", Toast.LENGTH_SHORT).show()

        // Clear all selections
        p1PaperUri.value = null
        p1MemoUri.value = null
        p2PaperUri.value = null
        p2MemoUri.value = null
        p3PaperUri.value = null
        p3MemoUri.value = null

    } catch (e: Exception) {
        // Pairs saved before the failure stay saved, and the selections are not cleared.
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        isLoading.value = false
        progress.floatValue = 0f
    }
}
