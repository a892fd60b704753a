/*
 * Binds a chat room to the view model's media loader, so callers supply only a message and then
 * suspend until its bytes, or null, come back.
 */
package com.example

import com.example.data.ChatRoom
import com.example.data.EncryptedMessage
import com.example.ui.MobiChatViewModel

class LoadMessageMediaBytesFunction(
    private val model: MobiChatViewModel,
    private val chat: ChatRoom
) : suspend (EncryptedMessage) -> ByteArray? {

    override suspend fun invoke(message: EncryptedMessage): ByteArray? {
        // The room ID is read from the bound chat on every call.
        return model.loadMessageMediaBytes(chat.id, message)
    }
}
