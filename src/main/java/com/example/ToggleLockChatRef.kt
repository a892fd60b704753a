/*
 * Callable object that forwards a chat identifier string to the view model's toggleLockChat.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleLockChatRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(chatId: String) {
        viewModel.toggleLockChat(chatId)
    }
}
