/*
 * Passes a file name and bytes straight to the save callback, taking the id, type and MIME type
 * from the wrapped message rather than from the caller.
 */
package com.example.ui.screens

import com.example.data.EncryptedMessage

class ChatMediaFallbackSaver(
    private val onSaveChatMediaToPhone: (String, String, String, String?, ByteArray) -> Unit,
    private val rawMsg: EncryptedMessage
) : (String, ByteArray) -> Unit {
    override fun invoke(name: String, bytes: ByteArray) {
        onSaveChatMediaToPhone(
            rawMsg.id,
            rawMsg.messageType,
            name,
            rawMsg.fileMimeType,
            bytes
        )
    }
}
