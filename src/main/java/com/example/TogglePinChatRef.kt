/*
 * Callable object that forwards a chat identifier string to the view model's togglePinChat.
 */
package com.example

import com.example.ui.MobiChatViewModel

class TogglePinChatRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(chatId: String) {
        viewModel.togglePinChat(chatId)
    }
}
