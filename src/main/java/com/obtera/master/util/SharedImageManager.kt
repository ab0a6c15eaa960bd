/*
 * Holds a single process-wide bitmap that any caller can set, read or clear.
 */
package com.obtera.master.util

import android.graphics.Bitmap

object SharedImageManager {
    var bitmap: Bitmap? = null

    fun clear() {
        bitmap = null
    }
}
