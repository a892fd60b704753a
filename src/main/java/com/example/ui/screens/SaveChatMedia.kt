/*
 * Saves a chat message's media to the phone, using bytes already held on the message first and
 * loading them only when absent, or shows a notice when none are available.
 */
package com.example.ui.screens

import com.example.data.DecryptedChatMessage
import com.example.data.EncryptedMessage

internal suspend fun saveChatMedia(
    t: DecryptedChatMessage,
    onLoadMessageMediaBytes: suspend (EncryptedMessage) -> ByteArray?,
    onSaveChatMediaToPhone: (String, String, String?, String?, ByteArray) -> Unit,
    onShowMessage: (String) -> Unit
) {
    val resolved = t.fileBytes ?: onLoadMessageMediaBytes(t.raw)
    // Null and zero-length bytes both count as not ready.
    if (resolved != null && resolved.isNotEmpty()) {
        onSaveChatMediaToPhone(t.raw.id, t.raw.messageType, t.raw.fileName, t.raw.fileMimeType, resolved)
    } else {
        onShowMessage("Media not ready on device yet")
    }
}
