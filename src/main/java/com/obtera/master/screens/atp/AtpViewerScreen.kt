/*
 * Loads a PDF from pdfUrl, or from the newest matching record in the Firestore "atps" collection,
 * and shows its pages in a scrolling list. A LaunchedEffect finds the URL and loads the document
 * on the IO dispatcher. It then sets either document or message, and the Scaffold body uses those
 * two states to show the message, a spinner or the page list. Each PdfPage renders its page
 * through the single PDFRenderer for the document, one render at a time under renderLock. A
 * DisposableEffect closes the document once it is replaced or the screen leaves.
 */
package com.obtera.master.screens.atp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.util.AppState
import com.obtera.master.util.SubjectUtil
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

// One page is rendered at a time: PDFRenderer shares the document's parsing state between calls.
private val renderLock = Mutex()

/**
 * Shows the document at pdfUrl (a paper, memo or formula sheet), or else the ATP uploaded for the
 * subject and grade, page by page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AtpViewerScreen(subject: String, grade: String, onBack: () -> Unit, pdfUrl: String? = null) {
    val context = LocalContext.current
    var document by remember { mutableStateOf<PDDocument?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // The effect is keyed on all three arguments, so a new subject, grade or URL starts the lookup
    // again. A null or blank pdfUrl falls back to the Firestore query. A failed query becomes null
    // through getOrNull and ends in the message below. A record with no timestamp counts as 0, so
    // among records stamped 100, 200 and none, the one stamped 200 supplies the URL.
    LaunchedEffect(subject, grade, pdfUrl) {
        val url = pdfUrl?.takeIf { it.isNotBlank() } ?: runCatching {
            // The newest ATP wins when the developer uploaded more than one for the pair.
            FirebaseService.firestore.collection("atps")
                .whereEqualTo("gradeId", SubjectUtil.getGradeId(grade))
                .whereEqualTo("subjectId", SubjectUtil.getSubjectId(subject))
                .get().await().documents
                .maxByOrNull { it.getLong("timestamp") ?: 0L }
                ?.getString("pdfUrl")
        }.getOrNull()
        if (url.isNullOrBlank()) {
            message = "No ATP has been uploaded for $subject ($grade) yet."
            return@LaunchedEffect
        }
        // PDFBoxResourceLoader.init runs before loading because PdfBox-Android needs its resources
        // set up first. Any failure to open the stream or parse the PDF is caught and yields null,
        // which the next lines turn into a message.
        document = withContext(Dispatchers.IO) {
            runCatching {
                PDFBoxResourceLoader.init(context)
                URL(url).openStream().use { PDDocument.load(it) }
            }.getOrNull()
        }
        // While loading, both document and message are null, and the body shows that as a spinner.
        if (document == null) message = "This document could not be opened."
    }
    // The document in hand is captured, so leaving the screen closes the one that was shown.
    val shown = document
    // When document goes from null to a loaded PDF, the earlier effect disposes with null and
    // closes nothing.
    DisposableEffect(shown) { onDispose { shown?.close() } }

    // The title reads "<subject> ATP" only when no pdfUrl was given, and the background color
    // follows AppState.isDarkMode.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (pdfUrl.isNullOrBlank()) "$subject ATP" else "$subject $grade", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsAtpViewerScreen.backIcon)
                }
            )
        },
        containerColor = if (AppState.isDarkMode()) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        val doc = document
        when {
            message != null -> Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                Text(message!!, color = Color.Gray, textAlign = TextAlign.Center)
            }
            doc == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> {
                // The renderer is remembered per document, so every page shares one renderer.
                val renderer = remember(doc) { PDFRenderer(doc) }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // items composes pages lazily; page is zero-based, and PdfPage adds 1 for its
                    // labels.
                    items(doc.numberOfPages) { page -> PdfPage(renderer, page) }
                }
            }
        }
    }
}

/**
 * Each page is rendered when it scrolls into view, so a long document never holds every page's
 * bitmap at once.
 */
@Composable
private fun PdfPage(renderer: PDFRenderer, page: Int) {
    // The state is null while the page renders and becomes a Result when the render ends; it is
    // keyed on renderer and page, so a reused slot renders again.
    val bitmap by produceState<Result<Bitmap>?>(null, renderer, page) {
        value = withContext(Dispatchers.IO) {
            // Scale 1.5 makes the bitmap 1.5 times the page size in points, so a page 612 points
            // wide becomes 918 pixels wide. An exception is kept in the Result instead of being
            // thrown, so one bad page does not stop the others.
            renderLock.withLock { runCatching { renderer.renderImage(page, 1.5f) } }
        }
    }
    val b = bitmap
    // The 480dp placeholder keeps space for a page that is not yet drawn: a spinner while it
    // renders, text after a failure.
    if (b == null || b.isFailure) {
        Box(Modifier.fillMaxWidth().height(480.dp), contentAlignment = Alignment.Center) {
            if (b == null) CircularProgressIndicator() else Text("Page ${page + 1} could not be shown.", color = Color.Gray)
        }
    } else {
        // getOrThrow cannot throw here because the failure case was handled above.
        Image(
            bitmap = b.getOrThrow().asImageBitmap(),
            contentDescription = "Page ${page + 1}",
            modifier = Modifier.fillMaxWidth().background(Color.White),
            contentScale = ContentScale.FillWidth
        )
    }
}
