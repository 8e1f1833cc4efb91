// Stand-in for LightCompressor, which Maven Central doesn't serve: real transcoding needs the device's
// codecs, so this copies the video unchanged, with the library's calls and callbacks.
package com.abedelazizshe.lightcompressorlibrary

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import java.io.File
import kotlin.concurrent.thread

interface CompressionListener {
    fun onStart()
    fun onSuccess()
    fun onFailure(failureMessage: String)
    fun onProgress(percent: Float)
    fun onCancelled()
}

enum class VideoQuality { HIGH }

object VideoCompressor {
    /** Copies [srcUri] to [destPath] in 64 KiB steps on a worker thread, then to [streamableFile]. */
    fun start(context: Context, srcUri: Uri, destPath: String, streamableFile: String?,
              listener: CompressionListener, configuration: Configuration) = thread {
        try {
            listener.onStart()
            val bytes = context.contentResolver.openInputStream(srcUri)!!.use { it.readBytes() }
            File(destPath).outputStream().use { out ->
                for (at in bytes.indices step 65536) {
                    val n = minOf(65536, bytes.size - at)
                    out.write(bytes, at, n)
                    listener.onProgress((at + n) * 100f / bytes.size)
                }
            }
            streamableFile?.let { File(destPath).copyTo(File(it), true) }
            Handler(Looper.getMainLooper()).post(listener::onSuccess)
        } catch (e: Exception) {
            listener.onFailure(e.toString())
        }
    }
}
