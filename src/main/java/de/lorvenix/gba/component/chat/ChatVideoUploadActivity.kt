package de.lorvenix.gba.component.chat

/** The extras with which the chat starts its video upload screen. */
object ChatVideoUploadActivity {
    /**
     * The file Uri is passed as its string form. Without it, the screen opens with no video.
     */
    const val PARA_FILE_URI = "fileUri"
    const val PARA_CHAT_ID = "chatId"
    const val PARA_CHAT_PASSWD = "chatPasswd"
    const val PARA_DISPLAYNAME = "displayName"
}
