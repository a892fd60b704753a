/*
 * Sends a chat message of any type through the repository and, if the send fails, posts a
 * sanitized error to the feedback message.
 */
package com.example.ui

import android.util.Base64
import com.example.data.UserPublic

suspend fun MobiChatViewModel.sendUniversalMessage(
    sender: UserPublic,
    messageType: String,
    text: String,
    mediaBytes: ByteArray?,
    audioDurationSec: Long?,
    replyToId: String?,
    replyToSender: String?,
    replyToText: String?,
    forwarded: Boolean
) {
    // NO_WRAP keeps the Base64 text on one line, and null media stays null.
    val mediaBase64 = mediaBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    repository.sendUniversalMessage(sender, messageType, text, mediaBase64, audioDurationSec, replyToId, replyToSender, replyToText, forwarded)
        .onFailure { e ->
            _feedbackMessage.value = sanitizeError(e, "Failed to send message")
        }
}
