package de.lorvenix.gba.component.chat

import android.content.Context
import android.media.MediaMetadataRetriever

object VideoUtils {
    /** The video's duration in ms, as its metadata gives it. */
    fun getDuration(context: Context, path: String): Long {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // A video whose metadata has no duration gives 0. A non-numeric value throws
            // NumberFormatException.
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
        } finally {
            retriever.release()
        }
    }
}
