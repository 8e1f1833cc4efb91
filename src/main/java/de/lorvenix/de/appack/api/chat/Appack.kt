package de.lorvenix.de.appack.api.chat

import de.lorvenix.portal.dto.component.chat.ChatMessage
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.*

interface ChatServerAPI {
    // The file and thumb parts take their names from the MultipartBody.Part itself. Retrofit
    // leaves out a null thumb, so such a request has no image part.
    @Multipart
    @POST("chat/{chatId}/video")
    fun uploadVideo(@Header("Authorization") auth: String, @Path("chatId") chatId: String, @Part file: MultipartBody.Part,
                    @Part thumb: MultipartBody.Part?, @Part("message") message: String, @Part("duration") duration: Long,
                    @Part("deviceId") deviceId: String?, @Part("appId") appId: String): Call<ChatMessage>
}

/**
 * getChatServerAPI builds a new Retrofit on every call. A changed chatServerUrl therefore counts
 * from the next call on, which the tests use to point it at MockWebServer.
 */
object Appack {
    /** The system property chat.server.url, else a server on this machine. */
    var chatServerUrl: String = System.getProperty("chat.server.url", "http://localhost:8080/")

    // Scalars first: the text parts go as plain text, not as JSON strings.
    fun getChatServerAPI(): ChatServerAPI = Retrofit.Builder().baseUrl(chatServerUrl)
        .addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create())
        .build().create(ChatServerAPI::class.java)
}
