package com.obtera.master.util

object TextSplitter {
    /**
     * Splits a long string into chunks of approximately [chunkSize] characters.
     * It tries to split at the nearest paragraph break (newline).
     */
    fun splitText(text: String, chunkSize: Int = 20000): List<String> {
        // Short input yields one trimmed chunk, even if empty. Later empty chunks are dropped.
        if (text.length <= chunkSize) return listOf(text.trim())

        val chunks = mutableListOf<String>()
        var start = 0

        while (start < text.length) {
            var end = start + chunkSize
            if (end >= text.length) {
                chunks.add(text.substring(start).trim())
                break
            }

            // Split at the last newline if it lies in the second half of the chunk
            val splitPoint = text.substring(start, end).lastIndexOf('\n')
            var skip = 0
            // Example with chunkSize 100: a newline at offset 80 ends the chunk there, and the
            // next chunk starts at 81. At offset 50 or less the cut is a hard 100.
            if (splitPoint != -1 && splitPoint > chunkSize / 2) {
                end = start + splitPoint
                // Skip the newline itself for the next chunk
                skip = 1
            }

            val chunk = text.substring(start, end).trim()
            if (chunk.isNotEmpty()) {
                chunks.add(chunk)
            }
            start = end + skip
        }

        return chunks
    }
}
