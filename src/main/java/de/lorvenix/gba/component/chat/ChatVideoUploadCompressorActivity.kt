/*
 * Takes a video URI from the launching intent, shows a preview, compresses the video into the
 * cache directory, makes a PNG thumbnail of the result and uploads both, with an optional comment,
 * to the chat server as a multipart request. onCreate reads the extras and calls processVideo. The
 * compression listener's onSuccess records the duration, reveals the send controls and calls
 * createThumb. Tapping send runs sendCompressedVideo, which reads the compressedResultFile,
 * thumbnailFile and duration fields set during compression. A successful upload finishes the
 * activity, and a failed one restores the send controls and shows a toast.
 */
package de.lorvenix.gba.component.chat

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.database.Cursor
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.VideoQuality
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import com.bumptech.glide.Glide
import com.esotericsoftware.minlog.Log
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wang.avi.AVLoadingIndicatorView

import de.lorvenix.R
import de.lorvenix.de.appack.api.chat.Appack
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.utils.StringUtils
import de.lorvenix.portal.dto.component.chat.ChatMessage

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ChatVideoUploadCompressorActivity : AppCompatActivity() {
    lateinit var application: GbaApplication
    lateinit var chatId: String
    lateinit var chatPasswd: String
    lateinit var displayName: String
    lateinit var previewImage: ImageView
    lateinit var progressBar: ProgressBar
    lateinit var progressStatus: TextView
    lateinit var progressPercent: TextView
    lateinit var sendButton: FloatingActionButton
    lateinit var uploadProgress: AVLoadingIndicatorView
    lateinit var sendLabel: TextView
    lateinit var comment: EditText
    /**
     * Stays null when the intent has no file URI extra, in which case processVideo does nothing
     * and no compression or preview happens.
     */
    var uri: Uri? = null

    /**
     * Assigned inside the compression coroutine and read by createThumb and the upload; the send
     * button that triggers the upload is only made visible from onSuccess.
     */
    lateinit var compressedResultFile: File
    /**
     * Only assigned once a thumbnail PNG has been written, so sendCompressedVideo checks
     * isInitialized and uploads without an image part otherwise.
     */
    lateinit var thumbnailFile: File
    /**
     * Read from the compressed file in onSuccess and sent with the upload; it stays 0 if that
     * never ran.
     */
    var duration: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_video_upload_layout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        application = this.applicationContext as GbaApplication

        previewImage = findViewById(R.id.chat_video_thumbail)
        progressStatus = findViewById(R.id.chat_video_status)
        progressPercent = findViewById(R.id.chat_video_percent)
        progressBar = findViewById(R.id.progressBar)
        comment = findViewById(R.id.comment)
        sendLabel = findViewById(R.id.sendLabel)
        sendButton = findViewById(R.id.chat_send_video_button)
        sendButton.setOnClickListener {
            sendCompressedVideo()
        }
        uploadProgress = findViewById(R.id.uploadProgress)


        // A non-blank configured header colour string is parsed; otherwise the application's own
        // colour value is used.
        if(StringUtils.isNotBlank(application.appColorDTO.aos_headerBgColor))
        {
            toolbar.setBackgroundColor(
                Color.parseColor(
                    application.appColorDTO.aos_headerBgColor))
        }
        else toolbar.setBackgroundColor(application.appColor)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Video hochladen"

        val i: Intent = intent
        if (i.hasExtra(ChatVideoUploadActivity.PARA_FILE_URI)) {
            uri = Uri.parse(i.getStringExtra(ChatVideoUploadActivity.PARA_FILE_URI))
        }
        // These three extras are required: a missing one makes the !! throw and onCreate fails.
        chatId = i.getStringExtra(ChatVideoUploadActivity.PARA_CHAT_ID)!!
        chatPasswd = i.getStringExtra(ChatVideoUploadActivity.PARA_CHAT_PASSWD)!!
        displayName = i.getStringExtra(ChatVideoUploadActivity.PARA_DISPLAYNAME)!!

        processVideo(uri)
    }

    private fun processVideo(uri: Uri?) {
        uri?.let {
            Glide.with(applicationContext).load(uri).into(previewImage)
            // Compression is started from a background coroutine, so the listener's view updates
            // in onFailure and onProgress are wrapped in runOnUiThread.
            GlobalScope.launch {
                getMediaPath(applicationContext, it)
                // The millisecond timestamp keeps each run's file names distinct; the file that is
                // later uploaded is the streamableFile output, not destPath.
                compressedResultFile = File(application.cacheDir, "compressed_" + System.currentTimeMillis() + ".mp4")
                val dummyFile = File(application.cacheDir, "dummy_" + System.currentTimeMillis() + ".mp4")
                VideoCompressor.start(applicationContext, uri,
                    destPath = dummyFile.path,
                    streamableFile = compressedResultFile.path,
                    listener = object : CompressionListener {
                        override fun onCancelled() {
                            TODO("Not yet implemented")
                        }
                        override fun onFailure(failureMessage: String) {
                            Log.error(failureMessage)
                            runOnUiThread { progressStatus.text = "Komprimieren fehlgeschlagen" }
                        }
                        override fun onProgress(percent: Float) {
                            // Updates only when the truncated percent is a multiple of 5 and at
                            // most 100, e.g. 37.4 gives 37 % 5 = 2 and is skipped, while 40.9
                            // gives 40 and shows "40%".
                            if(percent <= 100 && (percent.toInt()%5) == 0)  runOnUiThread {
                                progressPercent.text = percent.toLong().toString() +"%"
                                progressBar.progress = percent.toInt()
                            }
                        }
                        override fun onStart() {
                        }
                        override fun onSuccess() {
                            progressPercent.text = "100 %"
                            progressBar.progress = 100
                            duration = VideoUtils.getDuration(applicationContext,compressedResultFile.absolutePath)
                            // The reveal is posted 50 ms later on the calling thread's looper; if
                            // that thread has no looper the block is skipped and the send controls
                            // stay hidden.
                            Looper.myLooper()?.let { looper ->
                                Handler(looper).postDelayed( {
                                    progressStatus.visibility = View.GONE
                                    progressPercent.visibility = View.GONE
                                    progressBar.visibility = View.GONE

                                    sendLabel.visibility = View.VISIBLE
                                    sendButton.visibility = View.VISIBLE
                                }, 50)
                            }

                            // Runs after the reveal has only been scheduled, so the thumbnail may
                            // still be in progress when the send button appears.
                            createThumb()
                        }
                    },
                    configuration = Configuration(VideoQuality.HIGH, 24, true))
            }


        }
    }

    fun createThumb()
    {
        // createVideoThumbnail can return null, in which case thumb!! throws inside the try below
        // and thumbnailFile stays uninitialized.
        val thumb = ThumbnailUtils.createVideoThumbnail(compressedResultFile.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
        val thumbFile = File(application.cacheDir, System.currentTimeMillis().toString() + ".png")
        try {
            val outStream = FileOutputStream(thumbFile)
            // use closes the stream even if compress throws; the quality argument has no effect
            // for lossless PNG.
            outStream.use { thumb!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
            thumbnailFile = thumbFile
        } catch (e: Throwable) {
            Log.error("problem creating thumb", e)
        }
    }

    private fun sendCompressedVideo() {
        // Basic auth is built from the chat id and password passed in the intent.
        val auth = Credentials.basic(chatId, chatPasswd)
        // Hiding the send controls keeps a second tap from starting another upload while this one
        // is in flight; the spinner shows instead.
        sendLabel.visibility = View.GONE
        sendButton.visibility = View.GONE
        uploadProgress.visibility = View.VISIBLE

        val msg = comment.text.toString()

        val media: MediaType? = "video/mp4".toMediaTypeOrNull()
        val thumbMedia: MediaType? = "image/png".toMediaTypeOrNull()
        // The video part's file name is the display name in lower case, not the cache file's name.
        val name = displayName.lowercase()
        val videoBody = RequestBody.create(media, compressedResultFile)
        val file = MultipartBody.Part.createFormData("file", name, videoBody)
        val thumb = if (!::thumbnailFile.isInitialized) null else {
            val thumbBody = RequestBody.create(thumbMedia, thumbnailFile)
            MultipartBody.Part.createFormData("image", thumbnailFile.name, thumbBody)
        }

        // Sends the video part, optional thumbnail part, comment text, duration and the
        // application's device and app ids in one request.
        val call = Appack.getChatServerAPI().uploadVideo(auth, chatId, file, thumb, msg, duration,  application.deviceId,application.appId)
        call.enqueue(
            object : Callback<ChatMessage> {
                override fun onResponse(call: Call<ChatMessage>, response: Response<ChatMessage>) {
                    // A non-2xx response is wrapped in HttpException and routed to onFailure, so
                    // both error paths restore the controls the same way.
                    if (response.isSuccessful) finish() else onFailure(call, HttpException(response))
                }
                override fun onFailure(call: Call<ChatMessage>, t: Throwable) {
                    runOnUiThread {
                        uploadProgress.visibility = View.GONE
                        sendLabel.visibility = View.VISIBLE
                        sendButton.visibility = View.VISIBLE
                        Toast.makeText(application, "Senden fehlgeschlagen", Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Returns the DATA column path for the URI, or "" when the query yields no cursor. When the
     * query or read throws, for example on a missing column or an empty result, it copies the
     * content into a timestamp-named file in the app's data directory and returns that path. The
     * path is returned even if openInputStream gave null and nothing was copied.
     */
    fun  getMediaPath(context: Context, uri: Uri): String {
        val resolver = context.contentResolver
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        var cursor: Cursor? = null
        try {
            cursor = resolver.query(uri, projection, null, null, null)
            if (cursor == null) {
                return ""
            }
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            // The moveToFirst result is not checked; on an empty cursor getString throws and
            // control falls into the copy branch.
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } catch (e: Exception) {
            // No usable file path: copy the content into the app's data directory instead
            val file = File(context.applicationInfo.dataDir, System.currentTimeMillis().toString())
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(4 * 1024)
                    var read: Int
                    // Copies in 4 KiB chunks until read returns -1 at end of stream.
                    while (input.read(buffer).also { read = it } > 0) {
                        output.write(buffer, 0, read)
                    }
                }
            }
            return file.absolutePath
        } finally {
            // Closes the cursor on every exit, including the early return and the copy fallback.
            cursor?.close()
        }
    }

    /**
     * The toolbar's up arrow is routed to onBackPressed, which finishes this activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
    }
}
