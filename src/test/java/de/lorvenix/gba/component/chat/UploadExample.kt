package de.lorvenix.gba.component.chat

import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start, not a test (README): opens the screen for -Dvideo, sends it and prints what it saw. */
@RunWith(RobolectricTestRunner::class)
class UploadExample {
    /**
     * Run this with -Dvideo=path. -Dduration, in ms and 10000 by default, supplies the duration
     * that Robolectric can't read from the file.
     */
    @Test fun upload() {
        val screen = Screen.start(Uri.fromFile(File(System.getProperty("video"))))
        Screen.onPercent(screen) { println("Fortschritt: $it") }
        Screen.compress(screen, System.getProperty("duration", "10000").toLong())
        println("Dauer: ${screen.duration} ms, Vorschaubild: ${screen.thumbnailFile}")
        screen.comment.setText(System.getProperty("comment", ""))
        screen.sendButton.performClick()
        // A 20 s timeout is not an error here. It only leads to printing Nicht gesendet.
        runCatching { Screen.waitFor { screen.isFinishing } }
        println(if (screen.isFinishing) "Gesendet" else "Nicht gesendet")
    }
}
