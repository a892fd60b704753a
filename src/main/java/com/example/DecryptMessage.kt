/*
 * Adapts decryptMessage into a three-argument function taking a chat room, an encrypted message
 * and the directory of users (whose keys open direct messages). It returns the view model's DecryptedChatMessage directly, and
 * any exception thrown there propagates to the caller.
 */
package com.example

import com.example.data.ChatRoom
import com.example.data.DecryptedChatMessage
import com.example.data.EncryptedMessage
import com.example.data.UserPublic
import com.example.ui.MobiChatViewModel

class DecryptMessage(private val viewModel: MobiChatViewModel) : Function3<ChatRoom, EncryptedMessage, List<UserPublic>, DecryptedChatMessage> {
    override fun invoke(chat: ChatRoom, msg: EncryptedMessage, directory: List<UserPublic>): DecryptedChatMessage {
        return viewModel.decryptMessage(chat, msg, directory)
    }
}
