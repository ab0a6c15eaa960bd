/*
 * Decodes images from a content URI or a file path into bitmaps, downsampled by a power of two
 * until both sides fit within 2048 pixels, and converts bitmaps to and from Base64 JPEG text. Each
 * decoder first measures the image with a bounds-only pass, hands that size to
 * calculateInSampleSize, then decodes again with the same options object. Failures, including
 * running out of memory, come back as null or an empty string.
 */
package com.obtera.master.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

object ImageUtils {

    private const val MAX_IMAGE_DIMENSION = 2048

    fun getSafeBitmap(context: Context, uri: Uri): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            // The bounds pass consumes this stream, so a fresh one is opened below for the real
            // decode.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options)
            }

            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION)
            options.inJustDecodeBounds = false

            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            null
        }
    }

    fun getSafeBitmap(filePath: String): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(filePath, options)

            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION)
            options.inJustDecodeBounds = false

            BitmapFactory.decodeFile(filePath, options)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Example with 2048 limits: 5000x3000 tries 2, where 2500 is still too wide, then 4, giving
     * 1250x750, so it returns 4. Unmeasured or already small sizes return 1.
     */
    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            // Double the sample size until both dimensions fit
            while (height / inSampleSize > reqHeight || width / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    fun bitmapToBase64(bitmap: Bitmap): String {
        return try {
            // Resize to at most 400px on the longer side
            val maxDim = 400f
            // Only scales down: 1000x500 gets ratio 0.4 and becomes 400x200, while 300x200 keeps
            // ratio 1 and its size.
            val ratio = min(1f, maxDim / max(bitmap.width, bitmap.height))
            val w = (bitmap.width * ratio).toInt()
            val h = (bitmap.height * ratio).toInt()
            val resized = Bitmap.createScaledBitmap(bitmap, w, h, true)
            
            val stream = ByteArrayOutputStream()
            resized.compress(Bitmap.CompressFormat.JPEG, 70, stream)
            Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }
    }

    fun base64ToBitmap(base64: String): Bitmap? {
        return try {
            // Malformed Base64 throws and gives null. Bytes that are not an image give null from
            // decodeByteArray.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }
}
