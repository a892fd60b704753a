/*
 * Callable object that forwards a chat identifier string to the view model's toggleMarkUnread.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleMarkUnreadRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(chatId: String) {
        viewModel.toggleMarkUnread(chatId)
    }
}
