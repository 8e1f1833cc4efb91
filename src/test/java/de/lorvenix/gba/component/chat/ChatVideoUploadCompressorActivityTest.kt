/*
 * Robolectric tests of the chat's video upload screen, each started through Screen with a
 * generated clip. Tests that send point Appack at a MockWebServer first. They cover the toolbar,
 * the progress text while the clip is written, the PNG thumbnail, the multipart request, failed
 * sends, closing, and getMediaPath on content URIs.
 */
package de.lorvenix.gba.component.chat

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.ActionBar
import de.lorvenix.R
import de.lorvenix.de.appack.api.chat.Appack
import de.lorvenix.gba.GbaApplication
import okhttp3.Credentials
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatVideoUploadCompressorActivityTest {
    /**
     * The cast needs Robolectric to build the application as GbaApplication.
     */
    private val app = RuntimeEnvironment.getApplication() as GbaApplication

    // The stand-in's 64 KiB steps come to 45.9 %, 91.8 % and 100 % of these bytes.
    private val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(142_780) { it.toByte() }) }

    /**
     * This fails if the toolbar's background is not a ColorDrawable.
     */
    private fun colour(screen: Activity) = (screen.findViewById<View>(R.id.toolbar).background as ColorDrawable).color

    private fun compressed() = Screen.start(Uri.fromFile(video)).also { Screen.compress(it, 4321) }

    @Test fun opensWithTitleUpArrowAndToolbarColour() {
        val screen = Screen.start(null)
        assertEquals("Video hochladen", screen.title)
        assertTrue(screen.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals(0xFF1565C0.toInt(), colour(screen))
        assertEquals(View.GONE, screen.sendButton.visibility)
        // The DTO is shared and mutable, so blanking its colour changes the toolbar of screens
        // started afterwards.
        app.appColorDTO.aos_headerBgColor = " "
        assertEquals(0xFF2E7D32.toInt(), colour(Screen.start(null)))
    }

    @Test fun compressesWithProgressToTheSendButton() {
        val screen = Screen.start(Uri.fromFile(video))
        val shown = mutableListOf<String>()
        Screen.onPercent(screen) { shown += it }
        Screen.compress(screen, 4321)
        // The first 64 KiB step, 65,536 × 100 / 142,780 = 45.9, shows cut down to "45%". No entry
        // is expected for the 91.8 % step, and the end value comes in two forms.
        assertEquals(listOf("45%", "100%", "100 %"), shown)
        assertEquals(View.GONE, screen.progressBar.visibility)
        assertEquals(View.VISIBLE, screen.sendLabel.visibility)
        // 4321 is the duration that Screen.compress registered as metadata.
        assertEquals(4321L, screen.duration)
    }

    @Test fun makesThePngThumbnailInTheCache() {
        val thumb = compressed().thumbnailFile
        assertEquals(app.cacheDir, thumb.parentFile)
        // Bytes 1 to 3 of every PNG file spell PNG.
        assertEquals("PNG", String(thumb.readBytes(), 1, 3))
    }

    @Test fun sendsVideoThumbnailAndCommentThenCloses() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev42")
        // Two replies, one for each of this test's two sends.
        val server = MockWebServer().apply { repeat(2) { enqueue(MockResponse().setBody("{}")) } }
        Appack.chatServerUrl = server.url("/").toString()
        val screen = compressed()
        screen.comment.setText("Grüße vom See")
        screen.sendButton.performClick()
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/chat/chat7/video", request.path)
        // Basic auth is built from the chat id and password extras.
        assertEquals(Credentials.basic("chat7", "geheim"), request.getHeader("Authorization"))
        val body = request.body.readUtf8()
        // Text parts are matched alone on their line, so they must go as plain text without JSON
        // quotes. The file part's name is the display name in lower case.
        for (part in listOf("\"file\"; filename=\"urlaub.mp4\"", "\"image\"; filename=\"${screen.thumbnailFile.name}\"",
            "\nGrüße vom See\r", "\n4321\r", "\ndev42\r", "\n${app.appId}\r")) assertTrue(part, part in body)
        Screen.waitFor { screen.isFinishing }
        // No frame is registered here, so the second request must carry no image part.
        Screen.start(Uri.fromFile(video)).also { Screen.compress(it, 1, false) }.sendButton.performClick()
        assertFalse("\"image\"" in server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8())
    }

    @Test fun failedUploadsKeepTheScreenOpenToSendAgain() {
        val server = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)) }
        Appack.chatServerUrl = server.url("/").toString()
        val screen = compressed()
        // The first pass meets the queued 500 reply and the second meets a shut-down server. Both
        // must end with the same toast and the send button shown again.
        repeat(2) {
            screen.sendButton.performClick()
            Screen.waitFor { screen.uploadProgress.visibility == View.GONE }
            assertEquals(View.VISIBLE, screen.sendButton.visibility)
            assertEquals("Senden fehlgeschlagen", ShadowToast.getTextOfLatestToast())
            server.shutdown()
        }
    }

    @Test fun upAndBackClose() {
        val up = Screen.start(null)
        shadowOf(up).clickMenuItem(android.R.id.home)
        val back = Screen.start(null)
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(up.isFinishing && back.isFinishing)
    }

    @Test fun mediaPathIsACopyWithoutDataColumnAndBlankWithoutCursor() {
        val uri = Uri.parse("content://videos/1")
        // Only close is changed, to do nothing, so the screen can close the cursor.
        shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() { override fun close() {} })
        shadowOf(app.contentResolver).registerInputStream(uri, "Videodaten".byteInputStream())
        val screen = Screen.start(null)
        // The path names a file that holds the bytes of the URI's stream.
        assertEquals("Videodaten", File(screen.getMediaPath(app, uri)).readText())
        // A URI with no registered cursor gives an empty path.
        assertEquals("", screen.getMediaPath(app, Uri.parse("content://unknown/2")))
    }
}
