/*
 * Drives the upload screen in Robolectric tests. start creates the screen with a fixed chat's
 * extras. compress waits for the compressor's output file, registers its metadata and an optional
 * frame, then runs the main looper until sending is possible. waitFor is the polling loop both
 * use, and onPercent reports each new percent text.
 */
package de.lorvenix.gba.component.chat

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.*
import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever.*
import java.time.Duration

/** Starts the upload screen as the chat does, without running the main looper's queue. */
object Screen {
    /**
     * Only create runs. The file URI goes in as a string, and only when uri is not null.
     */
    fun start(uri: Uri?) = Robolectric.buildActivity(ChatVideoUploadCompressorActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChatVideoUploadCompressorActivity::class.java)
            .putExtra(ChatVideoUploadActivity.PARA_CHAT_ID, "chat7")
            .putExtra(ChatVideoUploadActivity.PARA_CHAT_PASSWD, "geheim")
            .putExtra(ChatVideoUploadActivity.PARA_DISPLAYNAME, "Urlaub.MP4")
            .apply { uri?.let { putExtra(ChatVideoUploadActivity.PARA_FILE_URI, "$it") } }).create().get()

    /** Waits until [done], for 20 s at most, running the main looper unless [idle] is false. */
    fun waitFor(idle: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        do {
            // The deadline is checked before each step, so a condition that never holds throws
            // "timed out" after 20 s.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        } while (!done())
    }

    fun onPercent(screen: ChatVideoUploadCompressorActivity, shown: (String) -> Unit) =
        screen.progressPercent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = shown(s.toString())
        })

    /** Compresses until the send button shows, giving Robolectric the media facts it can't read. */
    fun compress(screen: ChatVideoUploadCompressorActivity, durationMs: Long, frame: Boolean = true) {
        // Reading the result file throws until it is set. The looper stays still here, so the
        // success callback posted to the main looper waits until the metadata below exists.
        waitFor(false) { runCatching { screen.compressedResultFile }.isSuccess }
        val path = screen.compressedResultFile.absolutePath
        addMetadata(path, METADATA_KEY_DURATION, "$durationMs")
        addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "320")
        addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "240")
        // The frame is keyed at durationMs × 500 µs, half the clip, so 4321 ms gives 2,160,500 µs.
        if (frame) addFrame(path, durationMs * 500, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        waitFor { screen.sendButton.visibility == View.VISIBLE }
    }
}
