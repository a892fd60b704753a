/*
 * Callable object that forwards a chat identifier string to the view model's toggleArchiveChat.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleArchiveChatRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(chatId: String) {
        viewModel.toggleArchiveChat(chatId)
    }
}
