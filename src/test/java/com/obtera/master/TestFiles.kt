package com.obtera.master

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import java.io.File

/** Text that Markwon draws lives in TextViews, outside the semantics tree. */
fun Activity.viewTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        if (v is TextView) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return out
}

/** A one-page PDF holding a filled box, in the cache under [name]. */
fun Context.blankPdf(name: String): File {
    val file = File(cacheDir, name)
    PDFBoxResourceLoader.init(this)
    PDDocument().use { doc ->
        val page = PDPage().also { doc.addPage(it) }
        PDPageContentStream(doc, page).use { it.addRect(72f, 600f, 300f, 100f); it.fill() }
        doc.save(file)
    }
    return file
}
