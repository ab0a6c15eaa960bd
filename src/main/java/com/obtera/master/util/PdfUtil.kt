/*
 * Extracts readable text from a document reached by content URI or by web URL, copying its bytes
 * into a temporary file in the app cache so that each extractor can read the file again from the
 * start. A format is picked from the lowercased file name suffix or the MIME type. PDFs go to
 * PDFBox, OOXML packages are streamed as zip entries through an XML pull parser, and legacy Office
 * files go to Apache POI. Most steps turn an error into an empty string, which lets the next
 * fallback run, ending with a raw UTF-8 read or a scan for printable byte runs. The two public
 * entry points log any failure and return an empty string.
 */
package com.obtera.master.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.util.Xml
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.poi.hslf.usermodel.HSLFSlideShow
import org.apache.poi.hssf.extractor.ExcelExtractor
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.hwpf.HWPFDocument
import org.apache.poi.hwpf.extractor.WordExtractor
import org.apache.poi.sl.extractor.SlideShowExtractor
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.ZipInputStream

object PdfUtil {
    /**
     * Runs on the IO dispatcher. The file name and MIME type are lowercased because every format
     * test in extractTextFromFile compares them case-sensitively. Any throwable, including a
     * rethrown copy error, is logged and turned into an empty string.
     */
    suspend fun extractText(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        runCatching {
            val mimeType = context.contentResolver.getType(uri)?.lowercase(Locale.ROOT) ?: ""
            val fileName = getFileName(context, uri).lowercase(Locale.ROOT)
            
            val tempFile = File.createTempFile("extract_doc", ".tmp", context.cacheDir)
            try {
                // When the resolver returns no stream, the copy is skipped and extraction runs on
                // an empty temp file.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    tempFile.outputStream().use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                // Deletes the partial file before rethrowing so a failed copy leaves nothing in
                // the cache. The outer runCatching then converts the error into an empty result.
                tempFile.delete()
                throw e
            }
            
            val text = extractTextFromFile(context, tempFile, fileName, mimeType)
            // A failed delete is ignored so the extracted text is still returned.
            runCatching { tempFile.delete() }
            text
        }.onFailure { Log.e("PdfUtil", "Safe extraction fallback for uri: $uri", it) }
            .getOrDefault("")
    }

    /**
     * Downloads with a 15 s connect timeout and a 30 s read timeout and follows redirects. An
     * empty MIME type is passed, so only the last URL segment can select a format.
     */
    suspend fun extractTextFromUrl(context: Context, urlString: String): String = withContext(Dispatchers.IO) {
        runCatching {
            val tempFile = File.createTempFile("temp_doc", ".tmp", context.cacheDir)
            val url = URL(urlString)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
                instanceFollowRedirects = true
            }
            try {
                connection.getInputStream().use { input ->
                    tempFile.outputStream().use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                tempFile.delete()
                throw e
            } finally {
                // Runs whether or not the download succeeded, so the connection is released on
                // both paths.
                connection.disconnect()
            }

            val lowerUrl = urlString.lowercase(Locale.ROOT)
            // The query string is kept. For a URL ending in "/docs/Report.PDF?dl=1", fileName
            // becomes "report.pdf?dl=1", which matches no suffix, so the else branch's first PDF
            // attempt is what reads it.
            val fileName = if (lowerUrl.contains("/")) lowerUrl.substringAfterLast("/") else lowerUrl
            
            val text = extractTextFromFile(context, tempFile, fileName, "")
            runCatching { tempFile.delete() }
            text
        }.onFailure { Log.e("PdfUtil", "Safe extraction fallback for URL: $urlString", it) }
            .getOrDefault("")
    }

