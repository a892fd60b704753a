/*
 * Invocable sink that accepts an encrypted message and always returns null.
 */
package com.example.ui.screens

import com.example.data.EncryptedMessage

class ChatRoomScreenMessageSink {
    suspend operator fun invoke(message: EncryptedMessage): ByteArray? = null
}
