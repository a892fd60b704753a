/*
 * Callable object that forwards a chat identifier string to the view model's toggleMarkUnread.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleMarkUnreadRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.toggleMarkUnread(p1)
    }
}