    /**
     * Branches are tested top to bottom and the first match wins. The OOXML branches must stay
     * above the text branch because their MIME types contain "xml", which would otherwise send
     * zipped packages to a raw UTF-8 read. Callers must pass lowercase fileName and mimeType.
     */
    internal fun extractTextFromFile(context: Context, file: File, fileName: String, mimeType: String): String {
        return try {
            when {
                fileName.endsWith(".pdf") || mimeType == "application/pdf" -> {
                    extractPdfText(context, file)
                }
                fileName.endsWith(".docx") || mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> {
                    val text = extractDocxText(file)
                    // When the targeted parts produce only blank text, every XML part in the
                    // package is scanned instead.
                    if (text.isNotBlank()) text else extractOoxmlZipXml(file)
                }
                fileName.endsWith(".pptx") || mimeType == "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> {
                    val text = extractPptxText(file)
                    if (text.isNotBlank()) text else extractOoxmlZipXml(file)
                }
                fileName.endsWith(".xlsx") || mimeType == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> {
                    val text = extractXlsxText(file)
                    if (text.isNotBlank()) text else extractOoxmlZipXml(file)
                }
                fileName.endsWith(".doc") || mimeType == "application/msword" -> {
                    extractLegacyDocText(file)
                }
                fileName.endsWith(".ppt") || mimeType == "application/vnd.ms-powerpoint" -> {
                    extractLegacyPptText(file)
                }
                fileName.endsWith(".xls") || mimeType == "application/vnd.ms-excel" -> {
                    extractLegacyXlsText(file)
                }
                // Covers plain-text and source formats. The whole file is decoded as UTF-8 in one
                // read.
                fileName.endsWith(".txt") || fileName.endsWith(".text") || fileName.endsWith(".csv") || 
                fileName.endsWith(".tsv") || fileName.endsWith(".md") || fileName.endsWith(".markdown") || 
                fileName.endsWith(".json") || fileName.endsWith(".xml") || fileName.endsWith(".html") || 
                fileName.endsWith(".htm") || fileName.endsWith(".rtf") ||
                fileName.endsWith(".kt") || fileName.endsWith(".java") || fileName.endsWith(".py") || 
                fileName.endsWith(".cpp") || fileName.endsWith(".c") ||
                mimeType.startsWith("text/") || mimeType.contains("json") || mimeType.contains("xml") || 
                mimeType.contains("csv") -> {
                    file.readText(Charsets.UTF_8)
                }
                else -> {
                    // Try default PDF loading when unknown format
                    val pdfText = extractPdfText(context, file)
                    if (pdfText.isNotBlank()) {
                        pdfText
                    } else {
                        // Attempt raw XML zip parsing
                        val zipText = extractOoxmlZipXml(file)
                        if (zipText.isNotBlank()) {
                            zipText
                        } else {
                            file.readText(Charsets.UTF_8)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Reached only when a branch itself throws, for example during a raw text read. The
            // fallback repeats the zip scan and then the raw read, and any further failure yields
            // an empty string.
            Log.w("PdfUtil", "Format-specific extraction failed, using safe fallback for $fileName", e)
            runCatching { 
                val fallbackZip = extractOoxmlZipXml(file)
                if (fallbackZip.isNotBlank()) fallbackZip else file.readText(Charsets.UTF_8)
            }.getOrDefault("")
        }
    }

    private fun extractPdfText(context: Context, file: File): String {
        return try {
            // PDFBox-Android needs its resources initialised with a Context before a document is
            // loaded, so init runs on every call ahead of PDDocument.load.
            PDFBoxResourceLoader.init(context)
            PDDocument.load(file).use { document ->
                val stripper = PDFTextStripper()
                stripper.getText(document) ?: ""
            }
        } catch (e: Throwable) {
            Log.e("PdfUtil", "PDFBox extraction failed", e)
            ""
        }
    }

    /**
     * Streams the package once and keeps the main document part plus any header and footer parts.
     * Their texts are joined with newlines in archive order, so a header stored before the body
     * also appears before it.
     */
    private fun extractDocxText(file: File): String {
        return try {
            val builder = StringBuilder()
            ZipInputStream(file.inputStream()).use { zipInput ->
                var entry = zipInput.nextEntry
                while (entry != null) {
                    val name = entry.name
                    if (name == "word/document.xml" || name.startsWith("word/header") || name.startsWith("word/footer")) {
                        val content = zipInput.readBytes()
                        val extracted = parseXmlTextNodes(content, listOf("w:t", "t"))
                        if (extracted.isNotBlank()) {
                            if (builder.isNotEmpty()) builder.append("\n")
                            builder.append(extracted)
                        }
                    }
                    zipInput.closeEntry()
                    entry = zipInput.nextEntry
                }
            }
            builder.toString().trim()
        } catch (e: Throwable) {
            Log.w("PdfUtil", "Native docx stream parsing failed, trying fallback", e)
            ""
        }
    }

    /**
     * The slide counter advances only for parts that yield text, and notes slides get their own
     * label too. For example, if slide1.xml is blank and slide2.xml has text, that text is
     * labelled "Slide 1", following archive order rather than the number in the part name.
     */
    private fun extractPptxText(file: File): String {
        return try {
            val builder = StringBuilder()
            ZipInputStream(file.inputStream()).use { zipInput ->
                var entry = zipInput.nextEntry
                var slideNum = 1
                while (entry != null) {
                    val name = entry.name
                    if (name.matches(Regex("ppt/slides/slide\\d+\\.xml")) || name.matches(Regex("ppt/notesSlides/notesSlide\\d+\\.xml"))) {
                        val content = zipInput.readBytes()
                        val extracted = parseXmlTextNodes(content, listOf("a:t", "t"))
                        if (extracted.isNotBlank()) {
                            builder.append("\n--- Slide $slideNum ---\n").append(extracted).append("\n")
                            slideNum++
                        }
                    }
                    zipInput.closeEntry()
                    entry = zipInput.nextEntry
                }
            }
            builder.toString().trim()
        } catch (e: Throwable) {
            Log.w("PdfUtil", "Native pptx stream parsing failed", e)
            ""
        }
    }

    /**
     * ZipInputStream reads forward only, and sharedStrings.xml can sit before or after the
     * worksheets. The first pass therefore collects shared strings and a second pass opens the
     * file again for the sheets. The two lists are reported in separate sections, and sheet <v>
     * contents are copied as written.
     */
    private fun extractXlsxText(file: File): String {
        return try {
            val sharedStrings = mutableListOf<String>()
            val sheetValues = mutableListOf<String>()
            
            // Parse shared strings
            ZipInputStream(file.inputStream()).use { zipInput ->
                var entry = zipInput.nextEntry
                while (entry != null) {
                    if (entry.name == "xl/sharedStrings.xml") {
                        val content = zipInput.readBytes()
                        // Every matching text node becomes its own entry, so a shared string built
                        // from several rich-text runs adds several entries.
                        sharedStrings.addAll(parseAllXmlTags(content, listOf("t", "si")))
                    }
                    zipInput.closeEntry()
                    entry = zipInput.nextEntry
                }
            }
            
            // Parse worksheets
            ZipInputStream(file.inputStream()).use { zipInput ->
                var entry = zipInput.nextEntry
                while (entry != null) {
                    val name = entry.name
                    if (name.matches(Regex("xl/worksheets/sheet\\d+\\.xml"))) {
                        val content = zipInput.readBytes()
                        val extracted = parseXmlTextNodes(content, listOf("v", "t"))
                        if (extracted.isNotBlank()) {
                            sheetValues.add(extracted)
                        }
                    }
                    zipInput.closeEntry()
                    entry = zipInput.nextEntry
                }
            }
            
            val result = StringBuilder()
            if (sharedStrings.isNotEmpty()) {
                // For shared strings "Name" and "Age", this section reads "Spreadsheet Data:\nName
                // | Age". Sheets are separated by "\n---\n" in the next section.
                result.append("Spreadsheet Data:\n").append(sharedStrings.joinToString(" | "))
            }
            if (sheetValues.isNotEmpty()) {
                result.append("\n\nSheet Values:\n").append(sheetValues.joinToString("\n---\n"))
            }
            result.toString().trim()
        } catch (e: Throwable) {
            Log.w("PdfUtil", "Native xlsx stream parsing failed", e)
            ""
        }
    }

    /**
     * Serves as the generic fallback. It captures every text node of every .xml entry except those
     * whose names start with "_rels" or "[Content_Types]". It returns an empty string when no
     * entry yields text or when reading fails.
     */
    private fun extractOoxmlZipXml(file: File): String {
        return try {
            val builder = StringBuilder()
            ZipInputStream(file.inputStream()).use { zipInput ->
                var entry = zipInput.nextEntry
                while (entry != null) {
                    val name = entry.name
                    // Entries are read with readBytes, so each whole part is held in memory before
                    // parsing.
                    if (name.endsWith(".xml") && !name.startsWith("_rels") && !name.startsWith("[Content_Types]")) {
                        val content = zipInput.readBytes()
                        val extracted = parseXmlTextNodes(content, null)
                        if (extracted.isNotBlank()) {
                            if (builder.isNotEmpty()) builder.append("\n")
                            builder.append(extracted)
                        }
                    }
                    zipInput.closeEntry()
                    entry = zipInput.nextEntry
                }
            }
            builder.toString().trim()
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * Uses POI's HWPF reader. On any failure it returns the printable runs found in the raw bytes
     * instead of an empty string.
     */
    private fun extractLegacyDocText(file: File): String {
        return try {
            val doc = HWPFDocument(file.inputStream())
            val text = WordExtractor(doc).text
            doc.close()
            text ?: ""
        } catch (e: Throwable) {
            cleanBinaryStrings(file)
        }
    }

    /**
     * Uses POI's HSLF reader. On any failure it falls back to the printable-run scan.
     */
    private fun extractLegacyPptText(file: File): String {
        return try {
            val ppt = HSLFSlideShow(file.inputStream())
            val text = SlideShowExtractor(ppt).text
            ppt.close()
            text ?: ""
        } catch (e: Throwable) {
            cleanBinaryStrings(file)
        }
    }

    /**
     * Uses POI's HSSF workbook and Excel extractor. On any failure it falls back to the
     * printable-run scan.
     */
    private fun extractLegacyXlsText(file: File): String {
        return try {
            val workbook = HSSFWorkbook(file.inputStream())
            val text = ExcelExtractor(workbook).text
            workbook.close()
            text ?: ""
        } catch (e: Throwable) {
            cleanBinaryStrings(file)
        }
    }

    /**
     * Only the most recently opened tag is remembered, with no stack, so text after a closing tag
     * is attributed to the last start tag seen. Paragraph and row starts add a newline, cell
     * starts add a tab, and each captured text gets a trailing space. For example,
     * <w:p><w:t>Hi</w:t></w:p><w:p><w:t>there</w:t></w:p> builds "\nHi \nthere " and returns "Hi
     * \nthere". A null targetTags captures all text.
     */
    private fun parseXmlTextNodes(xmlBytes: ByteArray, targetTags: List<String>?): String {
        val builder = StringBuilder()
        try {
            val parser: XmlPullParser = Xml.newPullParser()
            parser.setInput(ByteArrayInputStream(xmlBytes), "UTF-8")
            
            var eventType = parser.eventType
            var currentTag = ""
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        currentTag = parser.name ?: ""
                        if (currentTag.equals("p", ignoreCase = true) || currentTag.endsWith(":p")) {
                            builder.append("\n")
                        } else if (currentTag.equals("row", ignoreCase = true) || currentTag.endsWith(":row")) {
                            builder.append("\n")
                        } else if (currentTag.equals("c", ignoreCase = true) || currentTag.endsWith(":c")) {
                            builder.append("\t")
                        }
                    }
                    XmlPullParser.TEXT -> {
                        // Each text node is trimmed and whitespace-only nodes are dropped. Runs
                        // "Hel" and "lo" in separate tags therefore come out as "Hel lo".
                        val text = parser.text?.trim() ?: ""
                        if (text.isNotEmpty()) {
                            // Check if we should capture text inside this tag
                            // A tag matches by its whole local name, so "t" takes w:t but not
                            // w:instrText (field codes) or w:delText (tracked deletions).
                            val shouldCapture = targetTags == null || targetTags.any { 
                                currentTag.endsWith(":$it", ignoreCase = true) || currentTag.equals(it, ignoreCase = true) 
                            }
                            if (shouldCapture) {
                                builder.append(text).append(" ")
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Throwable) {
            // Ignore malformed XML and keep the text read so far
        }
        // Collapses any newline, whitespace, newline sequence to one newline. For example, an
        // empty paragraph giving "\n\t\n" becomes "\n". Leading and trailing whitespace is then
        // removed.
        return builder.toString().replace(Regex("\\n\\s*\\n"), "\n").trim()
    }

    /**
     * Returns each matching text node as a separate item. Unlike parseXmlTextNodes, a tag matches
     * when its name merely ends with a target, with or without a prefix colon. A parse error
     * returns what was gathered so far.
     */
    private fun parseAllXmlTags(xmlBytes: ByteArray, targetTags: List<String>): List<String> {
        val results = mutableListOf<String>()
        try {
            val parser: XmlPullParser = Xml.newPullParser()
            parser.setInput(ByteArrayInputStream(xmlBytes), "UTF-8")
            
            var eventType = parser.eventType
            var currentTag = ""
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        currentTag = parser.name ?: ""
                    }
                    XmlPullParser.TEXT -> {
                        val text = parser.text?.trim() ?: ""
                        if (text.isNotEmpty() && targetTags.any { 
                            currentTag.endsWith(it, ignoreCase = true) || currentTag.equals(it, ignoreCase = true) 
                        }) {
                            results.add(text)
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Throwable) {
            // Return whatever was collected before the parse error
        }
        return results
    }

    /**
     * Keeps runs of printable ASCII, newline or tab that are at least four characters long, joined
     * by spaces. A byte is converted with sign extension, so every byte of 0x80 or above becomes a
     * character beyond '~' and ends the run. For example, bytes "ab", 0x00, "Text", 0x00 give
     * "Text".
     */
    private fun cleanBinaryStrings(file: File): String {
        return try {
            val bytes = file.readBytes()
            val builder = StringBuilder()
            var currentWord = StringBuilder()
            for (b in bytes) {
                val c = b.toInt().toChar()
                if (c in ' '..'~' || c == '\n' || c == '\t') {
                    currentWord.append(c)
                } else {
                    if (currentWord.length >= 4) {
                        builder.append(currentWord).append(" ")
                    }
                    currentWord.clear()
                }
            }
            // Flushes a qualifying run that reaches the end of the file, with no trailing space.
            if (currentWord.length >= 4) {
                builder.append(currentWord)
            }
            builder.toString().trim()
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * Content URIs are asked for their display name, and any query error is swallowed. Otherwise,
     * or when the column is missing, the text after the last '/' of the URI path is used, so
     * "/storage/docs/a.PDF" gives "a.PDF". It returns an empty string when the URI has no path.
     */
    internal fun getFileName(context: Context, uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            runCatching {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val indexName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (indexName >= 0) {
                            result = cursor.getString(indexName)
                        }
                    }
                }
            }
        }
        if (result == null) {
            result = uri.path
            // With no '/' in the path, the whole path is kept as the name.
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result ?: ""
    }
}
